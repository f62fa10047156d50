/*
 * Holds display data for one purchasable item; discountBadge defaults to null.
 */
package app.selrora.android.billing

data class SelroraProduct(
    val id: String,
    val title: String,
    val description: String,
    val formattedPrice: String,
    val isSubscription: Boolean,
    val discountBadge: String? = null,
)
