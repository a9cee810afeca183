/*
 * Keeps a question bank as one JSON document in GmStorage under a single key, with parsing that
 * accepts loosely shaped input. Reads go through unwrapRoot, which falls back to an empty root.
 * loadItems then rebuilds typed items and merges duplicates. importFromJson normalizes incoming
 * questions and merges them with the stored ones by the same title-plus-options identity. It
 * writes the whole merged document back in one call, and only if the import gets that far without
 * throwing.
 */
package xin.coren.yipharm.data

import org.json.JSONArray
import org.json.JSONObject

object QuestionBankManager {

    /**
     * Storage key under which the whole bank is read and written; exportJson, importFromJson and
     * clear all use only this key.
     */
    private const val QUESTION_BANK_KEY = "sclpa_question_bank_v1"
    /**
     * Written into every root this object saves, whether by clear or by import; reads do not check
     * it.
     */
    private const val QUESTION_BANK_SCHEMA = "sclpa-question-bank"
    /**
     * Limit applied only when an import adds a new identity; replacements and conflict marks are
     * not counted against it.
     */
    private const val MAX_QUESTION_COUNT = 5000

    private fun emptyRoot(): JSONObject {
        return JSONObject().apply {
            put("schema", QUESTION_BANK_SCHEMA)
            put("version", 1)
            put("questions", JSONArray())
        }
    }

    /**
     * A blank or unparsable stored value yields a fresh empty root. Nothing is written back, so
     * the bad value stays in storage until the next import or clear.
     */
    private fun unwrapRoot(gmStorage: GmStorage): JSONObject {
        val raw = gmStorage.getString(QUESTION_BANK_KEY, "")
        if (raw.isBlank()) return emptyRoot()
        return runCatching { JSONObject(raw) }.getOrNull() ?: emptyRoot()
    }

    /**
     * Accepts either an array or a string, for example ["b"," c"] gives "BC" and "ab" gives "AB".
     * Blank array entries are dropped, so an empty result means no answer.
     */
    private fun parseAnswerString(obj: JSONObject): String {
        val arrayAnswer = obj.optJSONArray("answer")
        if (arrayAnswer != null) {
            val builder = StringBuilder()
            for (i in 0 until arrayAnswer.length()) {
                val label = arrayAnswer.optString(i, "").trim().uppercase()
                if (label.isNotEmpty()) builder.append(label)
            }
            return builder.toString()
        }
        return obj.optString("answer", "").trim().uppercase()
    }

    /**
     * Object options need both a label and text, or they are skipped. Plain strings need a
     * one-letter prefix, for example "b、 foo" becomes ("B", "foo"); strings without one are
     * dropped here, unlike in importFromJson.
     */
    private fun parseOptions(obj: JSONObject): List<Pair<String, String>> {
        val arr = obj.optJSONArray("options") ?: return emptyList()
        val output = ArrayList<Pair<String, String>>(arr.length())
        for (i in 0 until arr.length()) {
            val item = arr.opt(i)
            if (item is JSONObject) {
                val label = item.optString("label", "").trim().uppercase()
                val text = item.optString("text", "").trim()
                if (label.isNotEmpty() && text.isNotEmpty()) {
                    output.add(label to text)
                }
            } else {
                // Plain strings such as "A. text" carry the label as a prefix
                val asText = item?.toString()?.trim().orEmpty()
                val matcher = Regex("^([A-Za-z])[.．、:：)）]\\s*([\\s\\S]*)$").find(asText)
                if (matcher != null) {
                    output.add(matcher.groupValues[1].uppercase() to matcher.groupValues[2].trim())
                }
            }
        }
        return output
    }

    /**
     * Uppercases entries and keeps the first copy of each, so ["a","A","b"] gives ["A","B"].
     */
    private fun parseWrongAnswers(obj: JSONObject): List<String> {
        val array = obj.optJSONArray("wrongAnswers") ?: return emptyList()
        val output = ArrayList<String>()
        for (i in 0 until array.length()) {
            val one = array.optString(i, "").trim().uppercase()
            if (one.isNotEmpty() && !output.contains(one)) {
                output.add(one)
            }
        }
        return output
    }

    // Strips a leading question number such as "12." or "3、"
    private fun normalizeTitle(rawTitle: String): String {
        // For example "12. What is X" becomes "What is X"; a title that is only a number and
        // separator becomes empty.
        return rawTitle.trim().replace(Regex("^\\d+\\s*[、.．:：)）]\\s*"), "")
    }

    /**
     * Option texts are sorted and labels ignored, so "3、Q" with A=y, B=x and "Q" with A=x, B=y
     * both map to "Q||x|y".
     */
    private fun makeQuestionKey(title: String, options: List<Pair<String, String>>): String {
        val normalizedTitle = normalizeTitle(title)
        val optionJoin = options.map { it.second.trim() }.sorted().joinToString("|")
        return "$normalizedTitle||$optionJoin"
    }

