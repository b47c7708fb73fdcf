/*
 * Builds the app's object graph by hand: each repository, analyzer, coordinator and provider is
 * created on first access and then reused for the container's lifetime. All Room-backed components
 * share one database, and the shared clock, zone and locale providers and analysis dispatcher flow
 * into whatever needs time or background work. Several cloud providers come from one lazily built
 * CloudAnalysisProviders. Two objects each serve two public interfaces through getters. Only
 * commonOccurrenceConfig and calendarChanges are built eagerly, and calendarChanges is a cold flow
 * that registers nothing until it is collected.
 */
package com.meldelia.app.di

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.room.Room

import com.meldelia.app.core.analysis.ProviderBackedSynchronicityAnalyzer
import com.meldelia.app.core.analysis.SynchronicityAnalyzer
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceAnalysisRepository
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceAnalyzer
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceConfig
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceExplanation
import com.meldelia.app.core.analysis.commonoccurrence.ComponentScore
import com.meldelia.app.core.analysis.commonoccurrence.OpportunityAnalyzer
import com.meldelia.app.core.analysis.commonoccurrence.SemanticClassifier
import com.meldelia.app.core.analysis.commonoccurrence.SemanticDependenceAnalyzer
import com.meldelia.app.core.analysis.commonoccurrence.SourceExposureAnalyzer
import com.meldelia.app.core.analysis.commonoccurrence.WordCommonnessAnalyzer
import com.meldelia.app.core.analysis.commonoccurrence.WordFrequencyLexicon
import com.meldelia.app.core.analysis.deepscan.DeepScanCandidateEngine
import com.meldelia.app.core.analysis.deepscan.DeepScanProvider
import com.meldelia.app.core.analysis.deepscan.DeepScanReportAssembler
import com.meldelia.app.core.analysis.deepscan.DeepScanRepository
import com.meldelia.app.core.analysis.dreams.DreamAiAnalysisProvider
import com.meldelia.app.core.analysis.dreams.DreamAnalysisEngine
import com.meldelia.app.core.analysis.dreams.DreamAnalysisRepository
import com.meldelia.app.core.analysis.dreams.DreamEntryRepository
import com.meldelia.app.core.analysis.dreams.DreamInterpretationRepository
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisEngine
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisPolicy
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisRepository
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisProvider
import com.meldelia.app.core.analysis.spotlight.DataSpotlightProvider
import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.BillingRepository
import com.meldelia.app.core.billing.EntitlementRepository
import com.meldelia.app.core.inkblot.InkblotSettingsRepository
import com.meldelia.app.core.profile.ProfileRepository
import com.meldelia.app.core.validation.EntryDraftFactory
import com.meldelia.app.core.validation.EntryValidator
import com.meldelia.app.data.analysis.CommonOccurrenceReanalysisCoordinator
import com.meldelia.app.data.analysis.RoomCommonOccurrenceAnalysisRepository
import com.meldelia.app.data.analysis.RoomPatternsAnalysisRepository
import com.meldelia.app.data.archive.AndroidEntryArchiveManager
import com.meldelia.app.data.archive.EntryArchiveCodec
import com.meldelia.app.data.archive.EntryArchiveManager
import com.meldelia.app.data.archive.EntryArchiveRepository
import com.meldelia.app.data.billing.BillingFlowLauncher
import com.meldelia.app.data.billing.GooglePlayBillingRepository
import com.meldelia.app.data.billing.PurchaseProcessor
import com.meldelia.app.data.billing.RoomEntitlementRepository
import com.meldelia.app.data.billing.PlayBillingClientGateway
import com.meldelia.app.data.deepscan.DeepScanCoordinator
import com.meldelia.app.data.deepscan.RoomDeepScanRepository
import com.meldelia.app.data.dreams.FirebaseDreamAnalysisProviderFactory
import com.meldelia.app.data.dreams.RoomDreamAnalysisRepository
import com.meldelia.app.data.dreams.RoomDreamEntryRepository
import com.meldelia.app.data.dreams.RoomDreamInterpretationRepository
import com.meldelia.app.data.firebase.CloudAnalysisProviders
import com.meldelia.app.data.firebase.FirebaseCloudAnalysisProviderFactory
import com.meldelia.app.data.local.MeldeliaDatabase
import com.meldelia.app.data.preferences.SharedPreferencesInkblotSettingsRepository
import com.meldelia.app.data.preferences.SharedPreferencesProfileRepository
import com.meldelia.app.data.repository.EntryRepository
import com.meldelia.app.data.repository.RoomEntryRepository
import com.meldelia.app.data.semantic.RoomSemanticAnalysisRepository
import com.meldelia.app.data.semantic.SemanticAnalysisCoordinator
import com.meldelia.app.data.spotlight.RoomDataSpotlightRepository

