package com.meldelia.app.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaBackground
import com.meldelia.app.core.ui.MeldeliaBottomBar
import com.meldelia.app.core.ui.MeldeliaBottomBarItem
import com.meldelia.app.di.AppContainer
import com.meldelia.app.feature.analysislab.AnalysisLabRoute
import com.meldelia.app.feature.detail.EntryDetailRoute
import com.meldelia.app.feature.dreams.DreamPatternsRoute
import com.meldelia.app.feature.dreamworld.DreamWorldRoute
import com.meldelia.app.feature.entries.MyEntriesRoute
import com.meldelia.app.feature.entry.NewEntryRoute
import com.meldelia.app.feature.help.HelpScreen
import com.meldelia.app.feature.home.HomeRoute
import com.meldelia.app.feature.insights.EverydayExposureRoute
import com.meldelia.app.feature.insights.EvidenceRoute
import com.meldelia.app.feature.insights.InsightDetailRoute
import com.meldelia.app.feature.insights.PatternsRoute
import com.meldelia.app.feature.more.MoreRoute
import com.meldelia.app.feature.profile.ProfileRoute
import com.meldelia.app.feature.reports.AnalysisHistoryRoute
import com.meldelia.app.feature.reports.DeepScanReportRoute
import com.meldelia.app.feature.reports.PurchasesReportsRoute
import com.meldelia.app.feature.settings.CloudAnalysisSettingsRoute
import com.meldelia.app.feature.stats.StatsRoute
import com.meldelia.app.feature.timeline.TimelineRoute

/**
 * Root of the app UI. It owns the NavController, shows the bottom bar only on top-level
 * destinations, and hands the navigation actions to the caller through onNavigationActionsReady.
 */
@Composable
fun MeldeliaNavHost(
    appContainer: AppContainer,
    modifier: Modifier = Modifier,
    onNavigationActionsReady: (MeldeliaNavigationActions) -> Unit = {},
) {
    val navController = rememberNavController()
    // Keyed on navController so the actions object is built once per controller and survives
    // recomposition. Every remember(navigationActions) in the graph depends on this identity
    // staying stable.
    val navigationActions = remember(navController) {
        MeldeliaNavigationActions(navController)
    }

    // SideEffect runs after every successful recomposition, not once, so the callback receives the
    // same remembered instance again and again. Callers must tolerate repeated calls and must not
    // treat each call as a new controller.
    SideEffect {
        onNavigationActionsReady(navigationActions)
    }

    val backStackEntry by navController.currentBackStackEntryAsState()
    // backStackEntry is null until the graph has a destination, so a null route is passed to
    // fromRoute on the first frames.
    val currentDestination = MeldeliaDestination.fromRoute(backStackEntry?.destination?.route)
    // Only top-level destinations show the bottom bar.
    val showBottomBar = currentDestination != null &&
        currentDestination in MeldeliaDestination.topLevel

    MeldeliaBackground(
        modifier = modifier,
        withOrbitalGraphics = currentDestination == MeldeliaDestination.Home,
    ) {
        // The container is transparent so MeldeliaBackground shows behind every screen. With
        // safeDrawing as the content insets, contentPadding covers system bars and cutouts plus
        // the bottom bar when it is shown.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                if (showBottomBar) {
                    // checkNotNull is needed only for typing: the compiler cannot link
                    // showBottomBar to currentDestination. It cannot throw, because showBottomBar
                    // is true only when currentDestination is non-null.
                    MeldeliaNavigationBottomBar(
                        currentDestination = checkNotNull(currentDestination),
                        navigationActions = navigationActions,
                    )
                }
            },
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets.safeDrawing,
        ) { contentPadding ->
            MeldeliaNavigationGraph(
                navController = navController,
                appContainer = appContainer,
                navigationActions = navigationActions,
                contentPadding = contentPadding,
            )
        }
    }
}

/**
 * Every destination gets contentPadding from the scaffold. Routes that take an argument read it
 * from the back-stack entry's arguments Bundle.
 */
