/*
 * Wraps the Play Billing BillingClient behind BillingClientGateway, turning its callback calls
 * into suspend functions and its library types into the gateway's result, product and purchase
 * types. Purchase updates and service disconnects arrive on library callbacks and go to whichever
 * listeners the two setters last stored. Products and purchases are all queried as one-time
 * (INAPP) items. Each GatewayProduct keeps the library ProductDetails so that launch can pass it
 * back. Every BillingResult goes through one mapping that also logs its code.
 */
package com.meldelia.app.data.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class PlayBillingClientGateway(
  applicationContext: Context,
) : BillingClientGateway {
  /**
   * Held in a var and read inside the billing client's listener each time it fires, so a listener
   * set after construction still receives updates; until one is set, updates go to the no-op
   * default and are dropped.
   */
  private var purchaseUpdateListener: (GatewayPurchasesResult) -> Unit = {}
  private var disconnectedListener: () -> Unit = {}

  /**
   * Pending purchases are enabled for one-time products only, and the library reconnects the
   * service itself; purchases in the update callback can be null, which is passed on as null
   * rather than as an empty list.
   */
  private val billingClient: BillingClient = BillingClient.newBuilder(applicationContext)
    .setListener { result, purchases ->
      purchaseUpdateListener(
        GatewayPurchasesResult(
          result = result.toGateway(),
          purchases = purchases?.map { it.toGatewayPurchase() },
        ),
      )
    }
    .enablePendingPurchases(
      PendingPurchasesParams.newBuilder()
        .enableOneTimeProducts()
        .build(),
    )
    .enableAutoServiceReconnection()
    .build()

  override fun setPurchaseUpdateListener(listener: (GatewayPurchasesResult) -> Unit) {
    purchaseUpdateListener = listener
  }

  override fun setDisconnectedListener(listener: () -> Unit) {
    disconnectedListener = listener
  }

  /**
   * Suspends until setup finishes and returns its mapped result; a later disconnect does not
   * resume this call but notifies the disconnected listener.
   */
  override suspend fun connect(): GatewayResult = suspendCancellableCoroutine { continuation ->
    billingClient.startConnection(
      object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
          // Skips resuming when the caller was cancelled or the continuation has already
          // completed.
          if (continuation.isActive) {
            continuation.resume(result.toGateway())
          }
        }

        override fun onBillingServiceDisconnected() {
          disconnectedListener()
        }
      },
    )
  }

  /**
   * Every id is queried as a one-time (INAPP) product, and all ids go out in a single request.
   */
  override suspend fun queryProducts(productIds: List<String>): GatewayProductsResult =
    suspendCancellableCoroutine { continuation ->
      val products = productIds.map { productId ->
        QueryProductDetailsParams.Product.newBuilder()
          .setProductId(productId)
          .setProductType(BillingClient.ProductType.INAPP)
          .build()
      }
      billingClient.queryProductDetailsAsync(
        QueryProductDetailsParams.newBuilder()
          .setProductList(products)
          .build(),
      ) { result, details ->
        if (continuation.isActive) {
          continuation.resume(
            GatewayProductsResult(
              result = result.toGateway(),
              products = details.productDetailsList.map { it.toGatewayProduct() },
            ),
          )
        }
      }
    }

  /**
   * Returns the one-time (INAPP) purchases the library reports, each mapped with
   * toGatewayPurchase.
   */
  override suspend fun queryPurchases(): GatewayPurchasesResult = suspendCancellableCoroutine { continuation ->
    billingClient.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build(),
    ) { result, purchases ->
      if (continuation.isActive) {
        continuation.resume(
          GatewayPurchasesResult(
            result = result.toGateway(),
            purchases = purchases.map { it.toGatewayPurchase() },
          ),
        )
      }
    }
  }

  /**
   * Consuming by token lets a one-time product be bought again; the token the library passes back
   * is ignored.
   */
  override suspend fun consume(purchaseToken: String): GatewayResult = suspendCancellableCoroutine { continuation ->
    billingClient.consumeAsync(
      ConsumeParams.newBuilder()
        .setPurchaseToken(purchaseToken)
        .build(),
    ) { result, _ ->
      if (continuation.isActive) {
        continuation.resume(result.toGateway())
      }
    }
  }

  override fun launch(activity: Activity, product: GatewayProduct, offerToken: String): GatewayResult {
    // Only a GatewayProduct built by toGatewayProduct carries a ProductDetails; any other value
    // returns ERROR without opening the purchase screen.
    val details = product.details as? ProductDetails ?: return GatewayResult(GatewayResponseCode.ERROR)
    val flowResult = billingClient.launchBillingFlow(
      activity,
      BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(
          listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
              .setProductDetails(details)
              .setOfferToken(offerToken)
              .build(),
          ),
        )
        .build(),
    )
    // Reports only whether the flow launched; the purchase outcome arrives later through the
    // purchase update listener.
    return flowResult.toGateway()
  }

  override fun close() {
    billingClient.endConnection()
  }

  /**
   * Copies only one-time offers, so a null offer list gives no offers; a null offer token becomes
   * an empty string, and details keeps the library object for launch.
   */
  private fun ProductDetails.toGatewayProduct(): GatewayProduct = GatewayProduct(
    productId = productId,
    title = title,
    description = description,
    offers = oneTimePurchaseOfferDetailsList.orEmpty().map { offer ->
      GatewayOffer(
        offerToken = offer.offerToken.orEmpty(),
        formattedPrice = offer.formattedPrice,
        offerId = offer.offerId,
        rentalDetails = offer.rentalDetails,
        preorderDetails = offer.preorderDetails,
      )
    },
    details = this,
  )

  /**
   * Copies the token, product ids, purchase time in epoch milliseconds and order id; any state
   * other than PURCHASED or PENDING becomes UNSPECIFIED.
   */
  private fun Purchase.toGatewayPurchase(): GatewayPurchase = GatewayPurchase(
    purchaseToken = purchaseToken,
    productIds = products,
    purchaseTimeEpochMs = purchaseTime,
    orderId = orderId,
    state = when (purchaseState) {
      Purchase.PurchaseState.PURCHASED -> GatewayPurchaseState.PURCHASED
      Purchase.PurchaseState.PENDING -> GatewayPurchaseState.PENDING
      else -> GatewayPurchaseState.UNSPECIFIED
    },
  )

  /**
   * Logs every response code at debug level, then maps the ten listed codes one to one; any other
   * code, such as FEATURE_NOT_SUPPORTED, becomes ERROR.
   */
  private fun BillingResult.toGateway(): GatewayResult {
    Log.d(LOG_TAG, "Billing response code=$responseCode")
    return GatewayResult(
      code = when (responseCode) {
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> GatewayResponseCode.BILLING_UNAVAILABLE
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> GatewayResponseCode.DEVELOPER_ERROR
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> GatewayResponseCode.ITEM_ALREADY_OWNED
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> GatewayResponseCode.ITEM_NOT_OWNED
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> GatewayResponseCode.ITEM_UNAVAILABLE
        BillingClient.BillingResponseCode.NETWORK_ERROR -> GatewayResponseCode.NETWORK_ERROR
        BillingClient.BillingResponseCode.OK -> GatewayResponseCode.OK
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> GatewayResponseCode.SERVICE_DISCONNECTED
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> GatewayResponseCode.SERVICE_UNAVAILABLE
        BillingClient.BillingResponseCode.USER_CANCELED -> GatewayResponseCode.USER_CANCELED
        else -> GatewayResponseCode.ERROR
      },
    )
  }

  private companion object {
    const val LOG_TAG = "PlayBillingGateway"
  }
}
