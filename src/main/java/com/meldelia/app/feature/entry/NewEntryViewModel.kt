/*
 * Drives the create and edit entry screen. Every user action enters through onAction and rewrites
 * the single MutableStateFlow of NewEntryUiState, while one-off focus and saved notices go out
 * through a buffered channel. In edit mode the stored entry is loaded first and all actions are
 * ignored until that finishes; saving likewise locks input until the repository call returns. Tags
 * and people are typed as free text that is split on commas, trimmed, deduplicated by normalized
 * identity and capped by NamedList limits before it joins the values. The top-level helpers parse
 * custom time gaps from locale-dependent decimal text into milliseconds and turn a stored duration
 * back into editable text.
 */
package com.meldelia.app.feature.entry

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.UpdateEntryCommand
import com.meldelia.app.core.model.dreamTitleFromNarrative
import com.meldelia.app.core.validation.EntryDraftFactory
import com.meldelia.app.core.validation.EntryField
import com.meldelia.app.core.validation.EntryValidationException
import com.meldelia.app.core.validation.EntryValidationPolicy
import com.meldelia.app.core.validation.EntryValidator
import com.meldelia.app.core.validation.ValidationCode
import com.meldelia.app.core.validation.normalizeIdentity
import com.meldelia.app.core.validation.unicodeCodePointCount
import com.meldelia.app.data.repository.EntryRepository
import com.meldelia.app.data.repository.StorageException
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormatSymbols
import java.time.Duration
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * entryId selects edit mode. Only for a new entry does createDream seed the draft with a "dream"
 * tag. onEntrySaved receives the stored id before the Saved effect is sent.
 */