import java.time.Clock
import java.time.ZoneId
import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

/**
 * Zone and locale are passed as functions, not values, so components that keep the function see a
 * zone or locale change made after the container was built.
 */
class AppContainer(
    context: Context,
    val clock: Clock = Clock.systemUTC(),
    val currentZoneProvider: () -> ZoneId = { ZoneId.systemDefault() },
    val localeProvider: () -> Locale = { Locale.getDefault() },
    val analysisDispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    // Only the application context is kept, so the long-lived container never holds an activity.
    // The database, assets, preferences and broadcast registration below all use it.
    private val applicationContext: Context = context.applicationContext

    // The same validator instance is handed to RoomEntryRepository, so saved entries are checked
    // by this object.
    val validator: EntryValidator by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { EntryValidator() }

    val entryDraftFactory: EntryDraftFactory by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        EntryDraftFactory(
            clock = clock,
            zoneIdProvider = currentZoneProvider
        )
    }

    // One database instance backs every Room repository here. Room chains the migrations, so a
    // database at version 1 runs all eleven steps to reach 12. Without a path to the current
    // schema version, Room fails when it opens the database, so a schema bump needs its migration
    // added to this list.
    val database: MeldeliaDatabase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Room.databaseBuilder(
            applicationContext,
            MeldeliaDatabase::class.java,
            DATABASE_NAME
        ).addMigrations(
            MeldeliaDatabase.MIGRATION_1_2,
            MeldeliaDatabase.MIGRATION_2_3,
            MeldeliaDatabase.MIGRATION_3_4,
            MeldeliaDatabase.MIGRATION_4_5,
            MeldeliaDatabase.MIGRATION_5_6,
            MeldeliaDatabase.MIGRATION_6_7,
            MeldeliaDatabase.MIGRATION_7_8,
            MeldeliaDatabase.MIGRATION_8_9,
            MeldeliaDatabase.MIGRATION_9_10,
            MeldeliaDatabase.MIGRATION_10_11,
            MeldeliaDatabase.MIGRATION_11_12
        ).build()
    }

    // One instance backs both entryRepository and entryArchiveRepository, so archive imports and
    // normal edits go through the same object.
    private val roomEntryRepository: RoomEntryRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RoomEntryRepository(
            database = database,
            validator = validator,
            clock = clock
        )
    }

    // The getter returns the same lazy instance on each read; it never builds a new repository.
    val entryRepository: EntryRepository
        get() = roomEntryRepository

    // A plain lazy block already uses SYNCHRONIZED mode, so these initializers behave like the
    // explicit ones.
    val dreamEntryRepository: DreamEntryRepository by lazy {
        RoomDreamEntryRepository(entryRepository)
    }

    val dreamAnalysisEngine: DreamAnalysisEngine by lazy { DreamAnalysisEngine(analysisDispatcher) }

    // Dream entries reach this repository through dreamEntryRepository, which wraps
    // entryRepository, so reading this property also builds both of those and the database.
    val dreamAnalysisRepository: DreamAnalysisRepository by lazy {
        RoomDreamAnalysisRepository(
            database = database,
            entries = dreamEntryRepository,
            engine = dreamAnalysisEngine
        )
    }

    // Unlike the analysis repository, interpretations read entries from entryRepository directly
    // rather than through the dream wrapper.
    val dreamInterpretationRepository: DreamInterpretationRepository by lazy {
        RoomDreamInterpretationRepository(
            database = database,
            entries = entryRepository,
            clock = clock,
            analysisDispatcher = analysisDispatcher
        )
    }

    // Built by its own factory, separate from cloudAnalysisProviders.
    val dreamAiAnalysisProvider: DreamAiAnalysisProvider by lazy {
        FirebaseDreamAnalysisProviderFactory.create(applicationContext)
    }

    // This single object supplies the semantic, spotlight, classifier and deep scan providers, so
    // the first access to any of them creates all of them.
    private val cloudAnalysisProviders: CloudAnalysisProviders by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        FirebaseCloudAnalysisProviderFactory.create(applicationContext)
    }

    val entryArchiveRepository: EntryArchiveRepository
        get() = roomEntryRepository

    // The codec is created here and owned by this manager alone.
    val entryArchiveManager: EntryArchiveManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AndroidEntryArchiveManager(
            contentResolver = applicationContext.contentResolver,
            repository = entryArchiveRepository,
            codec = EntryArchiveCodec(),
            clock = clock,
            currentZoneProvider = currentZoneProvider
        )
    }

    // One billing repository, built over a Play Billing gateway and the supported product catalog,
    // serves both billingRepository and billingFlowLauncher.
    private val localBillingRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        GooglePlayBillingRepository(PlayBillingClientGateway(applicationContext), AnalysisProductCatalog.supported)
    }

    val billingRepository: BillingRepository
        get() = localBillingRepository

    val billingFlowLauncher: BillingFlowLauncher
        get() = localBillingRepository

    val entitlementRepository: EntitlementRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RoomEntitlementRepository(database, clock)
    }

    val deepScanRepository: DeepScanRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RoomDeepScanRepository(database, clock)
    }

    // Reading this builds the billing and entitlement repositories, since both are passed in.
    val purchaseProcessor: PurchaseProcessor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        PurchaseProcessor(
            billingRepository = billingRepository,
            entitlementRepository = entitlementRepository,
            dispatcher = analysisDispatcher
        )
    }

    val semanticAnalysisProvider: SemanticAnalysisProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        cloudAnalysisProviders.semanticAnalysisProvider
    }

    // Null when the word frequency asset cannot be loaded.
    private val wordCommonnessAnalyzer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Any failure here, whether opening the asset or parsing it, gives null instead of an
        // exception. Callers treat null as "no word commonness": semantic weights become null and
        // the common occurrence score becomes ComponentScore.Unavailable.
        runCatching {
            // The path is relative to the app's assets folder.
            applicationContext.assets.open(COMMON_OCCURRENCE_FREQUENCY_ASSET)
                .let { input -> WordFrequencyLexicon.fromAsset(input) }
                .let(::WordCommonnessAnalyzer)
        }.getOrNull()
    }

    // wordCommonness yields null when the frequency asset could not be loaded.
    val semanticAnalysisRepository: RoomSemanticAnalysisRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The lambda reads wordCommonnessAnalyzer only when it is called, so the asset is loaded
        // on the first analysis, not when this repository is built.
        RoomSemanticAnalysisRepository(
            entryRepository = entryRepository,
            dao = database.semanticAnalysisDao(),
            provider = semanticAnalysisProvider,
            wordCommonness = { text -> wordCommonnessAnalyzer?.analyze(text)?.value },
            clock = clock,
            analysisDispatcher = analysisDispatcher
        )
    }

    // Failures are only logged under SEMANTIC_ANALYSIS_TAG; the callback does not rethrow them.
    val semanticAnalysisCoordinator: SemanticAnalysisCoordinator by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SemanticAnalysisCoordinator(
            repository = semanticAnalysisRepository,
            entrySnapshots = entryRepository.observeAllForAnalysis(),
            dispatcher = analysisDispatcher,
            onFailure = { cause ->
                Log.e(SEMANTIC_ANALYSIS_TAG, "Semantic analysis work failed", cause)
            }
        )
    }

    val dataSpotlightProvider: DataSpotlightProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        cloudAnalysisProviders.dataSpotlightProvider
    }

    // Spotlight results draw on the semantic analysis repository, so reading this also builds that
    // repository and its provider.
    val dataSpotlightRepository: RoomDataSpotlightRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RoomDataSpotlightRepository(
            entryRepository = entryRepository,
            semanticAnalysisRepository = semanticAnalysisRepository,
            dao = database.dataSpotlightDao(),
            provider = dataSpotlightProvider,
            clock = clock,
            dispatcher = analysisDispatcher
        )
    }

    // Built eagerly; the same config object goes to every common-occurrence analyzer and the
    // repository, so their thresholds and the explanation length agree.
    val commonOccurrenceConfig: CommonOccurrenceConfig = CommonOccurrenceConfig.Production

    // Shared between the analyzer and the repository below, so both score exposure with the same
    // object.
    private val commonOccurrenceSourceExposureAnalyzer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SourceExposureAnalyzer(commonOccurrenceConfig)
    }

    private val semanticClassifier: SemanticClassifier by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        cloudAnalysisProviders.semanticClassifier
    }

    // If the frequency asset failed to load, word commonness becomes a function returning
    // ComponentScore.Unavailable for any text. The opportunity and semantic analyzers are created
    // inline and are not shared with anything else.
    val commonOccurrenceAnalyzer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CommonOccurrenceAnalyzer(
            config = commonOccurrenceConfig,
            wordCommonnessAnalysis = wordCommonnessAnalyzer?.let { analyzer -> analyzer::analyze }
                ?: { _: String -> ComponentScore.Unavailable },
            opportunityAnalysis = OpportunityAnalyzer(commonOccurrenceConfig)::analyze,
            semanticAnalysis = SemanticDependenceAnalyzer(commonOccurrenceConfig)::analyze,
            sourceExposureAnalysis = commonOccurrenceSourceExposureAnalyzer::analyze,
            explanation = CommonOccurrenceExplanation(
                maximumLength = commonOccurrenceConfig.maximumExplanationLength
            ),
            semanticClassifier = semanticClassifier,
            clock = clock
        )
    }

    // The analyzer is passed as a function, so building this repository does not build the
    // analyzer; the analyzer is first created when the repository invokes the function.
    val commonOccurrenceAnalysisRepository: CommonOccurrenceAnalysisRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RoomCommonOccurrenceAnalysisRepository(
            entryRepository = entryRepository,
            dao = database.commonOccurrenceAnalysisDao(),
            analyzerProvider = { commonOccurrenceAnalyzer },
            config = commonOccurrenceConfig,
            sourceExposureAnalyzer = commonOccurrenceSourceExposureAnalyzer,
            semanticClassifier = semanticClassifier
        )
    }

    val commonOccurrenceReanalysisCoordinator: CommonOccurrenceReanalysisCoordinator by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The cast succeeds because the initializer above builds a
        // RoomCommonOccurrenceAnalysisRepository. If that initializer returned another
        // implementation, the cast would throw a ClassCastException here.
        val roomRepository = commonOccurrenceAnalysisRepository as RoomCommonOccurrenceAnalysisRepository
        CommonOccurrenceReanalysisCoordinator(
            repository = roomRepository,
            invalidations = roomRepository.invalidations,
            dispatcher = analysisDispatcher
        )
    }

    // One private preferences file holds both profile and inkblot settings, so the two
    // repositories must use keys that do not collide.
    private val appPreferences: SharedPreferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        applicationContext.getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    val profileRepository: ProfileRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SharedPreferencesProfileRepository(appPreferences)
    }

    val inkblotSettingsRepository: InkblotSettingsRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SharedPreferencesInkblotSettingsRepository(appPreferences)
    }

    // Receives the zone and locale functions rather than their current values.
    val analyzer: SynchronicityAnalyzer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ProviderBackedSynchronicityAnalyzer(
            clock = clock,
            currentZoneProvider = currentZoneProvider,
            localeProvider = localeProvider,
            dispatcher = analysisDispatcher
        )
    }

    val patternsAnalysisPolicy by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        PatternsAnalysisPolicy.Production
    }

    val patternsAnalysisEngine by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        PatternsAnalysisEngine(
            clock = clock,
            analysisZoneProvider = currentZoneProvider,
            policy = patternsAnalysisPolicy,
            dispatcher = analysisDispatcher
        )
    }

    // calendarChanges is a plain property set during construction, and this initializer only runs
    // afterwards, so it is never null here. Reading this property also builds the common
    // occurrence repository for its candidate weights.
    val patternsAnalysisRepository: PatternsAnalysisRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RoomPatternsAnalysisRepository(
            entryRepository = entryRepository,
            checkpointDao = database.analysisCheckpointDao(),
            policy = patternsAnalysisPolicy,
            clock = clock,
            analysisZoneProvider = currentZoneProvider,
            analysisRefreshes = calendarChanges,
            candidateWeights = commonOccurrenceAnalysisRepository.observeCandidateWeights(),
            analysisDispatcher = analysisDispatcher,
            analyzeSnapshot = patternsAnalysisEngine::analyze
        )
    }

    val deepScanProvider: DeepScanProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        cloudAnalysisProviders.deepScanProvider
    }

    // Reading this builds the entry, semantic, patterns and report repositories along with the
    // deep scan provider; the candidate engine and assembler are owned by this coordinator alone.
    val deepScanCoordinator: DeepScanCoordinator by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DeepScanCoordinator(
            entryRepository = entryRepository,
            semanticAnalysisRepository = semanticAnalysisRepository,
            patternsAnalysisRepository = patternsAnalysisRepository,
            reportRepository = deepScanRepository,
            candidateEngine = DeepScanCandidateEngine(),
            provider = deepScanProvider,
            assembler = DeepScanReportAssembler(),
            dispatcher = analysisDispatcher
        )
    }

    // Emits whenever the date, time, time zone or locale changes.
    val calendarChanges: Flow<Unit> = callbackFlow {
        // trySend does not suspend, so onReceive returns at once. Because the flow is conflated, a
        // burst of broadcasts reaches a slow collector as one latest Unit.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                trySend(Unit)
            }
        }
        // A date, time, time zone or locale change can move day boundaries or change formatting,
        // so each one triggers a refresh.
        val filters = IntentFilter().apply {
            addAction(Intent.ACTION_DATE_CHANGED)
            addAction(Intent.ACTION_LOCALE_CHANGED)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        // Each collection of this cold flow registers its own receiver. ContextCompat applies the
        // not-exported flag on every API level, and these system broadcasts still reach a receiver
        // that is not exported.
        ContextCompat.registerReceiver(
            applicationContext,
            receiver,
            filters,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Suspends until the collector cancels, then unregisters the receiver. Without awaitClose,
        // callbackFlow throws once the block returns.
        awaitClose {
            applicationContext.unregisterReceiver(receiver)
        }
    }.conflate()

    // Changing DATABASE_NAME or APP_PREFERENCES_NAME points the app at a new, empty file, and data
    // saved under the old name is no longer read.
    private companion object {
        const val DATABASE_NAME = "meldelia.db"
        const val APP_PREFERENCES_NAME = "meldelia_profile"
        const val SEMANTIC_ANALYSIS_TAG = "SemanticAnalysis"
        const val COMMON_OCCURRENCE_FREQUENCY_ASSET =
            "common_occurrence/english_word_frequencies_100k.tsv"
    }
}
