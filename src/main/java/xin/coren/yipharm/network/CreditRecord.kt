/*
 * Immutable record of seven required string fields; credit is kept as text, not a number.
 */
package xin.coren.yipharm.network

data class CreditRecord(
    val year: String, val credit: String, val trainType: String,
    val platform: String, val teachId: String, val token: String,
    val statusText: String
)