internal class NewEntryViewModel(
    private val repository: EntryRepository,
    private val validator: EntryValidator,
    draftFactory: EntryDraftFactory,
    private val localeProvider: () -> Locale,
    private val entryId: String? = null,
    private val onEntrySaved: (String) -> Unit = {},
    createDream: Boolean = false,
) : ViewModel() {
    // Edit mode starts with isLoading set, which makes onAction drop input until loadEntry either
    // fills the values or reports an error.
    private val _uiState = MutableStateFlow(
        NewEntryUiState(
            values = draftFactory.create().let { values ->
                if (createDream && entryId == null) values.copy(tags = listOf("dream")) else values
            },
            isLoading = entryId != null,
            isEditing = entryId != null,
        ),
    )

    val uiState: StateFlow<NewEntryUiState> = _uiState.asStateFlow()

    // Effects sent while no one collects are kept in the buffer until collected, and receiveAsFlow
    // hands each effect to only one collector.
    private val effectChannel = Channel<NewEntryEffect>(Channel.BUFFERED)
    val effects: Flow<NewEntryEffect> = effectChannel.receiveAsFlow()

    // The last non-custom gap, which cancelCustomDuration restores. It starts at SameMoment, and
    // loadEntry resets it from a stored entry.
    private var previousPresetGap = TimeGapCategory.SameMoment

    // Both custom-list observers start before any load, so they run for the whole scope in either
    // mode.
    init {
        observeCustomEventTypes()
        observeCustomSources()
        if (entryId != null) loadEntry(entryId)
    }

    // Every action, edits included, is dropped while a save or load is in flight, so values cannot
    // change under a repository call. RetryLoad therefore only gets through after a failed load
    // has cleared isLoading.
    fun onAction(action: NewEntryAction) {
        if (_uiState.value.isSaving || _uiState.value.isLoading) return
        // Each branch clears the validation issues of the fields it touches, so an error
        // disappears as soon as the user edits that field. Picking a built-in type or source drops
        // its custom text, and typing custom text forces the selection to Other.
        when (action) {
            is NewEntryAction.TriggerChanged -> edit(EntryField.Trigger) { it.copy(triggerEvent = action.value) }
            is NewEntryAction.MatchingChanged -> edit(EntryField.Matching) { it.copy(matchingEvent = action.value) }
            is NewEntryAction.TimeGapSelected -> selectTimeGap(action.category)
            is NewEntryAction.CustomDurationChanged ->
                editCustomDuration { it.copy(customDurationInput = action.value, customDurationError = null) }

            is NewEntryAction.CustomDurationUnitChanged ->
                editCustomDuration { it.copy(customDurationUnit = action.unit, customDurationError = null) }

            NewEntryAction.ConfirmCustomDuration -> confirmCustomDuration()
            NewEntryAction.CancelCustomDuration -> cancelCustomDuration()
            is NewEntryAction.TypeChanged ->
                edit(EntryField.TriggerType) { it.copy(type = action.type, triggerCustomType = null) }

            is NewEntryAction.MatchingTypeChanged ->
                edit(EntryField.MatchingType) { it.copy(matchingType = action.type, matchingCustomType = null) }

            is NewEntryAction.TriggerCustomTypeChanged ->
                edit(EntryField.TriggerType) {
                    it.copy(type = SynchronicityType.Other, triggerCustomType = action.value)
                }

            is NewEntryAction.MatchingCustomTypeChanged ->
                edit(EntryField.MatchingType) {
                    it.copy(matchingType = SynchronicityType.Other, matchingCustomType = action.value)
                }

            is NewEntryAction.SourceChanged ->
                edit(EntryField.Source) { it.copy(source = action.source, customSource = null) }

            is NewEntryAction.CustomSourceChanged ->
                edit(EntryField.Source) { it.copy(source = SynchronicitySource.Other, customSource = action.value) }
            is NewEntryAction.TagInputChanged -> updateDelimitedInput(action.value, NamedList.Tags)
            NewEntryAction.AddTag -> addCurrentNamedValue(NamedList.Tags)
            is NewEntryAction.RemoveTag -> removeNamedValue(action.normalizedKey, NamedList.Tags)
            is NewEntryAction.PersonInputChanged -> updateDelimitedInput(action.value, NamedList.People)
            NewEntryAction.AddPerson -> addCurrentNamedValue(NamedList.People)
            is NewEntryAction.RemovePerson -> removeNamedValue(action.normalizedKey, NamedList.People)
            is NewEntryAction.SignificanceChanged ->
                edit(EntryField.Significance) { it.copy(significance = action.value) }

            is NewEntryAction.NotesChanged -> edit(EntryField.Notes) { it.copy(notes = action.value) }
            is NewEntryAction.EventDateChanged ->
                editMetadata(EntryField.EventTime, EntryField.EventZone) { it.copy(eventDate = action.value) }

            is NewEntryAction.EventTimeChanged ->
                editMetadata(EntryField.EventTime, EntryField.EventZone) { it.copy(eventTime = action.value) }

            is NewEntryAction.LocationChanged ->
                editMetadata(EntryField.Location) { it.copy(location = action.value) }

            // Save and RetrySave take the same path; save re-reads the current state each time.
            NewEntryAction.Save,
            NewEntryAction.RetrySave,
            -> save()
            // Ignored for a new entry, since there is no id to reload.
            NewEntryAction.RetryLoad -> entryId?.let { id ->
                _uiState.value = _uiState.value.copy(isLoading = true, loadError = null)
                loadEntry(id)
            }
        }
    }

    // When switching to Custom, the gap being left is remembered unless it is already Custom, so
    // cancel can return to it. The new gap carries no duration until confirmCustomDuration
    // supplies one.
    private fun selectTimeGap(category: TimeGapCategory) {
        if (category != TimeGapCategory.Custom) {
            previousPresetGap = category
        } else {
            val currentCategory = _uiState.value.values.timeGap.category
            if (currentCategory != TimeGapCategory.Custom) previousPresetGap = currentCategory
        }
        edit(EntryField.TimeGap) { it.copy(timeGap = TimeGap(category)) }
        updateState { it.copy(customDurationError = null) }
    }

    // A rejected input leaves the time gap unchanged and asks customDurationErrorFor which error
    // to show. A valid input becomes the Custom gap's duration.
    private fun confirmCustomDuration() {
        val state = _uiState.value
        val durationMillis = parseCustomDurationMillis(
            input = state.customDurationInput,
            unit = state.customDurationUnit,
            locale = localeProvider(),
        )
        if (durationMillis == null) {
            updateState {
                it.copy(
                    customDurationError = customDurationErrorFor(
                        input = it.customDurationInput,
                        unit = it.customDurationUnit,
                        locale = localeProvider(),
                    ),
                )
            }
            return
        }
        edit(EntryField.TimeGap) {
            it.copy(timeGap = TimeGap(TimeGapCategory.Custom, Duration.ofMillis(durationMillis)))
        }
        updateState { it.copy(customDurationError = null) }
    }

    // Changing the text or unit discards any duration already confirmed: a Custom gap is reset to
    // Custom with no duration, while a preset gap is kept as it is.
    private fun editCustomDuration(transform: (NewEntryUiState) -> NewEntryUiState) {
        updateState { state ->
            val next = transform(state)
            next.copy(
                values = next.values.copy(
                    timeGap = next.values.timeGap.takeIf {
                        it.category != TimeGapCategory.Custom
                    } ?: TimeGap(TimeGapCategory.Custom),
                ),
                validationIssues = next.validationIssues - EntryField.TimeGap,
                saveError = null,
            )
        }
    }

    // Restores the remembered preset and empties the duration text, so reopening the editor starts
    // blank.
    private fun cancelCustomDuration() {
        edit(EntryField.TimeGap) { it.copy(timeGap = TimeGap(previousPresetGap)) }
        updateState { it.copy(customDurationInput = "", customDurationError = null) }
    }

    // A comma ends a value: text before the last comma is committed and text after it stays in the
    // box. For example, "a, b,c" commits "a" and "b" and leaves "c", while "a,b," commits both and
    // leaves nothing. If any committed piece is rejected, nothing is committed and the whole text
    // stays with the error so the user can correct it.
    private fun updateDelimitedInput(input: String, list: NamedList) {
        if (!input.contains(',')) {
            updateListState(list = list, input = input, error = null)
            return
        }
        val parts = input.split(',')
        val completeValues = if (input.endsWith(',')) parts else parts.dropLast(1)
        val remainder = if (input.endsWith(',')) "" else parts.last()
        val resolution = resolveNamedValues(completeValues, list, currentNamedValues(list))
        if (resolution.error != null) {
            updateListState(list = list, input = input, error = resolution.error)
            return
        }
        edit(list.field) {
            when (list) {
                NamedList.Tags -> it.copy(tags = resolution.values)
                NamedList.People -> it.copy(people = resolution.values)
            }
        }
        updateListState(list = list, input = remainder, error = null)
    }

    private fun addCurrentNamedValue(list: NamedList) {
        val rawValue = when (list) {
            NamedList.Tags -> _uiState.value.tagInput
            NamedList.People -> _uiState.value.personInput
        }
        addNamedValue(rawValue = rawValue, list = list)
    }

    // Unlike the comma path, the values are written even when the text is rejected, in which case
    // they are unchanged. The box is cleared unless the text was rejected, so a blank or duplicate
    // value just disappears with an empty box.
    private fun addNamedValue(rawValue: String, list: NamedList) {
        val resolution = resolveNamedValues(
            rawValues = listOf(rawValue),
            list = list,
            initialValues = currentNamedValues(list),
        )
        edit(list.field) {
            when (list) {
                NamedList.Tags -> it.copy(tags = resolution.values)
                NamedList.People -> it.copy(people = resolution.values)
            }
        }
        updateListState(list = list, input = resolution.rejectedInput.orEmpty(), error = resolution.error)
    }

    // Adds each raw value to initialValues in order. Blank text is skipped, a value equal to an
    // existing one after normalizeIdentity is skipped silently, and length is checked before
    // count. Only the first rejection and its untrimmed text are reported, but later values are
    // still tried. With 9 tags, the inputs "x" and "y" add "x" and reject "y" as TooMany.
    private fun resolveNamedValues(
        rawValues: List<String>,
        list: NamedList,
        initialValues: List<String>,
    ): NamedValuesResolution {
        var values = initialValues
        var firstError: ListInputError? = null
        var firstRejectedInput: String? = null
        rawValues.forEach { rawValue ->
            val value = rawValue.trim()
            if (value.isEmpty()) return@forEach
            val normalized = normalizeIdentity(value)
            if (values.any { normalizeIdentity(it) == normalized }) return@forEach
            val error = when {
                value.unicodeCodePointCount() > list.maximumCodePoints -> ListInputError.TooLong
                values.size >= list.maximumCount -> ListInputError.TooMany
                else -> null
            }
            if (error != null) {
                if (firstError == null) {
                    firstError = error
                    firstRejectedInput = rawValue
                }
                return@forEach
            }
            values = values + value
        }
        return NamedValuesResolution(
            values = values,
            rejectedInput = firstRejectedInput,
            error = firstError,
        )
    }

    // The dream tag cannot be removed while the state counts as a dream. Both sides go through
    // normalizeIdentity, so the key need not arrive normalized.
    private fun removeNamedValue(normalizedKey: String, list: NamedList) {
        val normalized = normalizeIdentity(normalizedKey)
        if (list == NamedList.Tags && _uiState.value.isDream && normalized == "dream") return
        val values = currentNamedValues(list).filterNot {
            normalizeIdentity(it) == normalized
        }
        edit(list.field) {
            when (list) {
                NamedList.Tags -> it.copy(tags = values)
                NamedList.People -> it.copy(people = values)
            }
        }
        // A null input keeps the box text and only clears the list error.
        updateListState(list = list, input = null, error = null)
    }

    private fun currentNamedValues(list: NamedList): List<String> = when (list) {
        NamedList.Tags -> _uiState.value.values.tags
        NamedList.People -> _uiState.value.values.people
    }

    private fun updateListState(list: NamedList, input: String?, error: ListInputError?) {
        updateState {
            when (list) {
                NamedList.Tags -> it.copy(tagInput = input ?: it.tagInput, tagError = error, saveError = null)
                NamedList.People -> it.copy(
                    personInput = input ?: it.personInput,
                    personError = error,
                    saveError = null,
                )
            }
        }
    }

    // Text left in the tag and person boxes is treated as if Add had been pressed, but it is
    // committed only when both lists accept it. On any list error the stored values and box text
    // stay as they were, so nothing is half-applied.
    private fun save() {
        val current = _uiState.value
        if (current.isSaving) return
        val pendingTags = resolveNamedValues(listOf(current.tagInput), NamedList.Tags, current.values.tags)
        val pendingPeople = resolveNamedValues(listOf(current.personInput), NamedList.People, current.values.people)

        val listErrorsExist = pendingTags.error != null || pendingPeople.error != null
        val saveValues = if (listErrorsExist) {
            current.values
        } else {
            current.values.copy(tags = pendingTags.values, people = pendingPeople.values)
        }
        // A dream with no trigger text takes a title derived from its notes, and blank notes
        // become null so validation sees them as missing.
        val draftValues = if (current.isDream) {
            saveValues.copy(
                triggerEvent = saveValues.triggerEvent.trim().ifBlank {
                    dreamTitleFromNarrative(saveValues.notes.orEmpty())
                },
                notes = saveValues.notes?.trim()?.takeIf(String::isNotEmpty),
            )
        } else {
            saveValues
        }
        val stagedState = current.copy(
            values = draftValues,
            tagInput = if (listErrorsExist) current.tagInput else "",
            personInput = if (listErrorsExist) current.personInput else "",
            tagError = pendingTags.error,
            personError = pendingPeople.error,
        )
        // For a dream with empty notes, the trigger issue is replaced by a Required issue on
        // notes, because the title was to come from them.
        val validationIssues = validator.validate(draftValues).issues.let { baseIssues ->
            if (!current.isDream || !draftValues.notes.isNullOrBlank()) {
                baseIssues
            } else {
                baseIssues - EntryField.Trigger + (EntryField.Notes to ValidationCode.Required)
            }
        }
        // Client-side issues and list errors stop here: the staged values and errors are shown,
        // and focus moves to the first problem in FIRST_INVALID_ORDER.
        if (validationIssues.isNotEmpty() || listErrorsExist) {
            _uiState.value = stagedState.copy(validationIssues = validationIssues, saveError = null)
            firstInvalidFocus(
                validationIssues.keys,
                pendingTags.error != null,
                pendingPeople.error != null,
            )?.let { field ->
                effectChannel.trySend(NewEntryEffect.FocusField(field))
            }
            return
        }

        // isSaving is set before launching, so both onAction and the isSaving guard block further
        // saves; only the failure paths below clear it.
        _uiState.value = stagedState.copy(validationIssues = emptyMap(), isSaving = true, saveError = null)
        viewModelScope.launch {
            try {
                // An existing id is updated and reused as the saved id; otherwise create supplies
                // the new id.
                val savedId = entryId?.also { id ->
                    repository.update(UpdateEntryCommand(id, draftValues))
                } ?: repository.create(CreateEntryCommand(draftValues))
                onEntrySaved(savedId)
                effectChannel.send(NewEntryEffect.Saved(savedId))
            } catch (cancelled: CancellationException) {
                // Cancellation clears the busy flag and is rethrown so the coroutine still ends as
                // cancelled.
                _uiState.value = _uiState.value.copy(isSaving = false)
                throw cancelled
            } catch (error: EntryValidationException) {
                _uiState.value = _uiState.value.copy(
                    validationIssues = error.issues,
                    isSaving = false,
                    saveError = null,
                )
                firstInvalidFocus(error.issues.keys)?.let { field ->
                    effectChannel.trySend(NewEntryEffect.FocusField(field))
                }
            } catch (_: StorageException) {
                // The values are kept and a storage error is shown so RetrySave can run the same
                // save again.
                _uiState.value = _uiState.value.copy(isSaving = false, saveError = SaveError.Storage)
            }
        }
    }

    // Applies transform to the values and drops the listed fields' issues plus any save error in
    // one state write.
    private fun edit(vararg clearedFields: EntryField, transform: (EntryValues) -> EntryValues) {
        val state = _uiState.value
        _uiState.value = state.copy(
            values = transform(state.values),
            validationIssues = state.validationIssues - clearedFields.toSet(),
            saveError = null,
        )
    }

    // Like edit, but it keeps every validation issue.
    private fun editValues(transform: (EntryValues) -> EntryValues) {
        _uiState.value = _uiState.value.copy(
            values = transform(_uiState.value.values),
            saveError = null,
        )
    }

    // Same as edit, and it also sets metadataEdited.
    private fun editMetadata(vararg clearedFields: EntryField, transform: (EntryValues) -> EntryValues) {
        val state = _uiState.value
        _uiState.value = state.copy(
            values = transform(state.values),
            validationIssues = state.validationIssues - clearedFields.toSet(),
            saveError = null,
            metadataEdited = true,
        )
    }

    // Collection lasts for the scope, and a StorageException ends it for good, keeping the last
    // list received.
    private fun observeCustomEventTypes() {
        viewModelScope.launch {
            try {
                repository.observeCustomEventTypes().collect { types -> updateState { it.copy(customEventTypes = types) } }
            } catch (_: StorageException) {
                // A storage failure leaves the custom event types unchanged.
            }
        }
    }

    private fun observeCustomSources() {
        viewModelScope.launch {
            try {
                repository.observeCustomSources().collect {
                    sources -> updateState { it.copy(customSources = sources) }
                }
            } catch (_: StorageException) {
                // A storage failure leaves the custom sources unchanged.
            }
        }
    }

    // Converts the stored timestamp into a date and time in the entry's own zone and prefills the
    // duration editor from any custom duration. previousPresetGap becomes the stored preset, or
    // SameMoment when the stored gap is Custom.
    private fun loadEntry(id: String) {
        viewModelScope.launch {
            try {
                // A missing id is reported as StorageException.NotFound.
                val entry = repository.get(id) ?: throw StorageException.NotFound()
                val zone = ZoneId.of(entry.eventZoneId)
                val zoned = entry.eventAt.atZone(zone)
                val custom = entry.timeGap.customDuration?.let { customDurationEditorValue(it, localeProvider()) }
                previousPresetGap = entry.timeGap.category.takeUnless {
                    it == TimeGapCategory.Custom
                } ?: TimeGapCategory.SameMoment
                updateState {
                    it.copy(
                        values = EntryValues(
                            eventDate = zoned.toLocalDate(),
                            eventTime = zoned.toLocalTime(),
                            eventZoneId = entry.eventZoneId,
                            triggerEvent = entry.triggerEvent,
                            matchingEvent = entry.matchingEvent,
                            timeGap = entry.timeGap,
                            type = entry.type,
                            matchingType = entry.matchingType,
                            source = entry.source,
                            tags = entry.tags,
                            significance = entry.significance,
                            notes = entry.notes,
                            location = entry.location,
                            people = entry.people,
                            triggerCustomType = entry.triggerCustomType,
                            matchingCustomType = entry.matchingCustomType,
                            customSource = entry.customSource,
                        ),
                        customDurationInput = custom?.first.orEmpty(),
                        customDurationUnit = custom?.second ?: CustomDurationUnit.Seconds,
                        isLoading = false,
                        loadError = null,
                        metadataEdited = true,
                    )
                }
            } catch (_: StorageException) {
                // The error clears isLoading so RetryLoad gets past the busy check in onAction.
                updateState { it.copy(isLoading = false, loadError = EntryLoadError.Storage) }
            }
        }
    }

    private fun updateState(transform: (NewEntryUiState) -> NewEntryUiState) {
        _uiState.value = transform(_uiState.value)
    }

    // Per-list limits used by resolveNamedValues: tags up to 32 code points, people up to 64, and
    // at most 10 of each.
    private enum class NamedList(
        val field: EntryField,
        val maximumCodePoints: Int,
        val maximumCount: Int,
    ) {
        Tags(EntryField.Tags, maximumCodePoints = 32, maximumCount = 10),
        People(EntryField.People, maximumCodePoints = 64, maximumCount = 10),
    }

    private data class NamedValuesResolution(
        val values: List<String>,
        val rejectedInput: String?,
        val error: ListInputError?,
    )
}

