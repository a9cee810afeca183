// GM_* storage and requests for the engine script, answered by the app (YiPharmGm).
(function () {
  if (window.GM_xmlhttpRequest) return;
  var gm = window.YiPharmGm, pending = {}, seq = 0;
  window.GM_getValue = function (key, def) {
    var raw = gm.getValue(key);
    if (raw == null) return def;
    try { return JSON.parse(raw); } catch (e) { return def; }
  };
  window.GM_setValue = function (key, value) {
    gm.setValue(key, JSON.stringify(value));
  };
  window.GM_xmlhttpRequest = function (req) {
    var id = ++seq;
    pending[id] = req;
    gm.xmlhttpRequest(id, JSON.stringify({ method: req.method || 'GET', url: req.url, headers: req.headers || {}, data: req.data || '' }));
  };
  window.__YIPHARM_XHR_CALLBACK__ = function (id, event, statusJson) {
    var req = pending[id];
    delete pending[id];
    var fn = req && (event === 'load' || event === 'onload' ? req.onload : req.onerror);
    if (fn) fn(JSON.parse(statusJson));
  };
})();
