/*
 * Turns store purchases into local entitlements and then consumes them, publishing progress as a
 * state stream. Billing events and reconciliation passes all run through one mutex, so purchase
 * handling, entitlement writes and consumption do not interleave. start() subscribes to billing
 * events and runs a first connect-and-reconcile, while onForeground() and reconcile() rerun
 * reconciliation later. Each purchase is granted or recorded as pending before consumption is
 * tried, and failures across purchases are folded so the latest non-null one is published.
 */
package com.meldelia.app.data.billing

import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.BillingConnectionState
import com.meldelia.app.core.billing.BillingConsumeResult
import com.meldelia.app.core.billing.BillingEvent
import com.meldelia.app.core.billing.BillingFailure
import com.meldelia.app.core.billing.BillingPurchaseQueryResult
import com.meldelia.app.core.billing.BillingRepository
import com.meldelia.app.core.billing.EntitlementRepository
import com.meldelia.app.core.billing.StorePurchase
import com.meldelia.app.core.billing.StorePurchaseState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PurchaseProcessor(
    private val billingRepository: BillingRepository,
    private val entitlementRepository: EntitlementRepository,
    private val dispatcher: CoroutineDispatcher
) : AutoCloseable {
    /**
     * A supervisor job keeps one failing child coroutine from cancelling its siblings, such as the
     * event collector.
     */
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(supervisorJob + dispatcher)
    /**
     * Held for every method with the Locked suffix; callers must already be inside serialized().
     */
    private val processingMutex = Mutex()
    /**
     * Guards started and closed, which can be read and written from any thread.
     */
    private val lifecycleLock = Any()
    private var started = false
    private var closed = false

    private val _processingState = MutableStateFlow<PurchaseProcessingState>(PurchaseProcessingState.Idle)

    /** Read-only stream of purchase processing states. */
    val processingState: StateFlow<PurchaseProcessingState> = _processingState.asStateFlow()

    /**
     * Only the first call before close() does anything; later calls return at once.
     */
    fun start() {
        synchronized(lifecycleLock) {
            if (started || closed) return
            started = true
        }
        // Runs in the caller's thread up to its first suspension, so the event collection is set
        // up before this method returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            billingRepository.events.collect(::handleEvent)
        }
        scope.launch {
            serialized {
                billingRepository.connectAndRefresh()
                // Reconciliation is skipped unless the connection reached READY, so the published
                // state is left as it was.
                if (billingRepository.catalog.value.connectionState == BillingConnectionState.READY) {
                    reconcileLocked()
                }
            }
        }
    }

    /**
     * Fire-and-forget; callers that need to wait for the result should use reconcile() instead.
     */
    fun onForeground() {
        if (!isOpen()) return
        scope.launch { reconcile() }
    }

    /**
     * Suspends until the pass ends, waiting on the mutex if another pass or event is being
     * handled.
     */
    suspend fun reconcile() {
        if (!isOpen()) return
        withContext(dispatcher) {
            serialized { reconcileLocked() }
        }
    }

    /**
     * Cancelling the scope first stops in-flight work before the billing repository is closed.
     */
    override fun close() {
        synchronized(lifecycleLock) {
            if (closed) return
            closed = true
        }
        scope.cancel()
        billingRepository.close()
    }

    private suspend fun handleEvent(event: BillingEvent) {
        serialized {
            when (event) {
                is BillingEvent.PurchasesUpdated -> {
                    // Goes to Reconciling and then to Idle or Failed, depending on whether any
                    // purchase in the batch failed.
                    _processingState.value = PurchaseProcessingState.Reconciling
                    val failure = processPurchasesLocked(event.purchases)
                    _processingState.value = failure.toProcessingState()
                }

                BillingEvent.UserCancelled -> {
                    _processingState.value = PurchaseProcessingState.Idle
                }

                is BillingEvent.Failure -> {
                    // ALREADY_OWNED starts a full reconcile so the owned purchase is found,
                    // granted and consumed instead of being reported as a failure.
                    if (event.failure == BillingFailure.ALREADY_OWNED) {
                        reconcileLocked()
                    } else {
                        _processingState.value = PurchaseProcessingState.Failed(event.failure)
                    }
                }
            }
        }
    }

    private suspend fun reconcileLocked() {
        _processingState.value = PurchaseProcessingState.Reconciling
        val currentPurchases = when (val result = billingRepository.queryCurrentPurchases()) {
            is BillingPurchaseQueryResult.Failed -> {
                _processingState.value = PurchaseProcessingState.Failed(result.failure)
                return
            }

            is BillingPurchaseQueryResult.Success -> result.purchases
        }

        // Only PURCHASED, non-blank tokens; finalizing tokens in this set were already handled by
        // processPurchasesLocked. For example, with finalizing {a, b} and purchased {a}, only b is
        // retried below.
        val currentPurchasedTokens = currentPurchases
            .asSequence()
            .filter { it.state == StorePurchaseState.PURCHASED }
            .map(StorePurchase::purchaseToken)
            .filter { it.isNotBlank() }
            .toSet()
        val processingFailure = processPurchasesLocked(currentPurchases)

        // Gets every non-blank token, pending ones included, not just the purchased set.
        entitlementRepository.reconcilePendingPurchases(
            currentPurchases.asSequence()
                .map(StorePurchase::purchaseToken)
                .filter { it.isNotBlank() }
                .toSet()
        )

        val pendingMarkerFailure = entitlementRepository
            .getFinalizingPurchaseTokens()
            .filterNot(currentPurchasedTokens::contains)
            .fold(processingFailure) { failure, purchaseToken ->
                val retryFailure = retryConsumptionLocked(purchaseToken)
                // A retry failure replaces the earlier failure, and a successful retry keeps it.
                retryFailure ?: failure
            }

        _processingState.value = pendingMarkerFailure.toProcessingState()
    }

    private suspend fun processPurchasesLocked(purchases: List<StorePurchase>): BillingFailure? {
        return purchases.fold(null) { failure, purchase ->
            val purchaseFailure = processPurchaseLocked(purchase)
            purchaseFailure ?: failure
        }
    }

    private suspend fun processPurchaseLocked(purchase: StorePurchase): BillingFailure? {
        // Needs exactly one product id that matches exactly one supported product. A purchase with
        // two ids gives null and then DEVELOPER_ERROR.
        val product = purchase.productIds.singleOrNull()?.let { productId ->
            AnalysisProductCatalog.supported.singleOrNull { it.productId == productId }
        }
        if (product == null || purchase.purchaseToken.isBlank()) {
            return BillingFailure.DEVELOPER_ERROR
        }

        when (purchase.state) {
            // Pending purchases are only recorded and are never consumed here.
            StorePurchaseState.PENDING -> {
                entitlementRepository.recordPending(purchase)
                return null
            }

            StorePurchaseState.PURCHASED -> {
                entitlementRepository.grantPurchased(purchase, product.grant.quantity)
            }
        }

        // Consumption runs only after the grant has been stored, so a failed consume leaves the
        // entitlement recorded and retryable.
        return retryConsumptionLocked(purchase.purchaseToken)
    }

    /**
     * Retry consumption for a locally recorded entitlement. NOT_OWNED counts as consumed
     * only when the attempt may recover it; otherwise the purchase stays retryable.
     */
    private suspend fun retryConsumptionLocked(purchaseToken: String): BillingFailure? {
        // A null attempt means there is nothing to consume, which counts as success.
        val attempt = entitlementRepository.beginConsumption(purchaseToken) ?: return null

        return when (val consumeResult = billingRepository.consume(purchaseToken)) {
            BillingConsumeResult.Consumed -> {
                entitlementRepository.markConsumptionSucceeded(purchaseToken)
                null
            }

            BillingConsumeResult.NotOwned -> {
                if (attempt.mayRecoverNotOwned) {
                    entitlementRepository.markConsumptionSucceeded(purchaseToken)
                    null
                } else {
                    entitlementRepository.markConsumptionRetryable(purchaseToken)
                    // Published as UNKNOWN so the unrecovered NOT_OWNED result shows as a failure.
                    BillingFailure.UNKNOWN
                }
            }

            is BillingConsumeResult.Retryable -> {
                entitlementRepository.markConsumptionRetryable(purchaseToken)
                consumeResult.failure
            }

            is BillingConsumeResult.Terminal -> {
                // Terminal failures are still recorded as retryable.
                entitlementRepository.markConsumptionRetryable(purchaseToken)
                consumeResult.failure
            }
        }
    }

    /**
     * Mutex is not reentrant, so calling serialized() from inside a serialized block would suspend
     * forever.
     */
    private suspend fun serialized(block: suspend () -> Unit) {
        try {
            processingMutex.withLock { block() }
        } catch (cause: CancellationException) {
            // Rethrow cancellation so cancelled work is not reported as a failure.
            throw cause
        } catch (error: Throwable) {
            // Any other error is published as an unknown failure.
            _processingState.value = PurchaseProcessingState.Failed(BillingFailure.UNKNOWN)
        }
    }

    /**
     * Null maps to Idle, and any failure maps to Failed carrying that failure.
     */
    private fun BillingFailure?.toProcessingState(): PurchaseProcessingState {
        val failure = this
        return if (failure == null) {
            PurchaseProcessingState.Idle
        } else {
            PurchaseProcessingState.Failed(failure)
        }
    }

    /**
     * True before start() as well, so reconcile() can run even if start() was never called.
     */
    private fun isOpen(): Boolean = synchronized(lifecycleLock) { !closed }

}