/**
 * Turns localized text into whole milliseconds. It returns null when the text is not a number, is
 * zero or negative, or falls outside one millisecond to MAX_CUSTOM_DURATION after scaling.
 * Rounding is half up, so with a multiplier of 1000, "0.0005" becomes 1 ms, while "0.0004" becomes
 * 0 and is rejected even though it is positive.
 */
fun parseCustomDurationMillis(
    input: String,
    unit: CustomDurationUnit,
    locale: Locale,
): Long? {
    val value = localizedBigDecimalOrNull(input, locale) ?: return null

    if (value.signum() <= 0) return null

    val milliseconds = try {
        value
            .multiply(unit.millisecondsMultiplier)
            .setScale(0, RoundingMode.HALF_UP)
    } catch (_: ArithmeticException) {
        return null
    }

    val maximum = BigDecimal.valueOf(EntryValidationPolicy.MAX_CUSTOM_DURATION.toMillis())

    return if (
        milliseconds >= BigDecimal.ONE &&
        milliseconds <= maximum
    ) {
        try {
            milliseconds.longValueExact()
        } catch (_: ArithmeticException) {
            null
        }
    } else {
        null
    }
}

/**
 * Scans the units from the last declared to the first and picks the first whose multiplier divides
 * the duration exactly, falling back to Seconds. The quotient is written as plain decimal text
 * with the locale's separator, so localizedBigDecimalOrNull can read it back.
 */
