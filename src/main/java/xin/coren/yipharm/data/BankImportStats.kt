/*
 * Three counts returned together from a bank import: imported, total, conflicts.
 */
package xin.coren.yipharm.data

data class BankImportStats(
    val imported: Int,
    val total: Int,
    val conflicts: Int,
)
