/*
 * Wraps the Play Billing client to sell subscriptions and one-time tone packs, and keeps ownership
 * in DataStore as an is-Pro flag plus a set of purchased product ids, which isProFlow and
 * purchasedIdsFlow expose. Construction connects the client, and a successful connection runs
 * queryPurchases to merge owned subscriptions into the stored set. purchase looks up product
 * details, launches the billing flow and parks the caller's callback in pendingPurchase until
 * onPurchasesUpdated reports the outcome. onPurchasesUpdated then passes each purchase to
 * handlePurchase for recording and acknowledgement. DataStore writes run on an IO coroutine scope,
 * and results reach callers on the main thread.
 */
package app.selrora.android.billing

import android.app.Activity
import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.selrora.android.data.repository.dataStore
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Registered as the client's PurchasesUpdatedListener in the builder below, so every purchase
 * outcome Play reports comes to onPurchasesUpdated, including outcomes not started through
 * purchase.
 */
class BillingManager(private val context: Context) : PurchasesUpdatedListener {

    companion object {
        const val PRO_MONTHLY = "pro_monthly"
        const val PRO_YEARLY = "pro_yearly"
        
        /**
         * Static catalog published through availableProducts; nothing in this class replaces it.
         * The "pro_" prefix of an id decides the product type that purchase queries.
         */
        fun defaultProducts(): List<SelroraProduct> = listOf(
            SelroraProduct(
                id = PRO_YEARLY,
                title = "Yearly Access",
                description = "3 days free, then $29.99/year ($2.50/mo)",
                formattedPrice = "$29.99 / yr",
                isSubscription = true,
                discountBadge = "SAVE 64%"
            ),
            SelroraProduct(
                id = PRO_MONTHLY,
                title = "Monthly Access",
                description = "Full unlimited access, billed monthly",
                formattedPrice = "$6.99 / mo",
                isSubscription = true
            ),
            SelroraProduct(
                id = "tonepack_flirty",
                title = "Flirty & Romantic Pack",
                description = "Unlock Playful, Teasing, and Spicy tones",
                formattedPrice = "$3.99",
                isSubscription = false
            ),
            SelroraProduct(
                id = "tonepack_savage",
                title = "Savage & Roast Pack",
                description = "Unlock Brutal, Sarcastic, and Demon tones",
                formattedPrice = "$3.99",
                isSubscription = false
            )
        )
    }