internal fun customDurationEditorValue(
    duration: Duration,
    locale: Locale,
): Pair<String, CustomDurationUnit> {
    val milliseconds = BigDecimal.valueOf(duration.toMillis())
    val unit = CustomDurationUnit.entries
        .reversed()
        .firstOrNull { candidate ->
            milliseconds.remainder(candidate.millisecondsMultiplier).signum() == 0
        }
        ?: CustomDurationUnit.Seconds
    // stripTrailingZeros alone turns 60 into 6E+1, and toPlainString turns that back into "60".
    val value = milliseconds
        .divide(unit.millisecondsMultiplier)
        .stripTrailingZeros()
        .toPlainString()
        .let { plain ->
            val separator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
            if (separator == '.') plain else plain.replace('.', separator)
        }
    return value to unit
}

/**
 * Explains a rejection from parseCustomDurationMillis by repeating its steps. Unreadable text is
 * InvalidNumber, and anything non-positive, unscalable or outside the range is OutOfRange. A value
 * that lands in range falls back to InvalidNumber.
 */
internal fun customDurationErrorFor(
    input: String,
    unit: CustomDurationUnit,
    locale: Locale,
): CustomDurationError {
    val value = localizedBigDecimalOrNull(input, locale)
        ?: return CustomDurationError.InvalidNumber
    if (value.signum() <= 0) return CustomDurationError.OutOfRange

    val milliseconds = runCatching {
        value
            .multiply(unit.millisecondsMultiplier)
            .setScale(0, RoundingMode.HALF_UP)
    }.getOrElse {
        return CustomDurationError.OutOfRange
    }
    val maximum = BigDecimal.valueOf(EntryValidationPolicy.MAX_CUSTOM_DURATION.toMillis())
    return if (
        milliseconds >= BigDecimal.ONE &&
        milliseconds <= maximum
    ) {
        CustomDurationError.InvalidNumber
    } else {
        CustomDurationError.OutOfRange
    }
}