    fun loadItems(gmStorage: GmStorage): List<BankQuestionItem> {
        val root = unwrapRoot(gmStorage)
        // Stored roots may use either "questions" or the older "items" array; with neither the
        // bank reads as empty.
        val arr = root.optJSONArray("questions") ?: root.optJSONArray("items") ?: return emptyList()
        val map = LinkedHashMap<String, BankQuestionItem>()

        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            // "question" is read only when "title" is absent. Untitled entries are skipped.
            val title = item.optString("title", item.optString("question", "")).trim()
            if (title.isBlank()) continue
            val options = parseOptions(item)
            val status = item.optString("status", "unresolved").trim()
            // Answers are kept only for confirmed entries, and wrong answers only for the rest, so
            // an item never carries both.
            val answer = if (status == "confirmed") parseAnswerString(item) else ""
            val wrongAnswers = if (status == "confirmed") emptyList() else parseWrongAnswers(item)
            val question = BankQuestionItem(
                title,
                answer,
                item.optString("section", item.optString("course", "")).trim(),
                item.optString("exam", "").trim(),
                status,
                item.optString("source", "import").trim(),
                item.optString("type", if (answer.length > 1) "multiple" else "single"),
                options,
                wrongAnswers
            )
            val key = makeQuestionKey(title, options)
            // The first entry for a key wins, except that a later confirmed entry replaces an
            // earlier non-confirmed one. The LinkedHashMap keeps first-seen order.
            val old = map[key]
            if (old == null) {
                map[key] = question
            } else if (old.status != "confirmed" && question.status == "confirmed") {
                map[key] = question
            }
        }
        return map.values.toList()
    }

    fun loadQuizItems(gmStorage: GmStorage): List<BankQuestionItem> {
        // Quiz use needs a confirmed status, a non-blank answer and at least two options, so
        // unresolved and conflict entries never appear here.
        return loadItems(gmStorage).filter { it.status == "confirmed" && it.answer.isNotBlank() && it.options.size >= 2 }
    }

    fun exportJson(gmStorage: GmStorage): String {
        // Pretty-prints the stored root with an indent of 2, or an empty root if the stored value
        // is missing or malformed.
        return unwrapRoot(gmStorage).toString(2)
    }

    fun importFromJson(gmStorage: GmStorage, rawText: String): Result<BankImportStats> {
        // Every thrown error, including the cap error, becomes a failed Result, and storage is
        // left untouched because setString runs only at the end.
        return runCatching {
            val input = rawText.trim()
            if (input.isBlank()) throw IllegalArgumentException("导入内容为空")

            val importedArray = when {
                // A top-level array is taken as the question list itself; an object must hold
                // "questions" or "items", or the import fails.
                input.startsWith("[") -> JSONArray(input)
                else -> {
                    val obj = JSONObject(input)
                    obj.optJSONArray("questions") ?: obj.optJSONArray("items")
                    ?: throw IllegalArgumentException("未找到 questions 题目数组")
                }
            }

            val currentRoot = unwrapRoot(gmStorage)
            val currentArray = currentRoot.optJSONArray("questions") ?: JSONArray()
            val map = LinkedHashMap<String, JSONObject>()

            // Identity of a question: normalized title plus its sorted option texts
            fun makeImportId(obj: JSONObject): String {
                // Reads only "title", while loadItems also accepts "question"; imported entries
                // are always written with "title".
                val normalizedTitle = normalizeTitle(obj.optString("title", ""))
                val options = mutableListOf<String>()
                val optionArray = obj.optJSONArray("options")
                if (optionArray != null) {
                    for (i in 0 until optionArray.length()) {
                        val item = optionArray.opt(i)
                        val text = if (item is JSONObject) item.optString("text", "").trim() else item?.toString()?.trim().orEmpty()
                        if (text.isNotBlank()) options.add(text)
                    }
                }
                return "$normalizedTitle||${options.sorted().joinToString("|")}"
            }

            for (i in 0 until currentArray.length()) {
                val item = currentArray.optJSONObject(i) ?: continue
                // Stored confirmed entries lose their wrong answers before merging. This mutates
                // the parsed copy, which is then saved.
                if (item.optString("status") == "confirmed") item.put("wrongAnswers", JSONArray())
                val id = makeImportId(item)
                val existing = map[id]
                // Same rule as loadItems: the first stored entry per identity wins unless a later
                // confirmed one replaces a non-confirmed one.
                if (existing == null || (existing.optString("status") != "confirmed" && item.optString("status") == "confirmed")) {
                    map[id] = item
                }
            }

            var added = 0
            var conflicts = 0

            for (i in 0 until importedArray.length()) {
                val raw = importedArray.optJSONObject(i) ?: continue
                val title = raw.optString("title", raw.optString("question", "")).trim()
                if (title.isBlank()) continue

                val rawOptions = raw.optJSONArray("options") ?: JSONArray()
                val options = JSONArray()
                val validLabels = LinkedHashSet<String>()
                for (idx in 0 until rawOptions.length()) {
                    val item = rawOptions.opt(idx)
                    val label: String
                    val text: String
                    if (item is JSONObject) {
                        label = item.optString("label", "").trim().uppercase()
                        text = item.optString("text", "").trim()
                    } else {
                        val asText = item?.toString()?.trim().orEmpty()
                        val matcher = Regex("^([A-Za-z])[.．、:：)）]\\s*([\\s\\S]*)$").find(asText)
                        if (matcher != null) {
                            label = matcher.groupValues[1].uppercase()
                            text = matcher.groupValues[2].trim()
                        } else {
                            // Without a prefix the label follows the option's position
                            label = ('A' + idx).toString()
                            text = asText
                        }
                    }
                    // Only single letters A to Z with non-blank text survive. A question left with
                    // fewer than two options is skipped entirely.
                    if (label.length == 1 && label[0] in 'A'..'Z' && text.isNotBlank()) {
                        validLabels.add(label)
                        options.put(JSONObject().put("label", label).put("text", text))
                    }
                }
                if (options.length() < 2) continue

                val answerSet = mutableSetOf<String>()
                val answerArray = raw.optJSONArray("answer")
                if (answerArray != null) {
                    for (answerIndex in 0 until answerArray.length()) {
                        val one = answerArray.optString(answerIndex, "").trim().uppercase()
                        if (one in validLabels) answerSet.add(one)
                    }
                } else {
                    // Each character is tested alone, so "a,c" gives {A, C} when both are valid
                    // labels and ignores the comma; letters that are not option labels are
                    // dropped.
                    val answerText = raw.optString("answer", "").uppercase()
                    answerText.forEach { char ->
                        val one = char.toString()
                        if (one in validLabels) answerSet.add(one)
                    }
                }

                // A missing status is inferred from the answers. An unknown status becomes
                // unresolved, and "confirmed" without any valid answer is downgraded.
                var status = raw.optString("status", if (answerSet.isNotEmpty()) "confirmed" else "unresolved")
                if (status !in listOf("confirmed", "unresolved", "conflict")) status = "unresolved"
                if (status == "confirmed" && answerSet.isEmpty()) status = "unresolved"

                // Without a stored type a one-answer question gets "unknown", not "single";
                // unrecognized types also become "unknown".
                val type = raw.optString("type", if (answerSet.size > 1) "multiple" else "unknown").let {
                    if (it in listOf("single", "multiple", "unknown")) it else "unknown"
                }

                val normalized = JSONObject().apply {
                    put("section", raw.optString("section", raw.optString("course", "导入题库")).ifBlank { "导入题库" })
                    put("exam", raw.optString("exam", "未命名测试").ifBlank { "未命名测试" })
                    put("title", normalizeTitle(title))
                    put("type", type)
                    put("options", options)
                    // Answers are stored sorted, so {C, A} becomes ["A","C"], which matches the
                    // joined form parseAnswerString produces for comparison below.
                    put("answer", if (status == "confirmed") JSONArray(answerSet.sorted()) else JSONArray())
                    put("wrongAnswers", if (status == "confirmed") JSONArray() else (raw.optJSONArray("wrongAnswers") ?: JSONArray()))
                    put("status", status)
                    put("source", "import")
                }

                val id = makeImportId(normalized)
                val old = map[id]
                if (old == null) {
                    // map.size counts stored plus already added entries, so reaching the limit
                    // aborts the whole import rather than skipping the question.
                    if (map.size >= MAX_QUESTION_COUNT) throw IllegalStateException("题库已达 $MAX_QUESTION_COUNT 题上限")
                    map[id] = normalized
                    added++
                } else {
                    val oldStatus = old.optString("status", "unresolved")
                    val oldSource = old.optString("source", "import")
                    // Confirmed answers from the platform are never overridden by imports
                    if (oldStatus == "confirmed" && oldSource == "platform") continue
                    if (oldStatus != "confirmed" && status == "confirmed") {
                        map[id] = normalized
                        // Replacing an unconfirmed question with a confirmed one counts as added,
                        // even though the total does not grow.
                        added++
                    } else if (status == "confirmed" && parseAnswerString(old) != answerSet.sorted().joinToString("")) {
                        old.put("status", "conflict")
                        old.put("answer", JSONArray())
                        conflicts++
                    }
                }
            }

            val questionsArray = JSONArray()
            map.values.forEach { questionsArray.put(it) }
            val output = JSONObject().apply {
                put("schema", QUESTION_BANK_SCHEMA)
                put("version", 1)
                put("questions", questionsArray)
            }
            gmStorage.setString(QUESTION_BANK_KEY, output.toString())
            // Reports added questions, the total after merging, and the number of conflicts
            // marked.
            BankImportStats(added, questionsArray.length(), conflicts)
        }
    }

    fun clear(gmStorage: GmStorage) {
        // Overwrites the key with an empty versioned root rather than removing it.
        gmStorage.setString(QUESTION_BANK_KEY, emptyRoot().toString())
    }
}
