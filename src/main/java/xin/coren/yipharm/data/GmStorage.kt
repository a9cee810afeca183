package xin.coren.yipharm.data

import android.content.Context
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 页面引擎 GM_getValue / GM_setValue 的键值存储，保存在应用私有目录。
 * 每个值以 JSON 文本保存，类型化读写与 [getRawJson] / [setRawJson] 共用同一份数据。
 */
class GmStorage(context: Context) {

    private val prefs = context.getSharedPreferences("gm_storage", Context.MODE_PRIVATE)

    fun getRawJson(key: String): String? = prefs.getString(key, null)

    fun setRawJson(key: String, json: String?) {
        if (json == null) prefs.edit().remove(key).apply() else prefs.edit().putString(key, json).apply()
    }

    /** A stored JSON string gives its text; any other stored value gives its JSON text. */
    fun getString(key: String, default: String): String {
        val raw = getRawJson(key) ?: return default
        return runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull() ?: raw
    }

    fun setString(key: String, value: String) = setRawJson(key, JSONObject.quote(value))

    fun setNumber(key: String, value: Number) = setRawJson(key, JSONObject.numberToString(value))

    fun setBoolean(key: String, value: Boolean) = setRawJson(key, value.toString())
}
