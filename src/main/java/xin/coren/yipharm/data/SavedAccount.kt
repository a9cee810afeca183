/*
 * Stored login credentials; lastUsedMs defaults to the epoch-millisecond time of construction.
 */
package xin.coren.yipharm.data

data class SavedAccount(
    val idCard: String,
    val password: String,
    val userName: String,
    val selectedYear: String = "",
    val lastUsedMs: Long = System.currentTimeMillis(),
)
