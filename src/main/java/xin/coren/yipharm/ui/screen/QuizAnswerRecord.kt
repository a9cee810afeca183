/*
 * Holds one question's selected answer, whether it was submitted, and its correctness.
 */
package xin.coren.yipharm.ui.screen

internal data class QuizAnswerRecord(
    val selected: String,
    val submitted: Boolean,
    val isCorrect: Boolean,
)
