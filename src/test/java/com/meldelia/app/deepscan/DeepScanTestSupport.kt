/*
 * Holds the shared helpers for the Deep Scan tests: the application's container, entry creation,
 * entitlement summaries, a flow wait that keeps the main looper moving, and a TestStoreGateway
 * that answers billing calls from fixed data. grantPaidCredit ties them together: it builds a
 * billing repository over a store that reports one purchased Deep Scan. It then runs the app's
 * PurchaseProcessor against the container's entitlement repository, so tests get credit through
 * the same processing path the app uses.
 */
package com.meldelia.app.deepscan

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.meldelia.app.MeldeliaApplication
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.EntitlementSummary
import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.data.billing.BillingClientGateway
import com.meldelia.app.data.billing.GatewayOffer
import com.meldelia.app.data.billing.GatewayProduct
import com.meldelia.app.data.billing.GatewayProductsResult
import com.meldelia.app.data.billing.GatewayPurchase
import com.meldelia.app.data.billing.GatewayPurchaseState
import com.meldelia.app.data.billing.GatewayPurchasesResult
import com.meldelia.app.data.billing.GatewayResponseCode
import com.meldelia.app.data.billing.GatewayResult
import com.meldelia.app.data.billing.GooglePlayBillingRepository
import com.meldelia.app.data.billing.PurchaseProcessor
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so each use reads the container of the current test's application instead of one
 * captured at class load.
 */
val container get() = ApplicationProvider.getApplicationContext<MeldeliaApplication>().appContainer
val deepScanId = AnalysisProductCatalog.deepScan.productId

/** Adds [count] journal entries through the entry repository and returns their ids. */
fun addEntries(count: Int): List<String> = runBlocking {
    // Each entry's date is one day after the previous one and its trigger text ends in its index,
    // so no two entries share the same values.
    List(count) { index ->
        container.entryRepository.create(
            CreateEntryCommand(
                EntryValues(
                    eventDate = LocalDate.of(2026, 3, 1).plusDays(index.toLong()), eventTime = LocalTime.NOON,
                    eventZoneId = "UTC", triggerEvent = "a blue heron at the lake $index",
                    matchingEvent = "a heron painting in the cafe", timeGap = TimeGap(TimeGapCategory.SeveralMinutes),
                    type = SynchronicityType.Word, matchingType = SynchronicityType.Word,
                    source = SynchronicitySource.Book, tags = emptyList(), significance = 3, notes = null,
                    location = null, people = emptyList(),
                ),
            ),
        )
    }
}

/**
 * Reads the current balance for the Deep Scan product; tests check its available and reserved
 * counts.
 */
fun summary(): EntitlementSummary = runBlocking { container.entitlementRepository.currentSummary(deepScanId) }

/** Waits for the first matching value while letting main-looper callbacks (such as the store's) run. */
fun <T> Flow<T>.await(predicate: (T) -> Boolean): T = runBlocking {
    withTimeout(30_000) {
        // first runs on the IO dispatcher so this thread stays free to idle the main looper, whose
        // posted callbacks only run when it is idled.
        val match = async(Dispatchers.IO) { first(predicate) }
        // Idles the main looper every 20 ms until the value arrives; the 30-second timeout still
        // cancels the wait.
        while (!match.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); delay(20) }
        match.await()
    }
}

/**
 * A store that lives only among the tests: it sells the Deep Scan for a price, answers a launch
 * with [launchCode] and reports [purchases] as owned.
 */
class TestStoreGateway(
    private val purchases: List<GatewayPurchase> = emptyList(),
    private val launchCode: GatewayResponseCode = GatewayResponseCode.OK,
) : BillingClientGateway {
    private val ok = GatewayResult(GatewayResponseCode.OK)
    /**
     * Listeners are ignored, so purchases reach the app only through queryPurchases.
     */
    override fun setPurchaseUpdateListener(listener: (GatewayPurchasesResult) -> Unit) = Unit
    override fun setDisconnectedListener(listener: () -> Unit) = Unit
    override suspend fun connect() = ok
    /**
     * Every query returns the single Deep Scan product with one offer, whatever ids were asked
     * for.
     */
    override suspend fun queryProducts(productIds: List<String>) = GatewayProductsResult(
        ok, listOf(GatewayProduct(deepScanId, "Deep Scan", "One scan", listOf(GatewayOffer("offer", "€4.99", null, null, null)))),
    )
    override suspend fun queryPurchases() = GatewayPurchasesResult(ok, purchases)
    /**
     * launch opens no purchase flow and returns launchCode unchanged.
     */
    override fun launch(activity: Activity, product: GatewayProduct, offerToken: String) = GatewayResult(launchCode)
    /**
     * Consumption succeeds for any token.
     */
    override suspend fun consume(purchaseToken: String) = ok
    override fun close() = Unit
}

/** Pays for one Deep Scan in the test store and lets the app's PurchaseProcessor grant and consume it. */
fun grantPaidCredit(token: String = "paid-token-1") {
    // Builds a PURCHASED record for the Deep Scan product under the given token.
    val paid = GatewayPurchase(token, listOf(deepScanId), 1_000L, "order-1", GatewayPurchaseState.PURCHASED)
    val billing = GooglePlayBillingRepository(TestStoreGateway(listOf(paid)), AnalysisProductCatalog.supported)
    // reconcile queries the store's purchases and processes them through the entitlement
    // repository; runBlocking returns only once it has finished.
    runBlocking { PurchaseProcessor(billing, container.entitlementRepository, Dispatchers.IO).reconcile() }
}