@Composable
private fun MeldeliaNavigationGraph(
    navController: NavHostController,
    appContainer: AppContainer,
    navigationActions: MeldeliaNavigationActions,
    contentPadding: PaddingValues,
) {
    // Home is the first destination and sits at the bottom of the back stack.
    NavHost(
        navController = navController,
        startDestination = MeldeliaDestination.Home.route,
        modifier = Modifier.fillMaxSize(),
    ) {
        composable(MeldeliaDestination.Home.route) {
            // Each bound reference is remembered against navigationActions. Evaluating
            // navigationActions::x builds a new function object every time, so without remember
            // each recomposition would pass routes a fresh, unequal lambda.
            val openAddDream = remember(navigationActions) {
                navigationActions::navigateToNewEntry
            }
            val openSettings = remember(navigationActions) {
                navigationActions::navigateToSettings
            }
            val openEntryDetail = remember(navigationActions) {
                navigationActions::navigateToEntryDetail
            }
            val openAnalysisLab = remember(navigationActions) {
                navigationActions::navigateToAnalysisLab
            }
            val openDeepScanReport = remember(navigationActions) {
                navigationActions::navigateToDeepScanReport
            }
            val openDreamWorld = remember(navigationActions) {
                navigationActions::navigateToDreamWorld
            }

            HomeRoute(
                appContainer = appContainer,
                onAddDream = openAddDream,
                onMoreClick = { navigationActions.navigateToTopLevel(MeldeliaDestination.More) },
                onEntryClick = openEntryDetail,
                onOpenDeepScanReport = openDeepScanReport,
                onOpenAnalysisLab = openAnalysisLab,
                onOpenSettings = openSettings,
                onOpenDreamWorld = openDreamWorld,
                onTimelineClick = { navigationActions.navigateToTopLevel(MeldeliaDestination.Timeline) },
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.Timeline.route) {
            val openEntryDetail = remember(navigationActions) {
                navigationActions::navigateToEntryDetail
            }
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            val openNewEntry = remember(navigationActions) {
                navigationActions::navigateToNewEntry
            }

            TimelineRoute(
                appContainer = appContainer,
                onAddDream = openNewEntry,
                onEntryClick = openEntryDetail,
                onNavigateUp = navigateUp,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.Stats.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            StatsRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.More.route) {
            val openProfile = remember(navigationActions) {
                navigationActions::navigateToProfile
            }
            val openMyEntries = remember(navigationActions) {
                navigationActions::navigateToMyEntries
            }
            val openNewEntry = remember(navigationActions) {
                navigationActions::navigateToNewEntry
            }
            val openSettings = remember(navigationActions) {
                navigationActions::navigateToSettings
            }
            val openEverydayExposure = remember(navigationActions) {
                navigationActions::navigateToEverydayExposure
            }
            val openPatterns = remember(navigationActions) {
                navigationActions::navigateToPatterns
            }
            val openHelp = remember(navigationActions) {
                navigationActions::navigateToHelp
            }
            MoreRoute(
                appContainer = appContainer,
                onOpenProfile = openProfile,
                onOpenStats = { navigationActions.navigateToTopLevel(MeldeliaDestination.Stats) },
                onMyEntries = openMyEntries,
                onAddDream = openNewEntry,
                onOpenEverydayExposure = openEverydayExposure,
                onOpenPatterns = openPatterns,
                onOpenHelp = openHelp,
                modifier = Modifier.padding(contentPadding),
                onOpenSettings = openSettings,
            )
        }
        // consumeWindowInsets marks the scaffold padding as already applied. Without it,
        // inset-aware children of the entry editor would add the system-bar and bottom-bar insets
        // a second time on top of this padding.
        composable(MeldeliaDestination.NewEntry.route) {
            NewEntryRoute(
                appContainer = appContainer,
                onNavigateUp = navigationActions::navigateUp,
                onSavedAndNavigateUp = { navigationActions.navigateAfterEntrySaved() },
                modifier = Modifier
                    .padding(contentPadding)
                    .consumeWindowInsets(contentPadding),
            )
        }
        composable(MeldeliaDestination.Profile.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            ProfileRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.MyEntries.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            val openEntryDetail = remember(navigationActions) {
                navigationActions::navigateToEntryDetail
            }
            val openEditEntry = remember(navigationActions) {
                navigationActions::navigateToEditEntry
            }
            MyEntriesRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                onEntryClick = openEntryDetail,
                onEditEntry = openEditEntry,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.Help.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            HelpScreen(
                onNavigateUp = navigateUp,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.Patterns.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            val openInsightDetail = remember(navigationActions) {
                navigationActions::navigateToInsightDetail
            }
            val openEverydayExposure = remember(navigationActions) {
                navigationActions::navigateToEverydayExposure
            }
            PatternsRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                onOpenInsight = openInsightDetail,
                onOpenEverydayExposure = openEverydayExposure,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(
            route = MeldeliaDestination.DreamPatterns.route,
            arguments = listOf(
                navArgument("dreamEntryId") {
                    // Nullable with a null default makes dreamEntryId optional, so this
                    // destination can be reached with or without it. Only its presence reaches the
                    // screen; the id itself is not passed on.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) { backStackEntry ->
            // The screen was opened for a specific dream when the optional argument is present.
            val openedFromDream = backStackEntry.arguments
                ?.getString("dreamEntryId") != null
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            val openEntryDetail = remember(navigationActions) {
                navigationActions::navigateToEntryDetail
            }
            val openDreamPatterns = remember(navigationActions) {
                navigationActions::navigateToDreamPatterns
            }
            val openNewEntry = remember(navigationActions) {
                navigationActions::navigateToNewEntry
            }
            DreamPatternsRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                onOpenEntry = openEntryDetail,
                onOpenDreamPatterns = openDreamPatterns,
                onOpenNewEntry = openNewEntry,
                openedFromDreamEntry = openedFromDream,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.DreamWorld.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            val openNewEntry = remember(navigationActions) {
                navigationActions::navigateToNewEntry
            }
            DreamWorldRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                onOpenNewEntry = openNewEntry,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.EverydayExposure.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            EverydayExposureRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.Settings.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            CloudAnalysisSettingsRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.AnalysisLab.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            val openDeepScanReport = remember(navigationActions) {
                navigationActions::navigateToDeepScanReport
            }
            AnalysisLabRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                onOpenDeepScanReport = openDeepScanReport,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.PurchasesReports.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            val openAnalysisLab = remember(navigationActions) {
                navigationActions::navigateToAnalysisLab
            }
            PurchasesReportsRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                onOpenAnalysisLab = openAnalysisLab,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(MeldeliaDestination.AnalysisHistory.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            val openDeepScanReport = remember(navigationActions) {
                navigationActions::navigateToDeepScanReport
            }
            AnalysisHistoryRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                onOpenDeepScanReport = openDeepScanReport,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(
            route = MeldeliaDestination.DeepScanReport.route,
            arguments = listOf(
                navArgument("reportId") {
                    // No default is declared, so reportId is required. The requireNotNull below
                    // throws IllegalArgumentException if the argument ever arrives missing.
                    type = NavType.StringType
                },
            ),
        ) { backStackEntry ->
            val reportId = requireNotNull(backStackEntry.arguments?.getString("reportId"))
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            val openEntryDetail = remember(navigationActions) {
                navigationActions::navigateToEntryDetail
            }
            DeepScanReportRoute(
                appContainer = appContainer,
                reportId = reportId,
                onNavigateUp = navigateUp,
                onOpenEntryDetail = openEntryDetail,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(
            route = MeldeliaDestination.InsightDetail.route,
            arguments = listOf(
                navArgument("patternId") {
                    type = NavType.StringType
                },
            ),
        ) { backStackEntry ->
            val patternId = requireNotNull(backStackEntry.arguments?.getString("patternId"))
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            // Keyed on patternId as well as navigationActions, because the lambda captures
            // patternId. Keying on the actions alone would keep a lambda bound to the first id
            // seen.
            val openEvidence = remember(navigationActions, patternId) {
                { navigationActions.navigateToInsightEvidence(patternId) }
            }
            InsightDetailRoute(
                appContainer = appContainer,
                patternId = patternId,
                onNavigateUp = navigateUp,
                onOpenEvidence = openEvidence,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(
            route = MeldeliaDestination.InsightEvidence.route,
            arguments = listOf(
                navArgument("patternId") {
                    type = NavType.StringType
                },
            ),
        ) { backStackEntry ->
            val patternId = requireNotNull(backStackEntry.arguments?.getString("patternId"))
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            val openEntryDetail = remember(navigationActions) {
                navigationActions::navigateToEntryDetail
            }
            EvidenceRoute(
                appContainer = appContainer,
                patternId = patternId,
                onNavigateUp = navigateUp,
                onOpenEntryDetail = openEntryDetail,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(
            route = MeldeliaDestination.EntryDetail.route,
            arguments = listOf(
                navArgument("entryId") {
                    type = NavType.StringType
                },
            ),
        ) { backStackEntry ->
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            val openEditEntry = remember(navigationActions) {
                navigationActions::navigateToEditEntry
            }
            // Deletion has its own callback instead of navigateUp, so where the user lands after
            // deleting is decided in MeldeliaNavigationActions.
            val navigateAfterEntryDeleted = remember(navigationActions) {
                navigationActions::navigateAfterEntryDeleted
            }
            EntryDetailRoute(
                appContainer = appContainer,
                entryId = requireNotNull(backStackEntry.arguments?.getString("entryId")),
                onNavigateUp = navigateUp,
                onEditEntry = openEditEntry,
                onEntryDeleted = navigateAfterEntryDeleted,
                modifier = Modifier.padding(contentPadding),
            )
        }
        composable(
            route = MeldeliaDestination.EditEntry.route,
            arguments = listOf(
                navArgument("entryId") {
                    type = NavType.StringType
                },
            ),
        ) { backStackEntry ->
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateUp
            }
            // Declared as (String) -> Unit to match the save callback's shape. The saved id is
            // discarded here as well.
            val navigateAfterEntrySaved: (String) -> Unit = {
                navigationActions.navigateAfterEntrySaved()
            }
            // Editing reuses the new-entry screen. editEntryId is the only difference from the
            // NewEntry destination, and the save callback likewise ignores the id it receives.
            NewEntryRoute(
                appContainer = appContainer,
                onNavigateUp = navigateUp,
                onSavedAndNavigateUp = navigateAfterEntrySaved,
                editEntryId = requireNotNull(backStackEntry.arguments?.getString("entryId")),
                modifier = Modifier
                    .padding(contentPadding)
                    .consumeWindowInsets(contentPadding),
            )
        }
    }
}

@Composable
private fun MeldeliaNavigationBottomBar(
    currentDestination: MeldeliaDestination,
    navigationActions: MeldeliaNavigationActions,
) {
    // List order is the order shown in the bar. Each item's route must match its destination's
    // route exactly: selection compares against currentDestination.route, and clicks are resolved
    // back through fromRoute.
    val items = listOf(
        MeldeliaDestination.Home.toBottomBarItem(R.drawable.ic_home),
        MeldeliaDestination.Timeline.toBottomBarItem(R.drawable.ic_timeline),
        MeldeliaDestination.Stats.toBottomBarItem(R.drawable.ic_stats),
        MeldeliaDestination.More.toBottomBarItem(R.drawable.ic_more),
    )

    MeldeliaBottomBar(
        items = items,
        selectedRoute = currentDestination.route,
        contentDescription = stringResource(R.string.navigation_primary_description),
        onNavigate = remember(navigationActions) {
            { route ->
                MeldeliaDestination.fromRoute(route)?.let(navigationActions::navigateToTopLevel)
            }
        },
    )
}

/**
 * This must be composable because stringResource and vectorResource read resources from the
 * composition.
 */
@Composable
private fun MeldeliaDestination.toBottomBarItem(iconResId: Int): MeldeliaBottomBarItem {
    // The label is resolved once and used both as the visible text and inside the formatted
    // content description.
    val label = stringResource(labelResource)
    return MeldeliaBottomBarItem(
        route = route,
        label = label,
        contentDescription = stringResource(R.string.navigation_destination_action, label),
        icon = ImageVector.vectorResource(iconResId),
    )
}
