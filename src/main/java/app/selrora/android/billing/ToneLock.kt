package app.selrora.android.billing

import app.selrora.android.data.model.Tone

/**
 * A tone with a product ID stays locked until the person is Pro or owns that product.
 */
fun Tone.isLocked(isPro: Boolean, purchasedIds: Set<String>): Boolean =
    productID != null && !isPro && productID !in purchasedIds
