package xin.coren.yipharm.data

/** 题库中的一道题（由 [QuestionBankManager.loadItems] 读出）。 */
data class BankQuestionItem(
    val title: String,
    val answer: String,
    val section: String,
    val exam: String,
    val status: String,
    val source: String,
    val type: String,
    val options: List<Pair<String, String>>,
    val wrongAnswers: List<String>,
)
