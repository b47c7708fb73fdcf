/*
 * Builds the process-wide dependency container at startup, starts its background coordinators, and
 * shuts them down on termination. A legacy model cleanup runs on a separate IO scope at the same
 * time as the rest of onCreate, and only logs when it reports false or throws. The two paid
 * components start through a failure-tolerant helper whose result is kept in
 * paidAnalysisStartState. onTerminate passes that state on so only the paid components that
 * started get closed.
 */
package com.meldelia.app

import android.app.Application
import android.util.Log
import com.meldelia.app.data.model.createLegacyCommonOccurrenceModelCleanup
import com.meldelia.app.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MeldeliaApplication : Application() {
    private companion object {
        const val TAG = "MeldeliaApplication"
    }

    /**
     * SupervisorJob keeps one failed maintenance job from cancelling the scope; onTerminate
     * cancels the scope on both of its paths.
     */
    private val maintenanceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stays all false until startPaidAnalysisComponents returns, so an earlier shutdown closes
     * neither paid component.
     */
    private var paidAnalysisStartState = PaidAnalysisStartState()

    lateinit var appContainer: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        maintenanceScope.launch {
            // A thrown exception becomes false, the same result as a cleanup that reports it did
            // not finish.
            val cleaned = runCatching {
                createLegacyCommonOccurrenceModelCleanup(this@MeldeliaApplication).clean()
            }.getOrDefault(false)
            if (!cleaned) {
                Log.w(TAG, "Legacy model cleanup will retry on next launch")
            }
        }
        appContainer = AppContainer(this)
        // The container must be assigned before these calls; unlike the paid components, a throw
        // here is not caught and escapes onCreate.
        appContainer.commonOccurrenceReanalysisCoordinator.start()
        appContainer.semanticAnalysisCoordinator.start()
        paidAnalysisStartState = startPaidAnalysisComponents(
            startPurchaseProcessor = { appContainer.purchaseProcessor.start() },
            startDeepScanCoordinator = { appContainer.deepScanCoordinator.start() },
            onPurchaseFailure = { failure ->
                Log.w(TAG, "Billing startup unavailable; free features remain active", failure)
            },
            onDeepScanFailure = { failure ->
                Log.w(TAG, "Deep Scan startup unavailable; free features remain active", failure)
            },
        )
    }

    override fun onTerminate() {
        // False only if AppContainer construction threw, leaving the maintenance scope as the only
        // thing to release.
        if (::appContainer.isInitialized) {
            closeApplicationComponents(
                paidState = paidAnalysisStartState,
                closePurchaseProcessor = { appContainer.purchaseProcessor.close() },
                closeDeepScanCoordinator = { appContainer.deepScanCoordinator.close() },
                closeCommonOccurrenceCoordinator = { appContainer.commonOccurrenceReanalysisCoordinator.close() },
                closeSemanticCoordinator = { appContainer.semanticAnalysisCoordinator.close() },
                cancelMaintenance = { maintenanceScope.cancel() },
            )
        } else {
            maintenanceScope.cancel()
        }
        super.onTerminate()
    }
}
