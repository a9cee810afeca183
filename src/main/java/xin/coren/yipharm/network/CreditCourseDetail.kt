/*
 * Immutable course record whose four fields, credit included, are all strings.
 */
package xin.coren.yipharm.network

data class CreditCourseDetail(
    val title: String,
    val teacher: String,
    val credit: String,
    val status: String
)
