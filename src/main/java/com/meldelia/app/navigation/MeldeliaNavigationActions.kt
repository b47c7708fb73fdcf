/*
 * Wraps a NavHostController with one method per screen. Most methods push a route with
 * launchSingleTop, so navigating to the screen already on top does not stack a duplicate.
 * Top-level destinations instead pop back to the graph's start destination, saving the popped
 * state and restoring any state saved earlier. Some routes come from MeldeliaDestination
 * properties or helpers, while others are string literals that must match the registered patterns.
 * navigateAfterEntrySaved pops the back stack and falls back to Home when nothing could be popped.
 */
package com.meldelia.app.navigation

import android.net.Uri
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

class MeldeliaNavigationActions(
    private val navController: NavHostController
) {
    fun navigateToTopLevel(destination: MeldeliaDestination) {
        // A destination that is not in topLevel throws IllegalArgumentException before any
        // navigation happens.
        require(destination in MeldeliaDestination.topLevel) {
            "Only top-level destinations can use the top-level navigation policy"
        }
        navController.navigate(destination.route) {
            launchSingleTop = true
            // Brings back state saved by an earlier top-level switch, e.g. returning to a tab
            // after leaving it.
            restoreState = true
            // Pop back to the graph's start destination, saving the state of
            // the popped entries so it can be restored later.
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
        }
    }

    fun navigateToNewEntry() {
        // These literals must match the "new-entry" prefix of MeldeliaDestination.NewEntry.route.
        navController.navigate("new-entry") {
            launchSingleTop = true
        }
    }

    fun navigateToNewDream() {
        // Uses the same new-entry route prefix with the dream query argument set to true.
        navController.navigate("new-entry?dream=true") {
            launchSingleTop = true
        }
    }

    fun navigateBack() {
        // The Boolean result is ignored. When nothing can be popped the call has no effect.
        navController.popBackStack()
    }

    fun navigateToProfile() {
        navController.navigate(MeldeliaDestination.Profile.route) {
            launchSingleTop = true
        }
    }

    fun navigateToMyEntries() {
        navController.navigate(MeldeliaDestination.MyEntries.route) {
            launchSingleTop = true
        }
    }

    fun navigateToHelp() {
        navController.navigate(MeldeliaDestination.Help.route) {
            launchSingleTop = true
        }
    }

    fun navigateToPatterns() {
        navController.navigate(MeldeliaDestination.Patterns.route) {
            launchSingleTop = true
        }
    }

    fun navigateToDreamPatterns() {
        // Literal route with no query argument. navigateToDreamAnalysis adds its argument to this
        // same prefix.
        navController.navigate("dream-patterns") {
            launchSingleTop = true
        }
    }

    fun navigateToDreamWorld() {
        navController.navigate(MeldeliaDestination.DreamWorld.route) {
            launchSingleTop = true
        }
    }

    fun navigateToDreamAnalysis(entryId: String) {
        navController.navigate(
            "dream-patterns?dreamEntryId=${Uri.encode(entryId)}"
        ) {
            launchSingleTop = true
        }
    }

    fun navigateToEverydayExposure() {
        navController.navigate(MeldeliaDestination.EverydayExposure.route) {
            launchSingleTop = true
        }
    }

    fun navigateToSettings() {
        navController.navigate(MeldeliaDestination.Settings.route) {
            launchSingleTop = true
        }
    }

    fun navigateToAnalysisLab() {
        navController.navigate(MeldeliaDestination.AnalysisLab.route) {
            launchSingleTop = true
        }
    }

    fun navigateToPurchasesReports() {
        navController.navigate(MeldeliaDestination.PurchasesReports.route) {
            launchSingleTop = true
        }
    }

    fun navigateToAnalysisHistory() {
        navController.navigate(MeldeliaDestination.AnalysisHistory.route) {
            launchSingleTop = true
        }
    }

    fun navigateToDeepScanReport(reportId: String) {
        navController.navigate(MeldeliaDestination.deepScanReportRoute(reportId)) {
            launchSingleTop = true
        }
    }

    fun navigateToInsightDetail(patternId: String) {
        navController.navigate(MeldeliaDestination.insightDetailRoute(patternId)) {
            launchSingleTop = true
        }
    }

    fun navigateToInsightEvidence(patternId: String) {
        navController.navigate(MeldeliaDestination.insightEvidenceRoute(patternId)) {
            launchSingleTop = true
        }
    }

    fun navigateToEntryDetail(entryId: String) {
        navController.navigate(MeldeliaDestination.entryDetailRoute(entryId)) {
            launchSingleTop = true
        }
    }

    fun navigateToEditEntry(entryId: String) {
        navController.navigate(MeldeliaDestination.editEntryRoute(entryId)) {
            launchSingleTop = true
        }
    }

    fun navigateAfterEntrySaved() {
        // The result is true whenever any entry was popped, whatever screen lies beneath it, not
        // only the entry list. False means nothing could be popped, so Home is opened under the
        // top-level policy.
        val returnedToEntryList = navController.popBackStack()
        if (!returnedToEntryList) navigateToTopLevel(MeldeliaDestination.Home)
    }
}
