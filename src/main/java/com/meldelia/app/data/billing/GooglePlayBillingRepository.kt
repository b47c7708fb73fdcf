/*
 * Adapts a BillingClientGateway into the app's BillingRepository and BillingFlowLauncher. It
 * publishes the product catalog as a StateFlow and purchase and failure notices as a SharedFlow.
 * connectAndRefresh connects, queries the supported ids and fills cachedProducts, which launch
 * later reads for the product and offer token, so a purchase can only start after a successful
 * refresh. Gateway callbacks registered at construction feed purchase updates and disconnects into
 * the same flows. A failed connect or product query, a disconnect and close each empty
 * cachedProducts and republish a catalog listing every supported id as unavailable.
 */
package com.meldelia.app.data.billing

import android.app.Activity

import com.meldelia.app.core.billing.AnalysisProductDefinition
import com.meldelia.app.core.billing.BillingCatalog
import com.meldelia.app.core.billing.BillingConnectionState
import com.meldelia.app.core.billing.BillingConsumeResult
import com.meldelia.app.core.billing.BillingEvent
import com.meldelia.app.core.billing.BillingFailure
import com.meldelia.app.core.billing.BillingLaunchResult
import com.meldelia.app.core.billing.BillingPurchaseQueryResult
import com.meldelia.app.core.billing.BillingRepository
import com.meldelia.app.core.billing.StoreProduct
import com.meldelia.app.core.billing.StorePurchase
import com.meldelia.app.core.billing.StorePurchaseState

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class GooglePlayBillingRepository(
    private val gateway: BillingClientGateway,
    supportedProducts: List<AnalysisProductDefinition>,
) : BillingRepository, BillingFlowLauncher {
    /**
     * Duplicate ids in supportedProducts collapse here. This set is the whole
     * unavailableProductIds whenever the catalog is not READY.
     */
    private val supportedIds = supportedProducts.map { it.productId }.toSet()
    private val _catalog = MutableStateFlow(
        BillingCatalog(
            connectionState = BillingConnectionState.DISCONNECTED,
            products = emptyList(),
            unavailableProductIds = supportedIds,
        ),
    )
    /**
     * With no replay, events emitted while nobody collects are not kept. With collectors, up to 16
     * can wait in the buffer before tryEmit returns false, and since no caller checks that result,
     * the event is then lost.
     */
    private val _events = MutableSharedFlow<BillingEvent>(extraBufferCapacity = EVENT_BUFFER_CAPACITY)
    /**
     * Replaced wholesale, never mutated. It is emptied at the start of each refresh, so launch
     * cannot pick up an offer from the previous catalog while the new one loads.
     */
    private var cachedProducts: Map<String, CachedProduct> = emptyMap()
    /**
     * Once set, refreshes, purchase queries, consumes and disconnect callbacks return early.
     */
    private var closed = false

    override val catalog: StateFlow<BillingCatalog> = _catalog
    override val events: SharedFlow<BillingEvent> = _events

    /**
     * Registered before any connect, so purchase results and disconnects that arrive later reach
     * this instance.
     */
    init {
        gateway.setPurchaseUpdateListener(::handlePurchaseUpdate)
        gateway.setDisconnectedListener(::handleDisconnected)
    }

    /**
     * Publishes CONNECTING first. It then ends either UNAVAILABLE through updateUnavailable after
     * a failed connect or product query, or READY with the filtered products.
     */
    override suspend fun connectAndRefresh() {
        if (closed) return
        cachedProducts = emptyMap()
        _catalog.value = BillingCatalog(
            connectionState = BillingConnectionState.CONNECTING,
            products = emptyList(),
            unavailableProductIds = supportedIds,
        )
        val connection = gateway.connect()
        if (connection.code != GatewayResponseCode.OK) {
            updateUnavailable(connection)
            return
        }
        val catalogResponse = gateway.queryProducts(supportedIds.toList())
        if (catalogResponse.result.code != GatewayResponseCode.OK) {
            updateUnavailable(catalogResponse.result)
            return
        }
        // Only requested ids are kept. A product with no plain base offer, or with more than one,
        // is left out and so lands in unavailableProductIds instead of failing the refresh.
        cachedProducts = catalogResponse.products
            .asSequence()
            .filter { it.productId in supportedIds }
            .mapNotNull { product ->
                val eligibleOffers = product.offers.filter { it.offerToken.isNotBlank() }
                // A product is usable only if it has exactly one plain base offer.
                val offer = eligibleOffers.singleOrNull { candidate ->
                    candidate.offerId == null &&
                        candidate.rentalDetails == null &&
                        candidate.preorderDetails == null
                } ?: return@mapNotNull null
                // For example, a product whose tokened offers are one plain offer and one with an
                // offerId keeps the plain one. A product with two plain offers makes singleOrNull
                // return null and is dropped.
                product.productId to
                    CachedProduct(
                        product = product,
                        offerToken = offer.offerToken,
                        formattedPrice = offer.formattedPrice,
                    )
            }
            .toMap()
        // With supported ids {a, b, c} and only a and b cached, products holds a and b and
        // unavailableProductIds is {c}.
        _catalog.value = BillingCatalog(
            connectionState = BillingConnectionState.READY,
            products = cachedProducts.values.map { cached ->
                StoreProduct(
                    productId = cached.product.productId,
                    title = cached.product.title,
                    description = cached.product.description,
                    formattedPrice = cached.formattedPrice,
                )
            },
            unavailableProductIds = supportedIds - cachedProducts.keys,
        )
    }

    /**
     * A failed query both emits a Failure event and returns the same failure, and leaves the
     * catalog as it was.
     */
    override suspend fun queryCurrentPurchases(): BillingPurchaseQueryResult {
        if (closed) return BillingPurchaseQueryResult.Failed(BillingFailure.SERVICE_UNAVAILABLE)
        val response = gateway.queryPurchases()
        if (response.result.code != GatewayResponseCode.OK) {
            emitFailure(response.result)
            return BillingPurchaseQueryResult.Failed(response.result.toFailure())
        }
        return BillingPurchaseQueryResult.Success(mapPurchases(response.purchases))
    }

    /**
     * Retryable covers connection codes and the generic ERROR, and any other non-OK code except
     * ITEM_NOT_OWNED is Terminal. A closed repository answers Retryable, and no event is emitted
     * on any path.
     */
    override suspend fun consume(purchaseToken: String): BillingConsumeResult {
        if (closed) return BillingConsumeResult.Retryable(BillingFailure.SERVICE_UNAVAILABLE)
        val result = gateway.consume(purchaseToken)
        return when (result.code) {
            GatewayResponseCode.OK -> BillingConsumeResult.Consumed
            GatewayResponseCode.ITEM_NOT_OWNED -> BillingConsumeResult.NotOwned
            GatewayResponseCode.SERVICE_DISCONNECTED,
            GatewayResponseCode.SERVICE_UNAVAILABLE,
            GatewayResponseCode.NETWORK_ERROR,
            GatewayResponseCode.ERROR,
            -> BillingConsumeResult.Retryable(result.toFailure())

            else -> BillingConsumeResult.Terminal(result.toFailure())
        }
    }

    /**
     * After close or a disconnect the cache is empty, so this returns UNAVAILABLE without calling
     * the gateway. ACCEPTED carries no purchase; purchases reach callers as PurchasesUpdated
     * events.
     */
    override fun launch(
        activity: Activity,
        productId: String,
    ): BillingLaunchResult {
        val cached = cachedProducts[productId] ?: return BillingLaunchResult.UNAVAILABLE
        val result = gateway.launch(activity, cached.product, cached.offerToken)
        return when (result.code) {
            GatewayResponseCode.OK -> BillingLaunchResult.ACCEPTED
            // Cancellation is reported twice, as an event and as the return value.
            GatewayResponseCode.USER_CANCELED -> {
                _events.tryEmit(BillingEvent.UserCancelled)
                BillingLaunchResult.USER_CANCELLED
            }

            GatewayResponseCode.ITEM_ALREADY_OWNED -> {
                _events.tryEmit(BillingEvent.Failure(BillingFailure.ALREADY_OWNED))
                BillingLaunchResult.ALREADY_OWNED
            }

            // These codes return UNAVAILABLE, and emitFailure maps each of them to
            // SERVICE_UNAVAILABLE.
            GatewayResponseCode.SERVICE_DISCONNECTED,
            GatewayResponseCode.SERVICE_UNAVAILABLE,
            GatewayResponseCode.BILLING_UNAVAILABLE,
            -> {
                emitFailure(result)
                BillingLaunchResult.UNAVAILABLE
            }

            else -> {
                emitFailure(result)
                BillingLaunchResult.FAILED
            }
        }
    }

    /**
     * Safe to call twice. Because closed is set before gateway.close, a disconnect callback fired
     * while closing returns early and emits no extra failure.
     */
    override fun close() {
        if (closed) return
        closed = true
        cachedProducts = emptyMap()
        _catalog.value = BillingCatalog(
            connectionState = BillingConnectionState.DISCONNECTED,
            products = emptyList(),
            unavailableProductIds = supportedIds,
        )
        gateway.close()
    }

    /**
     * An OK update with null purchases still emits PurchasesUpdated, carrying an empty list.
     */
    private fun handlePurchaseUpdate(response: GatewayPurchasesResult) {
        when (response.result.code) {
            GatewayResponseCode.OK -> _events.tryEmit(BillingEvent.PurchasesUpdated(mapPurchases(response.purchases)))
            GatewayResponseCode.USER_CANCELED -> _events.tryEmit(BillingEvent.UserCancelled)
            else -> emitFailure(response.result)
        }
    }

    /**
     * Drops purchases with zero or several product ids, an unsupported id, or UNSPECIFIED state.
     * For example, productIds [a, b] yields nothing, and [a] in PENDING yields one PENDING
     * StorePurchase.
     */
    private fun mapPurchases(purchases: List<GatewayPurchase>?): List<StorePurchase> =
        purchases.orEmpty().mapNotNull { purchase ->
            val productId = purchase.productIds.singleOrNull() ?: return@mapNotNull null
            if (productId !in supportedIds) return@mapNotNull null
            val state = when (purchase.state) {
                GatewayPurchaseState.PENDING -> StorePurchaseState.PENDING
                GatewayPurchaseState.PURCHASED -> StorePurchaseState.PURCHASED
                GatewayPurchaseState.UNSPECIFIED -> return@mapNotNull null
            }
            StorePurchase(
                purchaseToken = purchase.purchaseToken,
                productIds = listOf(productId),
                purchaseTimeEpochMs = purchase.purchaseTimeEpochMs,
                orderId = purchase.orderId,
                state = state,
            )
        }

    /**
     * Used only when connect or the product query fails, so the catalog reads UNAVAILABLE rather
     * than DISCONNECTED.
     */
    private fun updateUnavailable(result: GatewayResult) {
        cachedProducts = emptyMap()
        _catalog.value = BillingCatalog(
            connectionState = BillingConnectionState.UNAVAILABLE,
            products = emptyList(),
            unavailableProductIds = supportedIds,
        )
        emitFailure(result)
    }

    /**
     * Unlike close, this leaves closed false, so a later connectAndRefresh can bring the catalog
     * back to READY.
     */
    private fun handleDisconnected() {
        if (closed) return
        cachedProducts = emptyMap()
        _catalog.value = BillingCatalog(
            connectionState = BillingConnectionState.DISCONNECTED,
            products = emptyList(),
            unavailableProductIds = supportedIds,
        )
        _events.tryEmit(BillingEvent.Failure(BillingFailure.SERVICE_UNAVAILABLE))
    }

    private fun emitFailure(result: GatewayResult) {
        _events.tryEmit(BillingEvent.Failure(result.toFailure()))
    }

    /**
     * Any code not listed, including OK and USER_CANCELED, becomes UNKNOWN.
     */
    private fun GatewayResult.toFailure(): BillingFailure = when (code) {
        GatewayResponseCode.SERVICE_DISCONNECTED,
        GatewayResponseCode.SERVICE_UNAVAILABLE,
        GatewayResponseCode.BILLING_UNAVAILABLE,
        -> BillingFailure.SERVICE_UNAVAILABLE

        GatewayResponseCode.NETWORK_ERROR -> BillingFailure.NETWORK
        GatewayResponseCode.ITEM_ALREADY_OWNED -> BillingFailure.ALREADY_OWNED

        GatewayResponseCode.ITEM_UNAVAILABLE -> BillingFailure.PRODUCT_UNAVAILABLE
        GatewayResponseCode.DEVELOPER_ERROR -> BillingFailure.DEVELOPER_ERROR
        else -> BillingFailure.UNKNOWN
    }

    /**
     * Holds the gateway product with the token and price of its single plain offer, which are what
     * launch and the catalog need.
     */
    private data class CachedProduct(
        val product: GatewayProduct,
        val offerToken: String,
        val formattedPrice: String,
    )

    private companion object {
        const val EVENT_BUFFER_CAPACITY = 16
    }
}