    /**
     * IO scope shared by every DataStore edit and by the hops of callbacks to Main; launched work
     * is not tied to any caller's lifetime.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private val isProKey = booleanPreferencesKey("is_pro_member")
    private val purchasedIdsKey = stringSetPreferencesKey("purchased_product_ids")

    /**
     * A key that was never written reads as false, and the id set reads as empty, so a fresh
     * install reports no ownership.
     */
    val isProFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[isProKey] ?: false
    }

    val purchasedIdsFlow: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        prefs[purchasedIdsKey] ?: emptySet()
    }

    private val _availableProducts = MutableStateFlow(defaultProducts())
    val availableProducts: StateFlow<List<SelroraProduct>> = _availableProducts.asStateFlow()

    // The product of the billing flow now open, and its purchase's callback
    private var pendingPurchase: Pair<String, (Boolean) -> Unit>? = null

    /**
     * Enabling pending one-time purchases lets in-app buys sit in PENDING state; handlePurchase
     * ignores them until a later update shows them PURCHASED.
     */
    private var billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    init {
        // Connecting at construction lets purchase find isReady true once setup finishes; any
        // purchase call made before then returns false at once.
        startConnection()
    }

    fun startConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Query active purchases when connected
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Only subscription purchases are queried. onResult runs whether or not the response was OK,
     * and it does not wait for the DataStore write launched below.
     */
    fun queryPurchases(onResult: (BillingResult) -> Unit = {}) {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        
        billingClient.queryPurchasesAsync(params) { billingResult, purchasesList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // One purchase can cover several product ids, so flatMap collects them all;
                // PENDING purchases are dropped.
                val activeSubIds = purchasesList
                    .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .flatMap { it.products }
                
                // An empty result clears nothing, so stored ownership is only ever added to here.
                if (activeSubIds.isNotEmpty()) {
                    scope.launch {
                        context.dataStore.edit { prefs ->
                            prefs[isProKey] = true
                            val current = prefs[purchasedIdsKey] ?: emptySet()
                            // Set union keeps earlier ids: {tonepack_flirty} plus [pro_yearly]
                            // becomes {tonepack_flirty, pro_yearly}.
                            prefs[purchasedIdsKey] = current + activeSubIds
                        }
                    }
                }
            }
            onResult(billingResult)
        }
    }

    // Asks Google Play for the product and launches its billing flow; onPurchasesUpdated grants it
    fun purchase(activity: Activity, productId: String, onComplete: (Boolean) -> Unit = {}) {
        // Wraps onComplete so every outcome reaches the caller on the main thread, whichever
        // billing thread reports it.
        val done: (Boolean) -> Unit = { ok -> scope.launch(Dispatchers.Main) { onComplete(ok) } }
        if (!billingClient.isReady) return done(false)
        // For example, "pro_monthly" is queried as SUBS and "tonepack_savage" as INAPP.
        val product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
            .setProductType(if (productId.startsWith("pro_")) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
            .build()
        billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        ) { billingResult, productDetailsList ->
            val details = productDetailsList.firstOrNull()
            // Fails when Play returns no details, for instance for an id the store does not know.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || details == null) return@queryProductDetailsAsync done(false)
            val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
            // A subscription needs an offer token, and the first offer is used. One-time products
            // have no subscription offers, so this step does nothing for them.
            details.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
            val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build())).build()
            // pendingPurchase is set before launching so that onPurchasesUpdated can find it. It
            // is cleared again if the launch fails, so onComplete runs only once.
            activity.runOnUiThread {
                pendingPurchase = productId to done
                if (billingClient.launchBillingFlow(activity, flowParams).responseCode != BillingClient.BillingResponseCode.OK) {
                    pendingPurchase = null
                    done(false)
                }
            }
        }
    }

    /**
     * Success means the query itself succeeded, not that any purchase was found.
     */
    fun restorePurchases(onComplete: (Boolean, String) -> Unit) {
        queryPurchases { billingResult ->
            val restored = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            scope.launch(Dispatchers.Main) {
                onComplete(restored, if (restored) "Purchases restored successfully!" else "Purchases could not be restored.")
            }
        }
    }

    // Sets or clears Pro membership locally for testing
    fun setProForTesting(enabled: Boolean) {
        scope.launch {
            context.dataStore.edit { prefs ->
                prefs[isProKey] = enabled
                if (!enabled) {
                    prefs[purchasedIdsKey] = emptySet()
                } else {
                    prefs[purchasedIdsKey] = setOf(PRO_YEARLY)
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // The callback is taken and cleared once. It reports true only for an OK response that
        // includes a PURCHASED purchase of that product, so a user cancel or a PENDING in-app buy
        // reports false.
        pendingPurchase?.let { (productId, done) ->
            pendingPurchase = null
            done(billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases.orEmpty().any {
                productId in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED
            })
        }
        // This runs even when no flow is pending, so purchases completed elsewhere are still
        // recorded.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending purchases are neither recorded nor acknowledged here.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Grant Pro and record the purchased products
            scope.launch {
                context.dataStore.edit { prefs ->
                    prefs[isProKey] = true
                    val current = prefs[purchasedIdsKey] ?: emptySet()
                    prefs[purchasedIdsKey] = current + purchase.products
                }
            }

            // Play refunds purchases that stay unacknowledged for too long, so each newly bought
            // purchase is acknowledged by its token.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { }
            }
        }
    }
}
