/*
 * Study engine, injected after yipharm_bridge.js. The study platform is a single-page app with
 * hash routes; this engine expects its pages to look like this:
 *   #/specialized, #/public  course lists: each entry is a `.course-item` with data-kind="video",
 *                            "article" or "exam", the class `finished` once done, its title in
 *                            `.course-title`; clicking it opens the item.
 *   item pages               `.item-title` holds the title. A video page holds one <video>; an article
 *                            page holds `.article-content` (read by scrolling the page to its end).
 *   exam page                `.exam-question` blocks, each with `.question-title` (the stem) and
 *                            `.option` rows holding an <input> (radio or checkbox, value = the letter)
 *                            and `.option-text`; `.exam-submit` hands the paper in. After that each
 *                            `.exam-question` carries data-answer="AB" (the correct letters),
 *                            `.exam-result` carries data-passed="true|false", `.exam-retry` starts over.
 *   login page               a hash containing "login" (the session has expired).
 */
(function () {
  if (window.__YIPHARM_CMD__) return;
  // Phase -> [course list route, item kind], in the order the all-in-one run goes through them.
  var PHASES = {
    'specialized-video': ['#/specialized', 'video'],
    'public-video': ['#/public', 'video'],
    'public-article': ['#/public', 'article'],
    'specialized-exam': ['#/specialized', 'exam'],
    'public-exam': ['#/public', 'exam']
  };
  var ORDER = Object.keys(PHASES), BANK = 'sclpa_question_bank_v1', NUM = /^\d+\s*[、.．:：)）]\s*/;
  var get = GM_getValue, set = GM_setValue, muted = true, busy = false, tries = 0, waited = 0;
  var submittedAt = '', skip = {}, summary = '等待任务', bank = loadBank();

  function $(s, root) { return (root || document).querySelector(s); }
  function $$(s, root) { return [].slice.call((root || document).querySelectorAll(s)); }
  function text(el) { return el ? el.textContent.trim() : ''; }
  function title() { return text($('.item-title')); }
  function anomaly(kind, t, detail) { YiPharmBridge.onAnomaly(kind, t, detail); }

  function loadBank() {
    try { var root = JSON.parse(get(BANK, '')); if (root.questions) return root; } catch (e) {}
    return { schema: 'sclpa-question-bank', version: 1, questions: [] };
  }
  function qkey(t, options) {
    return t.replace(NUM, '').trim() + '||' + options.map(function (o) { return o.text.trim(); }).sort().join('|');
  }

  var cmd = window.__YIPHARM_CMD__ = {
    startAllInOne: function () { run(true, ORDER[0]); },
    stopAllInOne: function () {
      set('sclpa_all_in_one_enabled', false);
      set('sclpa_all_in_one_phase', '');
      report();
    },
    triggerSingleTask: function (key) { run(false, key === 'specialized' ? 'specialized-video' : key); },
    setServiceActive: function (on) {
      set('sclpa_service_active', on);
      if (!on && $('video')) $('video').pause();
      report();
    },
    setPlaybackRate: function (rate) { set('sclpa_playback_rate', rate); },
    setMuted: function (m) { muted = m; },
    setHideWebPanel: function (hide) { set('yipharm_hide_web_panel', hide); panel(); },
    setAnswerChannel: function (id) { set('yipharm_answer_channel', id); },
    syncAiKey: function (key) { set('sclpa_deepseek_api_key', key); },
    reloadQuestionBank: function () { bank = loadBank(); }
  };

  function run(all, phase) {
    set('sclpa_all_in_one_enabled', all);
    set('sclpa_all_in_one_phase', phase);
    set('sclpa_service_active', true);
    tries = 0;
    tick();
  }

  function panel() {
    var p = document.getElementById('yipharm-panel');
    if (!p) {
      p = document.createElement('div');
      p.id = 'yipharm-panel';
      p.style.cssText = 'position:fixed;right:8px;bottom:8px;z-index:99999;padding:8px;background:#fff;border:1px solid #ccc;border-radius:8px;font-size:12px';
      p.innerHTML = '<button id="nav-all-in-one-btn"></button><div></div>';
      p.firstChild.onclick = function () {
        if (get('sclpa_all_in_one_enabled', false)) { cmd.stopAllInOne(); cmd.setServiceActive(false); } else cmd.startAllInOne();
      };
      document.body.appendChild(p);
    }
    p.style.display = get('yipharm_hide_web_panel', true) ? 'none' : 'block';
    p.firstChild.textContent = get('sclpa_all_in_one_enabled', false) ? '停止全能托管' : '一键全能托管';
    p.lastChild.textContent = summary;
  }

  function tick() {
    panel();
    var phase = get('sclpa_all_in_one_phase', '');
    if (!busy && get('sclpa_service_active', false) && PHASES[phase]) step(phase);
    report();
  }

  function step(phase) {
    if (/login/.test(location.hash)) return anomaly('login_expired', '登录状态已失效', '学习平台跳转到了登录页，请重新登录后继续。');
    var v = $('video');
    if (v) return video(v, phase);
    if ($('.article-content')) return article(phase);
    if ($('.exam-question')) return exam(phase);
    list(phase);
  }

  function back(phase) {
    waited = 0;
    location.hash = PHASES[phase][0];
  }

  function list(phase) {
    var p = PHASES[phase];
    // From another list the engine moves at once; an item page still rendering gets a few ticks.
    if (location.hash !== p[0]) {
      if ($('.course-item') || waited++ >= 3) back(phase);
      return;
    }
    var item = $$('.course-item[data-kind="' + p[1] + '"]:not(.finished)').filter(function (el) {
      return !skip[text($('.course-title', el))];
    })[0];
    if (item) {
      waited = 0;
      summary = '打开：' + text($('.course-title', item));
      return item.click();
    }
    if (!$('.course-item') && waited++ < 3) return;
    waited = 0;
    var i = ORDER.indexOf(phase) + 1;
    if (get('sclpa_all_in_one_enabled', false) && i < ORDER.length) return set('sclpa_all_in_one_phase', ORDER[i]);
    set('sclpa_all_in_one_enabled', false);
    set('sclpa_all_in_one_phase', '');
    set('sclpa_service_active', false);
    summary = '任务已完成';
  }

  function video(v, phase) {
    if (v.ended) return back(phase);
    v.muted = muted;
    v.playbackRate = get('sclpa_playback_rate', 6);
    if (v.paused) v.play();
    summary = '正在播放：' + title();
  }

  function article(phase) {
    if (window.scrollY + window.innerHeight >= document.documentElement.scrollHeight - 2) return back(phase);
    window.scrollBy(0, window.innerHeight);
    summary = '正在阅读：' + title();
  }

  function questions() {
    return $$('.exam-question').map(function (el, i) {
      var opts = $$('.option', el).map(function (o) {
        var input = $('input', o);
        return { label: input.value.toUpperCase(), text: text($('.option-text', o)), input: input };
      });
      return { el: el, n: i + 1, title: text($('.question-title', el)).replace(NUM, ''), opts: opts, multi: opts.length > 0 && opts[0].input.type === 'checkbox' };
    });
  }

  function choose(q, letters) {
    q.opts.forEach(function (o) { if ((letters.indexOf(o.label) >= 0) !== o.input.checked) o.input.click(); });
  }

  function exam(phase) {
    if ($('.exam-result')) return examResult(phase);
    if (submittedAt === location.href) return;
    var channel = get('yipharm_answer_channel', 'bank_plus_ai'), ask = [];
    questions().forEach(function (q) {
      var k = qkey(q.title, q.opts), hit = channel !== 'ai_only' && bank.questions.filter(function (it) {
        return it.status === 'confirmed' && qkey(it.title, it.options || []) === k;
      })[0];
      if (!hit) return ask.push(q);
      // The bank's letters name its own options; pick this page's options that have the same texts.
      var letters = [].concat(hit.answer).join(''), texts = (hit.options || []).filter(function (o) {
        return letters.indexOf(o.label) >= 0;
      }).map(function (o) { return o.text.trim(); });
      choose(q, q.opts.filter(function (o) { return texts.indexOf(o.text.trim()) >= 0; }).map(function (o) { return o.label; }).join(''));
    });
    if (!ask.length || channel === 'bank_only') return submit();
    busy = true;
    summary = '正在请求 AI 作答 ' + ask.length + ' 题';
    var prompt = ask.map(function (q) {
      return q.n + '. ' + (q.multi ? '（多选题）' : '（单选题）') + q.title + '\n' +
        q.opts.map(function (o) { return o.label + '. ' + o.text; }).join('\n');
    }).join('\n') + '\n请按上述题目序号作答，每行一题，只写题号和选项字母，如 1.A 或 2.ABC';
    GM_xmlhttpRequest({
      method: 'POST',
      url: 'https://api.deepseek.com/chat/completions',
      headers: { 'Content-Type': 'application/json', Authorization: 'Bearer ' + get('sclpa_deepseek_api_key', '') },
      data: JSON.stringify({
        model: get('sclpa_deepseek_model', 'deepseek-chat'),
        messages: [{ role: 'system', content: '你是执业药师继续教育考试答题助手。' }, { role: 'user', content: prompt }]
      }),
      onload: function (res) { answer(ask, res.responseText); },
      onerror: function () { answer(ask, ''); }
    });
  }

  // Applies the "N.ABC" lines of an LLM reply, then hands the paper in.
  function answer(ask, responseText) {
    var out = {};
    try {
      JSON.parse(responseText).choices[0].message.content.split('\n').forEach(function (line) {
        var m = /^\s*(\d+)\s*[.．、:：]\s*([A-Za-z]+)/.exec(line);
        if (m) out[m[1]] = m[2].toUpperCase();
      });
    } catch (e) {}
    ask.forEach(function (q) { if (out[q.n]) choose(q, out[q.n]); });
    busy = false;
    submit();
  }

  function submit() {
    submittedAt = location.href;
    summary = '正在提交试卷：' + title();
    $('.exam-submit').click();
  }

  // Saves the answers the platform confirms, then retries up to the retries setting or moves on.
  function examResult(phase) {
    questions().forEach(function (q) {
      var letters = (q.el.getAttribute('data-answer') || '').toUpperCase().replace(/[^A-Z]/g, '');
      if (!letters) return;
      var k = qkey(q.title, q.opts), list = bank.questions, item = {
        section: /^public/.test(phase) ? '公需课' : '专业课', exam: title(), title: q.title,
        type: q.multi ? 'multiple' : 'single', options: q.opts.map(function (o) { return { label: o.label, text: o.text }; }),
        answer: letters.split(''), wrongAnswers: [], status: 'confirmed', source: 'platform'
      };
      for (var i = 0; i < list.length && qkey(list[i].title, list[i].options || []) !== k; i++);
      list[i] = item;
    });
    set(BANK, JSON.stringify(bank));
    submittedAt = '';
    if ($('.exam-result').getAttribute('data-passed') !== 'true') {
      if (tries++ < get('sclpa_exam_max_retries', 3)) return $('.exam-retry').click();
      skip[title()] = true;
      anomaly('exam_failed', '考试未通过', '已重试 ' + (tries - 1) + ' 次仍未通过：' + title());
    }
    tries = 0;
    back(phase);
  }

  function report() {
    var v = $('video');
    YiPharmBridge.onStatusUpdate(JSON.stringify({
      url: location.href,
      hash: location.hash,
      allInOneEnabled: get('sclpa_all_in_one_enabled', false),
      allInOnePhase: get('sclpa_all_in_one_phase', ''),
      serviceActive: get('sclpa_service_active', false),
      playbackRate: get('sclpa_playback_rate', 6),
      scriptMode: v ? 'video' : $('.article-content') ? 'article' : $('.exam-question') ? 'exam' : 'list',
      summary: summary,
      statusText: summary,
      activeTitle: title(),
      hasVideo: !!v,
      videoPaused: v ? v.paused : true,
      videoCurrentTime: v ? v.currentTime : 0,
      videoDuration: v ? v.duration || 0 : 0
    }));
  }

  setInterval(tick, 3000);
  tick();
})();
