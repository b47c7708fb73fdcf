/*
 * Lists every screen of the app as a route string paired with a string-resource label, and
 * converts between the two. Each screen is a singleton object of one sealed class, with its own
 * equality, hash and name members. The companion object holds the four top-level screens and maps
 * a route string back to its object. It also builds concrete routes for the screens whose
 * templates have a path slot. Some templates carry a brace placeholder in the path or in the
 * query, and those placeholder names must stay in step with the argument-name constants.
 */
package com.meldelia.app.navigation

import com.meldelia.app.R

/**
 * route is either a fixed path or a template with brace placeholders, and fromRoute matches
 * against this exact text. labelResource is an Android string resource id used as the screen
 * title.
 */
sealed class MeldeliaDestination(val route: String, val labelResource: Int) {

    /**
     * A fixed route with no arguments, so the route string is also the full address of the screen.
     */
    object AnalysisHistory : MeldeliaDestination("analysis-history", R.string.analysis_history_title) {

        /**
         * Since the object is a singleton, the type check only succeeds for this same instance, so
         * equality behaves like identity.
         */
        override fun equals(other: Any?): Boolean {
            return this === other || other is AnalysisHistory
        }


        /**
         * A fixed constant, so the hash is the same on every run and consistent with equals, which
         * only accepts this one instance.
         */
        override fun hashCode(): Int {
            return 813095826
        }


        /**
         * Returns the bare object name rather than the default text of class name plus hash.
         */
        override fun toString(): String {
            return "AnalysisHistory"
        }
    }

    object AnalysisLab : MeldeliaDestination("analysis-lab", R.string.analysis_lab_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is AnalysisLab
        }


        override fun hashCode(): Int {
            return 1020774283
        }