/**
 * Accepts either the locale's decimal separator or a dot, but not both in one string. Under a
 * comma locale, "1.234,5" is refused rather than guessed at, while "1,5" and "1.5" both read as
 * 1.5.
 */
private fun localizedBigDecimalOrNull(input: String, locale: Locale): BigDecimal? {
    val text = input.trim()
    val decimalSeparator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
    if (decimalSeparator == '.') return text.toBigDecimalOrNull()

    if (text.contains(decimalSeparator) && text.contains('.')) return null

    return text
        .replace(decimalSeparator, '.')
        .toBigDecimalOrNull()
}

/**
 * Returns the focus target of the first pair in FIRST_INVALID_ORDER whose field has an issue or,
 * for tags and people, whose input box has an error. It returns null when nothing matches.
 */
internal fun firstInvalidFocus(
    fields: Set<EntryField>,
    hasTagInputError: Boolean = false,
    hasPersonInputError: Boolean = false,
): NewEntryFocusField? = FIRST_INVALID_ORDER.firstNotNullOfOrNull { (field, focus) ->
    val invalidListInput = when (focus) {
        NewEntryFocusField.Tags -> hasTagInputError
        NewEntryFocusField.People -> hasPersonInputError
        else -> false
    }
    focus.takeIf { field in fields || invalidListInput }
}

/**
 * This order decides which problem gets focus first. EventZone and EventTime share the EventTime
 * target, so a zone issue focuses the same place as a time issue.
 */
private val FIRST_INVALID_ORDER = listOf(
    EntryField.Trigger to NewEntryFocusField.Trigger,
    EntryField.TriggerType to NewEntryFocusField.TriggerType,
    EntryField.Matching to NewEntryFocusField.Matching,
    EntryField.MatchingType to NewEntryFocusField.MatchingType,
    EntryField.TimeGap to NewEntryFocusField.TimeGap,
    EntryField.Source to NewEntryFocusField.Source,
    EntryField.Tags to NewEntryFocusField.Tags,
    EntryField.Significance to NewEntryFocusField.Significance,
    EntryField.Notes to NewEntryFocusField.Notes,
    EntryField.EventZone to NewEntryFocusField.EventTime,
    EntryField.EventTime to NewEntryFocusField.EventTime,
    EntryField.Location to NewEntryFocusField.Location,
    EntryField.People to NewEntryFocusField.People,
)
