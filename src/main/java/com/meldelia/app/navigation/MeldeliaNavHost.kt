/*
 * Builds the app's navigation shell around a single NavHostController, which is wrapped once in
 * MeldeliaNavigationActions and shared with both the outer caller and every screen in the graph.
 * Screens never get the controller itself; each one receives callbacks that forward to the shared
 * actions object, plus any route arguments read from its back-stack entry. On each navigation the
 * current route is mapped back to a MeldeliaDestination, and that result decides whether the
 * bottom bar and the Home hero background are shown. The Scaffold's contentPadding flows down to
 * every screen as padding, so content stays clear of system bars, cutouts and the bottom bar.
 */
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
 * Root composable of the navigation tree. appContainer is passed unchanged to every screen that
 * takes one. onNavigationActionsReady lets code outside the graph drive navigation through the
 * same actions object the screens use.
 */
@Composable
fun MeldeliaNavHost(
    appContainer: AppContainer,
    modifier: Modifier = Modifier,
    onNavigationActionsReady: (MeldeliaNavigationActions) -> Unit = {},
) {
    // rememberNavController keeps one controller across recompositions. Keying the actions'
    // remember on it means navigationActions only changes if the controller does, so the callbacks
    // remembered against it in the graph stay valid.
    val navController = rememberNavController()
    val navigationActions = remember(navController) {
        MeldeliaNavigationActions(navController)
    }

    // SideEffect runs after every successful composition, not just the first, so the callback
    // receives the same instance many times and must tolerate repeats. Because it runs only once a
    // composition is applied, the caller never sees actions from a composition that was thrown
    // away.
    SideEffect {
        onNavigationActionsReady(navigationActions)
    }

    // Reading the back stack as state makes every navigation recompose this function, which
    // recalculates the destination, the bottom bar flag and the hero flag. The entry is null until
    // the graph has set up its start destination.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // A null entry or route reaches fromRoute as null. Whenever fromRoute returns null, the bottom
    // bar is hidden and the hero is off.
    val currentDestination = MeldeliaDestination.fromRoute(backStackEntry?.destination?.route)
    // Only top-level destinations show the bottom bar.
    val showBottomBar = currentDestination != null &&
        currentDestination in MeldeliaDestination.topLevel

    // showHero is true only while Home is on top, so the hero background turns off as soon as any
    // other route is pushed or selected.
    MeldeliaBackground(
        modifier = modifier,
        showHero = currentDestination == MeldeliaDestination.Home,
    ) {
        // The container is transparent so MeldeliaBackground shows behind every screen. With
        // safeDrawing as the content insets, contentPadding covers system bars and cutouts plus
        // the bottom bar when it is shown.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                if (showBottomBar) {
                    // showBottomBar is only true when currentDestination is non-null, so this
                    // check cannot fail here. It turns the nullable value into the non-null type
                    // the bar requires.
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
 * Declares one composable entry per MeldeliaDestination route and connects each screen's callbacks
 * to navigationActions. Most callbacks are method references held in remember(navigationActions),
 * so a screen receives the same function object across recompositions of its entry instead of a
 * new one each time.
 */
@Composable
private fun MeldeliaNavigationGraph(
    navController: NavHostController,
    appContainer: AppContainer,
    navigationActions: MeldeliaNavigationActions,
    contentPadding: PaddingValues,
) {
    // Home is the start destination, so on launch it sits at the bottom of the back stack.
    NavHost(
        navController = navController,
        startDestination = MeldeliaDestination.Home.route,
        modifier = Modifier.fillMaxSize(),
    ) {
        // onJournal switches to the Timeline tab through navigateToTopLevel, the same call the
        // bottom bar makes, rather than going through one of the remembered screen callbacks.
        composable(MeldeliaDestination.Home.route) {
            // Each evaluation of a method reference creates a new function object. Keying remember
            // on navigationActions keeps one instance for the life of this entry's composition.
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
            val openDreamPatterns = remember(navigationActions) {
                navigationActions::navigateToDreamPatterns
            }

            HomeRoute(
                appContainer = appContainer,
                onAdd = openAddDream,
                onSettings = openSettings,
                onEntrySelected = openEntryDetail,
                onReport = openDeepScanReport,
                onAnalysisLab = openAnalysisLab,
                onDreamPatterns = openDreamPatterns,
                onDreamWorld = openDreamWorld,
                onJournal = { navigationActions.navigateToTopLevel(MeldeliaDestination.Timeline) },
                modifier = Modifier.padding(contentPadding),
            )
        }
        // Timeline's search action opens the MyEntries screen, and its add action opens the same
        // new-entry screen that Home uses.
        composable(MeldeliaDestination.Timeline.route) {
            val openEntryDetail = remember(navigationActions) {
                navigationActions::navigateToEntryDetail
            }
            val openMyEntries = remember(navigationActions) {
                navigationActions::navigateToMyEntries
            }
            val openNewEntry = remember(navigationActions) {
                navigationActions::navigateToNewEntry
            }

            TimelineRoute(
                appContainer = appContainer,
                onAdd = openNewEntry,
                onSearch = openMyEntries,
                onEntrySelected = openEntryDetail,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // Stats only links onward to the dream patterns screen.
        composable(MeldeliaDestination.Stats.route) {
            val openDreamPatterns = remember(navigationActions) {
                navigationActions::navigateToDreamPatterns
            }
            StatsRoute(
                appContainer = appContainer,
                onDreamPatterns = openDreamPatterns,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // onStats goes through navigateToTopLevel like a bottom bar tab. Every other link from
        // More uses a dedicated navigate method.
        composable(MeldeliaDestination.More.route) {
            val openProfile = remember(navigationActions) {
                navigationActions::navigateToProfile
            }
            val openMyEntries = remember(navigationActions) {
                navigationActions::navigateToMyEntries
            }
            val openSettings = remember(navigationActions) {
                navigationActions::navigateToSettings
            }
            val openPurchasesReports = remember(navigationActions) {
                navigationActions::navigateToPurchasesReports
            }
            val openDreamPatterns = remember(navigationActions) {
                navigationActions::navigateToDreamPatterns
            }
            val openPatterns = remember(navigationActions) {
                navigationActions::navigateToPatterns
            }
            val openHelp = remember(navigationActions) {
                navigationActions::navigateToHelp
            }
            MoreRoute(
                appContainer = appContainer,
                onProfile = openProfile,
                onStats = { navigationActions.navigateToTopLevel(MeldeliaDestination.Stats) },
                onMyEntries = openMyEntries,
                onPatterns = openPatterns,
                onPurchasesReports = openPurchasesReports,
                onSettings = openSettings,
                onHelp = openHelp,
                modifier = Modifier.padding(contentPadding),
                onDreamPatterns = openDreamPatterns,
            )
        }
        // One editor screen serves both plain entries and dreams. The optional "dream" flag
        // chooses between them, and the EditEntry route further down reuses the same screen.
        composable(
            route = MeldeliaDestination.NewEntry.route,
            arguments = listOf(
                navArgument("dream") {
                    type = NavType.BoolType
                    // With a default of false, navigating without the flag still gives false. The
                    // later comparison against true also turns a missing arguments bundle into
                    // false.
                    defaultValue = false
                },
            ),
        ) { backStackEntry ->
            NewEntryRoute(
                appContainer = appContainer,
                onBack = navigationActions::navigateBack,
                onSaved = { navigationActions.navigateAfterEntrySaved() },
                createDream = backStackEntry.arguments?.getBoolean("dream") == true,
                modifier = Modifier
                    .padding(contentPadding)
                    .consumeWindowInsets(contentPadding),
            )
        }
        // Profile's only outward action is back.
        composable(MeldeliaDestination.Profile.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            ProfileRoute(
                appContainer = appContainer,
                onBack = navigateUp,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // From this list, an entry can be opened in detail view or sent straight to the editor.
        composable(MeldeliaDestination.MyEntries.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            val openEntryDetail = remember(navigationActions) {
                navigationActions::navigateToEntryDetail
            }
            val openEditEntry = remember(navigationActions) {
                navigationActions::navigateToEditEntry
            }
            MyEntriesRoute(
                appContainer = appContainer,
                onBack = navigateUp,
                onEntrySelected = openEntryDetail,
                onEdit = openEditEntry,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // HelpScreen receives neither appContainer nor any forward links, only back.
        composable(MeldeliaDestination.Help.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            HelpScreen(
                onBack = navigateUp,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // Selecting a pattern passes its value to navigateToInsightDetail, which leads to the
        // InsightDetail route with its required patternId.
        composable(MeldeliaDestination.Patterns.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            val openInsightDetail = remember(navigationActions) {
                navigationActions::navigateToInsightDetail
            }
            val openEverydayExposure = remember(navigationActions) {
                navigationActions::navigateToEverydayExposure
            }
            PatternsRoute(
                appContainer = appContainer,
                onBack = navigateUp,
                onPatternSelected = openInsightDetail,
                onEverydayExposure = openEverydayExposure,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // The dream patterns screen can be opened with or without a dream id.
        composable(
            route = MeldeliaDestination.DreamPatterns.route,
            arguments = listOf(
                navArgument("dreamEntryId") {
                    type = NavType.StringType
                    nullable = true
                    // Declaring the argument nullable with a null default lets the route match
                    // when it is left out. The screen only receives whether the id was present,
                    // never the id's value.
                    defaultValue = null
                },
            ),
        ) { backStackEntry ->
            // The screen was opened for a specific dream when the optional argument is present.
            val openedFromDream = backStackEntry.arguments
                ?.getString("dreamEntryId") != null
            // These four callbacks let the dream patterns screen go back, open an entry, edit it,
            // or jump to the full entry list.
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            val openEntryDetail = remember(navigationActions) {
                navigationActions::navigateToEntryDetail
            }
            val openEditEntry = remember(navigationActions) {
                navigationActions::navigateToEditEntry
            }
            val openMyEntries = remember(navigationActions) {
                navigationActions::navigateToMyEntries
            }
            DreamPatternsRoute(
                appContainer = appContainer,
                onBack = navigateUp,
                onOpenEntry = openEntryDetail,
                onEditEntry = openEditEntry,
                onMyEntries = openMyEntries,
                openedFromEntry = openedFromDream,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // DreamWorld's create action uses navigateToNewDream, unlike Home and Timeline, which use
        // navigateToNewEntry.
        composable(MeldeliaDestination.DreamWorld.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            val openNewDream = remember(navigationActions) {
                navigationActions::navigateToNewDream
            }
            DreamWorldRoute(
                appContainer = appContainer,
                onBack = navigateUp,
                onNewDream = openNewDream,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // Reached from Patterns through onEverydayExposure. This screen offers only back.
        composable(MeldeliaDestination.EverydayExposure.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            EverydayExposureRoute(
                appContainer = appContainer,
                onBack = navigateUp,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // The Settings destination renders the cloud analysis settings screen. Home and More both
        // link to it.
        composable(MeldeliaDestination.Settings.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            CloudAnalysisSettingsRoute(
                appContainer = appContainer,
                onBack = navigateUp,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // The lab can open a DeepScanReport, which requires a report id.
        composable(MeldeliaDestination.AnalysisLab.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            val openDeepScanReport = remember(navigationActions) {
                navigationActions::navigateToDeepScanReport
            }
            AnalysisLabRoute(
                appContainer = appContainer,
                onBack = navigateUp,
                onReport = openDeepScanReport,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // The purchases screen links onward to analysis history, which in turn opens reports.
        composable(MeldeliaDestination.PurchasesReports.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            val openAnalysisHistory = remember(navigationActions) {
                navigationActions::navigateToAnalysisHistory
            }
            PurchasesReportsRoute(
                appContainer = appContainer,
                onBack = navigateUp,
                onHistory = openAnalysisHistory,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // AnalysisHistory, Home and AnalysisLab all reach DeepScanReport through the same
        // navigateToDeepScanReport callback.
        composable(MeldeliaDestination.AnalysisHistory.route) {
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            val openDeepScanReport = remember(navigationActions) {
                navigationActions::navigateToDeepScanReport
            }
            AnalysisHistoryRoute(
                appContainer = appContainer,
                onBack = navigateUp,
                onReport = openDeepScanReport,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // reportId has no default and is not nullable, so this route is always navigated to with
        // an id.
        composable(
            route = MeldeliaDestination.DeepScanReport.route,
            arguments = listOf(
                navArgument("reportId") {
                    // If the bundle still lacks it, the requireNotNull below throws
                    // IllegalArgumentException while composing.
                    type = NavType.StringType
                },
            ),
        ) { backStackEntry ->
            val reportId = requireNotNull(backStackEntry.arguments?.getString("reportId"))
            // A report links back into the journal through the shared entry detail callback.
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            val openEntryDetail = remember(navigationActions) {
                navigationActions::navigateToEntryDetail
            }
            DeepScanReportRoute(
                appContainer = appContainer,
                reportId = reportId,
                onBack = navigateUp,
                onEntry = openEntryDetail,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // InsightDetail and InsightEvidence both take a required patternId and pass it to their
        // screens.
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
                navigationActions::navigateBack
            }
            // Unlike the others, this lambda captures patternId, so patternId is also a remember
            // key. A changed id then builds a new lambda instead of keeping one that navigates
            // with the old id.
            val openEvidence = remember(navigationActions, patternId) {
                { navigationActions.navigateToInsightEvidence(patternId) }
            }
            InsightDetailRoute(
                appContainer = appContainer,
                patternId = patternId,
                onBack = navigateUp,
                onSupportingEntries = openEvidence,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // The evidence list for a pattern opens individual entries in the detail view.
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
                navigationActions::navigateBack
            }
            val openEntryDetail = remember(navigationActions) {
                navigationActions::navigateToEntryDetail
            }
            EvidenceRoute(
                appContainer = appContainer,
                patternId = patternId,
                onBack = navigateUp,
                onEntrySelected = openEntryDetail,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // The entryId argument is required and is read with requireNotNull when the screen is
        // composed.
        composable(
            route = MeldeliaDestination.EntryDetail.route,
            arguments = listOf(
                navArgument("entryId") {
                    type = NavType.StringType
                },
            ),
        ) { backStackEntry ->
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            val openEditEntry = remember(navigationActions) {
                navigationActions::navigateToEditEntry
            }
            val openDreamAnalysis = remember(navigationActions) {
                // From detail, a user can edit the entry or open its dream analysis via
                // navigateToDreamAnalysis.
                navigationActions::navigateToDreamAnalysis
            }
            EntryDetailRoute(
                appContainer = appContainer,
                entryId = requireNotNull(backStackEntry.arguments?.getString("entryId")),
                onBack = navigateUp,
                onEdit = openEditEntry,
                onDreamAnalysis = openDreamAnalysis,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // Editing reuses NewEntryRoute, identified by entryId instead of the dream flag, so the
        // "dream" argument keeps its default and is never read here.
        composable(
            route = MeldeliaDestination.EditEntry.route,
            arguments = listOf(
                navArgument("entryId") {
                    type = NavType.StringType
                },
            ),
        ) { backStackEntry ->
            val navigateUp = remember(navigationActions) {
                navigationActions::navigateBack
            }
            // The explicit type matches the String that NewEntryRoute passes to onSaved. That
            // value is dropped because navigateAfterEntrySaved takes no argument, the same as in
            // the NewEntry entry above.
            val navigateAfterEntrySaved: (String) -> Unit = {
                navigationActions.navigateAfterEntrySaved()
            }
            // Like the NewEntry entry, this marks contentPadding as consumed, so inset-aware
            // modifiers inside the editor do not add system bar insets a second time.
            NewEntryRoute(
                appContainer = appContainer,
                onBack = navigateUp,
                onSaved = navigateAfterEntrySaved,
                entryId = requireNotNull(backStackEntry.arguments?.getString("entryId")),
                modifier = Modifier
                    .padding(contentPadding)
                    .consumeWindowInsets(contentPadding),
            )
        }
    }
}

/**
 * Shows the four top-level tabs. Each item's key is its destination's route, so selectedKey can be
 * compared directly with the current route.
 */
@Composable
private fun MeldeliaNavigationBottomBar(
    currentDestination: MeldeliaDestination,
    navigationActions: MeldeliaNavigationActions,
) {
    // Built inside composition because stringResource and vectorResource are composable calls. The
    // list order is the tab order: Home, Timeline, Stats, More.
    val items = listOf(
        MeldeliaDestination.Home.toBottomBarItem(R.drawable.ic_home),
        MeldeliaDestination.Timeline.toBottomBarItem(R.drawable.ic_timeline),
        MeldeliaDestination.Stats.toBottomBarItem(R.drawable.ic_stats),
        MeldeliaDestination.More.toBottomBarItem(R.drawable.ic_more),
    )

    // The bar reports a tapped item by its key string. fromRoute turns it back into a destination,
    // and a null result skips the navigation call.
    MeldeliaBottomBar(
        items = items,
        selectedKey = currentDestination.route,
        navigationContentDescription = stringResource(R.string.navigation_primary_description),
        onNavigate = remember(navigationActions) {
            { route ->
                MeldeliaDestination.fromRoute(route)?.let(navigationActions::navigateToTopLevel)
            }
        },
    )
}

/**
 * Turns a destination into a bar item, using its route as the key and its labelResource as the
 * text.
 */
@Composable
private fun MeldeliaDestination.toBottomBarItem(iconResId: Int): MeldeliaBottomBarItem {
    // The label is resolved once and used twice: as the visible text, and formatted into the
    // navigation_destination_action string for the accessibility description.
    val label = stringResource(labelResource)
    return MeldeliaBottomBarItem(
        key = route,
        label = label,
        actionContentDescription = stringResource(R.string.navigation_destination_action, label),
        icon = ImageVector.vectorResource(iconResId),
    )
}