        override fun toString(): String {
            return "AnalysisLab"
        }
    }

    /**
     * The {reportId} slot is filled by deepScanReportRoute, and its name must match
     * REPORT_ID_ARGUMENT.
     */
    object DeepScanReport : MeldeliaDestination("deep-scan-report/{reportId}", R.string.deep_scan_report_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is DeepScanReport
        }


        override fun hashCode(): Int {
            return 1268563811
        }


        override fun toString(): String {
            return "DeepScanReport"
        }
    }

    /**
     * The id is passed as a query parameter rather than a path segment, so the route has the shape
     * of an optional argument. No builder for it exists in the companion.
     */
    object DreamPatterns : MeldeliaDestination("dream-patterns?dreamEntryId={dreamEntryId}", R.string.dream_patterns_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is DreamPatterns
        }


        override fun hashCode(): Int {
            return 1517885440
        }


        override fun toString(): String {
            return "DreamPatterns"
        }
    }

    object DreamWorld : MeldeliaDestination("dream-world", R.string.dream_world_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is DreamWorld
        }


        override fun hashCode(): Int {
            return 1383753621
        }


        override fun toString(): String {
            return "DreamWorld"
        }
    }

    /**
     * Uses the same {entryId} placeholder name as EntryDetail, so both read ENTRY_ID_ARGUMENT. The
     * concrete route comes from editEntryRoute.
     */
    object EditEntry : MeldeliaDestination("edit-entry/{entryId}", R.string.edit_entry_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is EditEntry
        }


        override fun hashCode(): Int {
            return 63128962
        }


        override fun toString(): String {
            return "EditEntry"
        }
    }

    object EntryDetail : MeldeliaDestination("entry-detail/{entryId}", R.string.entry_detail_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is EntryDetail
        }


        override fun hashCode(): Int {
            return -1336246819
        }


        override fun toString(): String {
            return "EntryDetail"
        }
    }

    object EverydayExposure : MeldeliaDestination("everyday-exposure", R.string.everyday_exposure_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is EverydayExposure
        }


        override fun hashCode(): Int {
            return 1282413710
        }


        override fun toString(): String {
            return "EverydayExposure"
        }
    }

    object Help : MeldeliaDestination("help", R.string.help_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is Help
        }


        override fun hashCode(): Int {
            return -555567609
        }


        override fun toString(): String {
            return "Help"
        }
    }

    /**
     * Its label comes from a navigation string rather than a screen title, as with the other three
     * top-level objects.
     */
    object Home : MeldeliaDestination("home", R.string.navigation_home) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is Home
        }


        override fun hashCode(): Int {
            return -555557979
        }


        override fun toString(): String {
            return "Home"
        }
    }

    /**
     * Shares the {patternId} argument with InsightEvidence and reuses a patterns title resource
     * for its label.
     */
    object InsightDetail : MeldeliaDestination("insight-detail/{patternId}", R.string.patterns_detail_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is InsightDetail
        }


        override fun hashCode(): Int {
            return -1997437437
        }


        override fun toString(): String {
            return "InsightDetail"
        }
    }

    object InsightEvidence : MeldeliaDestination("insight-evidence/{patternId}", R.string.patterns_evidence_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is InsightEvidence
        }


        override fun hashCode(): Int {
            return -348756087
        }


        override fun toString(): String {
            return "InsightEvidence"
        }
    }

    object More : MeldeliaDestination("more", R.string.navigation_more) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is More
        }


        override fun hashCode(): Int {
            return -555408869
        }


        override fun toString(): String {
            return "More"
        }
    }

    object MyEntries : MeldeliaDestination("my-entries", R.string.my_entries_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is MyEntries
        }


        override fun hashCode(): Int {
            return -1285948866
        }


        override fun toString(): String {
            return "MyEntries"
        }
    }

    /**
     * The optional dream value goes in the query string. fromRoute only recognises the whole
     * template, including the part after the question mark.
     */
    object NewEntry : MeldeliaDestination("new-entry?dream={dream}", R.string.navigation_new_entry) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is NewEntry
        }


        override fun hashCode(): Int {
            return 584877688
        }


        override fun toString(): String {
            return "NewEntry"
        }
    }

    object Patterns : MeldeliaDestination("patterns", R.string.patterns_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is Patterns
        }


        override fun hashCode(): Int {
            return 477731497
        }


        override fun toString(): String {
            return "Patterns"
        }
    }

    object Profile : MeldeliaDestination("profile", R.string.profile_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is Profile
        }


        override fun hashCode(): Int {
            return 774169891
        }


        override fun toString(): String {
            return "Profile"
        }
    }

    object PurchasesReports : MeldeliaDestination("purchases-reports", R.string.purchases_reports_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is PurchasesReports
        }


        override fun hashCode(): Int {
            return 911635347
        }


        override fun toString(): String {
            return "PurchasesReports"
        }
    }

    object Settings : MeldeliaDestination("settings", R.string.settings_title) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is Settings
        }


        override fun hashCode(): Int {
            return 666357737
        }


        override fun toString(): String {
            return "Settings"
        }
    }

    object Stats : MeldeliaDestination("stats", R.string.navigation_stats) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is Stats
        }


        override fun hashCode(): Int {
            return -32131431
        }


        override fun toString(): String {
            return "Stats"
        }
    }

    object Timeline : MeldeliaDestination("timeline", R.string.navigation_timeline) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is Timeline
        }


        override fun hashCode(): Int {
            return 1450043399
        }


        override fun toString(): String {
            return "Timeline"
        }
    }

    /**
     * Shared lookups and route builders. Every member reads the route field of the objects above,
     * so changing a route string updates the lookups automatically.
     */
    companion object {
        /**
         * Holds exactly these four objects, in this order. Other destinations are reached from
         * them.
         */
        val topLevel = listOf<MeldeliaDestination>(
            Home, Timeline, Stats, More
        )

        /**
         * Compares the whole string against each template in turn, with no pattern matching. For
         * example, "home" gives Home, and "entry-detail/{entryId}" gives EntryDetail, but a filled
         * route such as "entry-detail/42" matches no branch and gives null. A null or unknown
         * route also falls to the else branch and gives null.
         */
        fun fromRoute(route: String?): MeldeliaDestination? = when (route) {
            Home.route -> Home
            Timeline.route -> Timeline
            Stats.route -> Stats
            More.route -> More
            NewEntry.route -> NewEntry
            Profile.route -> Profile
            MyEntries.route -> MyEntries
            Help.route -> Help
            Patterns.route -> Patterns
            DreamWorld.route -> DreamWorld
            DreamPatterns.route -> DreamPatterns
            EverydayExposure.route -> EverydayExposure
            Settings.route -> Settings
            AnalysisLab.route -> AnalysisLab
            PurchasesReports.route -> PurchasesReports
            AnalysisHistory.route -> AnalysisHistory
            // Matches only the literal template "deep-scan-report/{reportId}", not a route
            // produced by deepScanReportRoute.
            DeepScanReport.route -> DeepScanReport
            InsightDetail.route -> InsightDetail
            InsightEvidence.route -> InsightEvidence
            EntryDetail.route -> EntryDetail
            EditEntry.route -> EditEntry
            else -> null
        }

        /**
         * Inserts the id as given into the slot of EntryDetail.route. For example, "42" gives
         * "entry-detail/42".
         */
        fun entryDetailRoute(entryId: String): String = "entry-detail/$entryId"

        /**
         * Same shape as entryDetailRoute but for EditEntry. For example, "7" gives "edit-entry/7".
         */
        fun editEntryRoute(entryId: String): String = "edit-entry/$entryId"

        /**
         * Fills the {patternId} slot of InsightDetail.route with the given id.
         */
        fun insightDetailRoute(patternId: String): String = "insight-detail/$patternId"

        /**
         * Fills the same {patternId} slot for InsightEvidence, so one pattern id can open either
         * screen.
         */
        fun insightEvidenceRoute(patternId: String): String = "insight-evidence/$patternId"

        /**
         * Fills the {reportId} slot of DeepScanReport.route. For example, "r1" gives
         * "deep-scan-report/r1".
         */
        fun deepScanReportRoute(reportId: String): String = "deep-scan-report/$reportId"
    }
}
