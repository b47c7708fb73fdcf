package com.meldelia.app.feature.entry

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.PrimaryGradientButton
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.model.DREAM_NARRATIVE_CODE_POINT_LIMIT
import com.meldelia.app.core.model.RATED_SIGNIFICANCE_RANGE
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.isRatedSignificance
import com.meldelia.app.core.model.isSpecified
import com.meldelia.app.core.ui.ChildScreenHeader
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState
import com.meldelia.app.core.ui.SignificanceRating
import com.meldelia.app.core.ui.TagChip
import com.meldelia.app.core.ui.sourceLabelResource
import com.meldelia.app.core.ui.timeGapLabelResource
import com.meldelia.app.core.ui.typeLabelResource
import com.meldelia.app.core.validation.EntryField
import com.meldelia.app.core.validation.EntryValidationPolicy
import com.meldelia.app.core.validation.ValidationCode
import com.meldelia.app.feature.entry.component.DreamSpellCheckAction
import com.meldelia.app.feature.entry.component.EntryDetailSection
import com.meldelia.app.feature.entry.component.EntryDetailSummaryRow
import com.meldelia.app.feature.entry.component.EntryDetailsDisclosure
import com.meldelia.app.feature.entry.component.TimeGapChoice
import com.meldelia.app.feature.entry.component.detailSectionForFocus
import com.meldelia.app.feature.entry.component.detailSummary
import java.time.LocalDate
import java.time.LocalTime

/**
 * The entry editor. Every edit goes out through onAction; back asks for confirmation while the
 * draft has unsaved changes.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NewEntryScreen(
    uiState: NewEntryUiState,
    onAction: (NewEntryAction) -> Unit,
    onBack: () -> Unit,
    focusRequest: NewEntryFocusRequest?,
    hasUnsavedChanges: Boolean,
    modifier: Modifier = Modifier,
) {
    var confirmDiscard by rememberSaveable { mutableStateOf(false) }
    var detailsExpanded by rememberSaveable { mutableStateOf(false) }
    var activeSection by rememberSaveable { mutableStateOf<EntryDetailSection?>(null) }
    val targets = remember {
        NewEntryFocusField.entries.associateWith { EditorFocusTarget(FocusRequester(), BringIntoViewRequester()) }
    }
    BackHandler(enabled = hasUnsavedChanges) { confirmDiscard = true }
    LaunchedEffect(focusRequest) {
        val field = focusRequest?.field ?: return@LaunchedEffect
        field.detailSectionForFocus()?.let { section ->
            detailsExpanded = true
            activeSection = section
        }
        // Waits one frame so a section opened above has composed its fields.
        withFrameNanos { }
        val target = targets.getValue(field)
        target.bringIntoViewRequester.bringIntoView()
        runCatching { target.focusRequester.requestFocus() }
    }
    Column(modifier = modifier.fillMaxSize()) {
        ChildScreenHeader(
            title = stringResource(if (uiState.isEditing) R.string.edit_entry_title else R.string.navigation_new_entry),
            onBack = { if (hasUnsavedChanges) confirmDiscard = true else onBack() },
        )
        when {
            uiState.isLoading -> LoadingState(message = stringResource(R.string.entry_detail_loading))
            uiState.loadError != null -> ErrorState(
                icon = ImageVector.vectorResource(R.drawable.ic_warning),
                title = stringResource(R.string.entries_error_title),
                body = stringResource(R.string.entries_error_body),
                actionLabel = stringResource(R.string.retry),
                onAction = { onAction(NewEntryAction.RetryLoad) },
            )
            else -> NewEntryForm(
                state = uiState,
                onAction = onAction,
                targets = targets,
                detailsExpanded = detailsExpanded,
                onDetailsExpandedChange = { detailsExpanded = it },
                activeSection = activeSection,
                onActiveSectionChange = { activeSection = it },
            )
        }
    }
    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDiscard = false
                    onBack()
                }) { Text(stringResource(R.string.new_entry_discard)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDiscard = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.new_entry_discard_title)) },
        )
    }
}

@Composable
private fun NewEntryForm(
    state: NewEntryUiState,
    onAction: (NewEntryAction) -> Unit,
    targets: Map<NewEntryFocusField, EditorFocusTarget>,
    detailsExpanded: Boolean,
    onDetailsExpandedChange: (Boolean) -> Unit,
    activeSection: EntryDetailSection?,
    onActiveSectionChange: (EntryDetailSection?) -> Unit,
) {
    val dimensions = LocalMeldeliaDimensions.current
    val values = state.values
    val issues = state.validationIssues
    val enabled = !state.isSaving
    val notAdded = stringResource(R.string.new_entry_not_added)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = dimensions.compactScreenPadding, vertical = dimensions.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
    ) {
        if (state.isDream) {
            val narrativeLabel = stringResource(R.string.dream_journal_narrative_title)
            EntryTextField(
                value = values.triggerEvent,
                onValueChange = { onAction(NewEntryAction.TriggerChanged(it)) },
                label = stringResource(R.string.new_entry_dream_title),
                error = issueText(issues[EntryField.Trigger]),
                target = targets.getValue(NewEntryFocusField.Trigger),
                enabled = enabled,
            )
            EntryTextField(
                value = values.notes.orEmpty(),
                onValueChange = { onAction(NewEntryAction.NotesChanged(it)) },
                label = narrativeLabel,
                error = issueText(issues[EntryField.Notes]),
                target = targets.getValue(NewEntryFocusField.Notes),
                enabled = enabled,
                singleLine = false,
                count = state.notesCodePointCount to DREAM_NARRATIVE_CODE_POINT_LIMIT,
            )
            DreamSpellCheckAction(
                value = values.notes.orEmpty(),
                fieldLabel = narrativeLabel,
                enabled = enabled,
                onValueChange = { onAction(NewEntryAction.NotesChanged(it)) },
            )
            EntryTextField(
                value = values.matchingEvent,
                onValueChange = { onAction(NewEntryAction.MatchingChanged(it)) },
                label = stringResource(R.string.dream_journal_reflection_title),
                error = issueText(issues[EntryField.Matching]),
                target = targets.getValue(NewEntryFocusField.Matching),
                enabled = enabled,
                singleLine = false,
            )
        } else {
            EntryTextField(
                value = values.triggerEvent,
                onValueChange = { onAction(NewEntryAction.TriggerChanged(it)) },
                label = stringResource(R.string.entry_trigger_label),
                error = issueText(issues[EntryField.Trigger]),
                target = targets.getValue(NewEntryFocusField.Trigger),
                enabled = enabled,
                count = state.triggerCodePointCount to EntryValidationPolicy.EVENT_CODE_POINT_LIMIT,
            )
            TypeChoices(
                label = stringResource(R.string.new_entry_trigger_type),
                type = values.type,
                customType = values.triggerCustomType,
                state = state,
                error = issueText(issues[EntryField.TriggerType]),
                target = targets.getValue(NewEntryFocusField.TriggerType),
                onBuiltIn = { onAction(NewEntryAction.TypeChanged(it)) },
                onCustom = { onAction(NewEntryAction.TriggerCustomTypeChanged(it)) },
            )
            EntryTextField(
                value = values.matchingEvent,
                onValueChange = { onAction(NewEntryAction.MatchingChanged(it)) },
                label = stringResource(R.string.entry_matching_label),
                error = issueText(issues[EntryField.Matching]),
                target = targets.getValue(NewEntryFocusField.Matching),
                enabled = enabled,
                count = state.matchingCodePointCount to EntryValidationPolicy.EVENT_CODE_POINT_LIMIT,
            )
            TypeChoices(
                label = stringResource(R.string.new_entry_matching_type),
                type = values.matchingType,
                customType = values.matchingCustomType,
                state = state,
                error = issueText(issues[EntryField.MatchingType]),
                target = targets.getValue(NewEntryFocusField.MatchingType),
                onBuiltIn = { onAction(NewEntryAction.MatchingTypeChanged(it)) },
                onCustom = { onAction(NewEntryAction.MatchingCustomTypeChanged(it)) },
            )
        }

        val timeGapLabel = stringResource(timeGapLabelResource(values.timeGap.category))
        val sourceLabel = values.customSource ?: stringResource(sourceLabelResource(values.source))
        val significanceSummary = if (values.significance.isRatedSignificance()) {
            stringResource(R.string.significance_summary, values.significance, RATED_SIGNIFICANCE_RANGE.last)
        } else {
            stringResource(R.string.significance_not_rated)
        }
        val rows = listOfNotNull(
            EntryDetailSummaryRow(
                EntryDetailSection.Description,
                stringResource(R.string.new_entry_notes_title),
                values.notes?.takeIf { it.isNotBlank() } ?: notAdded,
            ).takeUnless { state.isDream },
            EntryDetailSummaryRow(
                EntryDetailSection.TimeGap,
                stringResource(R.string.new_entry_time_gap),
                if (values.timeGap.category.isSpecified()) timeGapLabel else notAdded,
            ),
            EntryDetailSummaryRow(
                EntryDetailSection.Witnesses,
                stringResource(R.string.entry_detail_source),
                (listOf(sourceLabel) + values.people).joinToString(", "),
            ),
            EntryDetailSummaryRow(
                EntryDetailSection.Tags,
                stringResource(R.string.new_entry_tags),
                values.tags.joinToString(", ").ifEmpty { notAdded },
            ),
            EntryDetailSummaryRow(
                EntryDetailSection.Significance,
                stringResource(R.string.new_entry_significance),
                significanceSummary,
            ),
            EntryDetailSummaryRow(
                EntryDetailSection.WhereAndWhen,
                stringResource(R.string.new_entry_where_and_when),
                listOfNotNull(values.eventDate, values.eventTime, values.location).joinToString(" "),
            ),
        )
        EntryDetailsDisclosure(
            summary = values.detailSummary(state.metadataEdited),
            rows = rows,
            expanded = detailsExpanded,
            activeSection = activeSection,
            onExpandedChange = onDetailsExpandedChange,
            onActiveSectionChange = onActiveSectionChange,
        ) { section ->
            when (section) {
                EntryDetailSection.Description -> EntryTextField(
                    value = values.notes.orEmpty(),
                    onValueChange = { onAction(NewEntryAction.NotesChanged(it)) },
                    label = stringResource(R.string.new_entry_notes_title),
                    error = issueText(issues[EntryField.Notes]),
                    target = targets.getValue(NewEntryFocusField.Notes),
                    enabled = enabled,
                    singleLine = false,
                    count = state.notesCodePointCount to EntryValidationPolicy.NOTES_CODE_POINT_LIMIT,
                )
                EntryDetailSection.TimeGap -> TimeGapEditor(state, onAction, targets.getValue(NewEntryFocusField.TimeGap))
                EntryDetailSection.Witnesses -> WitnessEditor(state, onAction, targets)
                EntryDetailSection.Tags -> NamedListEditor(
                    label = stringResource(R.string.new_entry_tags),
                    input = state.tagInput,
                    items = values.tags,
                    error = listErrorText(state.tagError) ?: issueText(issues[EntryField.Tags]),
                    target = targets.getValue(NewEntryFocusField.Tags),
                    enabled = enabled,
                    onInputChange = { onAction(NewEntryAction.TagInputChanged(it)) },
                    onAdd = { onAction(NewEntryAction.AddTag) },
                    onRemove = { onAction(NewEntryAction.RemoveTag(it)) },
                )
                EntryDetailSection.Significance -> Column(
                    modifier = Modifier.editorFocus(targets.getValue(NewEntryFocusField.Significance)).focusable(),
                ) {
                    SignificanceRating(
                        rating = values.significance,
                        onRatingChange = { onAction(NewEntryAction.SignificanceChanged(it)) },
                        enabled = enabled,
                    )
                    issueText(issues[EntryField.Significance])?.let { ErrorText(it) }
                }
                EntryDetailSection.WhereAndWhen -> WhereAndWhenEditor(state, onAction, targets)
            }
        }

        if (state.saveError != null) {
            ErrorText(stringResource(R.string.new_entry_save_error))
            SecondaryButton(
                text = stringResource(R.string.retry),
                onClick = { onAction(NewEntryAction.RetrySave) },
                enabled = enabled,
            )
        }
        PrimaryGradientButton(
            text = stringResource(R.string.new_entry_save),
            onClick = { onAction(NewEntryAction.Save) },
            enabled = enabled,
        )
    }
}

@Composable
private fun TypeChoices(
    label: String,
    type: SynchronicityType,
    customType: String?,
    state: NewEntryUiState,
    error: String?,
    target: EditorFocusTarget,
    onBuiltIn: (SynchronicityType) -> Unit,
    onCustom: (String) -> Unit,
) {
    val options = SynchronicityType.entries.map { EventTypeOption.BuiltIn(it) } +
        state.customEventTypes.map { EventTypeOption.Custom(it) }
    ChoiceGroup(
        label = label,
        options = options,
        selected = customType?.let { EventTypeOption.Custom(it) } ?: EventTypeOption.BuiltIn(type),
        enabled = !state.isSaving,
        error = error,
        modifier = Modifier.editorFocus(target).focusable(),
        onSelect = { option ->
            when (option) {
                is EventTypeOption.BuiltIn -> onBuiltIn(option.type)
                is EventTypeOption.Custom -> onCustom(option.displayName)
            }
        },
    ) { option ->
        when (option) {
            is EventTypeOption.BuiltIn -> stringResource(typeLabelResource(option.type))
            is EventTypeOption.Custom -> option.displayName
        }
    }
    if (type == SynchronicityType.Other) {
        EntryTextField(
            value = customType.orEmpty(),
            onValueChange = onCustom,
            label = stringResource(R.string.new_entry_custom_type),
            error = null,
            target = null,
            enabled = !state.isSaving,
        )
    }
}

@Composable
private fun TimeGapEditor(state: NewEntryUiState, onAction: (NewEntryAction) -> Unit, target: EditorFocusTarget) {
    val enabled = !state.isSaving
    ChoiceGroup(
        label = stringResource(R.string.new_entry_time_gap),
        options = TimeGapCategory.entries.map { TimeGapChoice(it, stringResource(timeGapLabelResource(it))) },
        selected = TimeGapChoice(
            state.values.timeGap.category,
            stringResource(timeGapLabelResource(state.values.timeGap.category)),
        ),
        enabled = enabled,
        error = issueText(state.validationIssues[EntryField.TimeGap]),
        modifier = Modifier.editorFocus(target).focusable(),
        onSelect = { onAction(NewEntryAction.TimeGapSelected(it.category)) },
    ) { it.label }
    if (state.values.timeGap.category == TimeGapCategory.Custom) {
        EntryTextField(
            value = state.customDurationInput,
            onValueChange = { onAction(NewEntryAction.CustomDurationChanged(it)) },
            label = stringResource(R.string.new_entry_custom_duration),
            error = state.customDurationError?.let {
                stringResource(
                    when (it) {
                        CustomDurationError.InvalidNumber -> R.string.new_entry_duration_invalid
                        CustomDurationError.OutOfRange -> R.string.new_entry_duration_out_of_range
                    },
                )
            },
            target = null,
            enabled = enabled,
        )
        ChoiceGroup(
            label = null,
            options = CustomDurationUnit.entries,
            selected = state.customDurationUnit,
            enabled = enabled,
            error = null,
            onSelect = { onAction(NewEntryAction.CustomDurationUnitChanged(it)) },
        ) { unit ->
            stringResource(
                when (unit) {
                    CustomDurationUnit.Seconds -> R.string.new_entry_unit_seconds
                    CustomDurationUnit.Minutes -> R.string.new_entry_unit_minutes
                    CustomDurationUnit.Hours -> R.string.new_entry_unit_hours
                },
            )
        }
        FlowRow {
            TextButton(onClick = { onAction(NewEntryAction.ConfirmCustomDuration) }, enabled = enabled) {
                Text(stringResource(R.string.done))
            }
            TextButton(onClick = { onAction(NewEntryAction.CancelCustomDuration) }, enabled = enabled) {
                Text(stringResource(R.string.cancel))
            }
        }
    }
}

@Composable
private fun WitnessEditor(
    state: NewEntryUiState,
    onAction: (NewEntryAction) -> Unit,
    targets: Map<NewEntryFocusField, EditorFocusTarget>,
) {
    val values = state.values
    val enabled = !state.isSaving
    ChoiceGroup(
        label = stringResource(R.string.entry_detail_source),
        options = SynchronicitySource.entries.map { WitnessOption.BuiltIn(it) } +
            state.customSources.map { WitnessOption.Custom(it) },
        selected = values.customSource?.let { WitnessOption.Custom(it) } ?: WitnessOption.BuiltIn(values.source),
        enabled = enabled,
        error = issueText(state.validationIssues[EntryField.Source]),
        modifier = Modifier.editorFocus(targets.getValue(NewEntryFocusField.Source)).focusable(),
        onSelect = { option ->
            onAction(
                when (option) {
                    is WitnessOption.BuiltIn -> NewEntryAction.SourceChanged(option.source)
                    is WitnessOption.Custom -> NewEntryAction.CustomSourceChanged(option.displayName)
                },
            )
        },
    ) { option ->
        when (option) {
            is WitnessOption.BuiltIn -> stringResource(sourceLabelResource(option.source))
            is WitnessOption.Custom -> option.displayName
        }
    }
    if (values.source == SynchronicitySource.Other) {
        EntryTextField(
            value = values.customSource.orEmpty(),
            onValueChange = { onAction(NewEntryAction.CustomSourceChanged(it)) },
            label = stringResource(R.string.new_entry_custom_source),
            error = null,
            target = null,
            enabled = enabled,
            count = state.customSourceCodePointCount to EntryValidationPolicy.CUSTOM_SOURCE_CODE_POINT_LIMIT,
        )
    }
    NamedListEditor(
        label = stringResource(R.string.new_entry_people),
        input = state.personInput,
        items = values.people,
        error = listErrorText(state.personError) ?: issueText(state.validationIssues[EntryField.People]),
        target = targets.getValue(NewEntryFocusField.People),
        enabled = enabled,
        onInputChange = { onAction(NewEntryAction.PersonInputChanged(it)) },
        onAdd = { onAction(NewEntryAction.AddPerson) },
        onRemove = { onAction(NewEntryAction.RemovePerson(it)) },
    )
}

@Composable
private fun WhereAndWhenEditor(
    state: NewEntryUiState,
    onAction: (NewEntryAction) -> Unit,
    targets: Map<NewEntryFocusField, EditorFocusTarget>,
) {
    val values = state.values
    val issues = state.validationIssues
    // The typed text is kept while it does not parse; a valid date or time is sent at once.
    var dateText by remember(values.eventDate) { mutableStateOf(values.eventDate.toString()) }
    var timeText by remember(values.eventTime) { mutableStateOf(values.eventTime.toString()) }
    EntryTextField(
        value = dateText,
        onValueChange = { text ->
            dateText = text
            runCatching { LocalDate.parse(text) }.getOrNull()?.let { onAction(NewEntryAction.EventDateChanged(it)) }
        },
        label = stringResource(R.string.new_entry_date),
        error = null,
        target = targets.getValue(NewEntryFocusField.EventDate),
        enabled = !state.isSaving,
    )
    EntryTextField(
        value = timeText,
        onValueChange = { text ->
            timeText = text
            runCatching { LocalTime.parse(text) }.getOrNull()?.let { onAction(NewEntryAction.EventTimeChanged(it)) }
        },
        label = stringResource(R.string.new_entry_time),
        error = issueText(issues[EntryField.EventTime] ?: issues[EntryField.EventZone]),
        target = targets.getValue(NewEntryFocusField.EventTime),
        enabled = !state.isSaving,
    )
    EntryTextField(
        value = values.location.orEmpty(),
        onValueChange = { onAction(NewEntryAction.LocationChanged(it)) },
        label = stringResource(R.string.new_entry_location),
        error = issueText(issues[EntryField.Location]),
        target = targets.getValue(NewEntryFocusField.Location),
        enabled = !state.isSaving,
        count = state.locationCodePointCount to EntryValidationPolicy.LOCATION_CODE_POINT_LIMIT,
    )
}

@Composable
private fun NamedListEditor(
    label: String,
    input: String,
    items: List<String>,
    error: String?,
    target: EditorFocusTarget,
    enabled: Boolean,
    onInputChange: (String) -> Unit,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
) {
    EntryTextField(
        value = input,
        onValueChange = onInputChange,
        label = label,
        error = error,
        target = target,
        enabled = enabled,
        trailing = {
            TextButton(onClick = onAdd, enabled = enabled) { Text(stringResource(R.string.new_entry_add)) }
        },
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(LocalMeldeliaDimensions.current.spacing.sm)) {
        items.forEach { item -> TagChip(text = item, onRemove = { onRemove(item) }, enabled = enabled) }
    }
}

@Composable
private fun <T> ChoiceGroup(
    label: String?,
    options: List<T>,
    selected: T,
    enabled: Boolean,
    error: String?,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    optionLabel: @Composable (T) -> String,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        label?.let { Text(text = it, style = MeldeliaTextStyles.label, color = MeldeliaColors.textSecondary) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(LocalMeldeliaDimensions.current.spacing.sm)) {
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    label = { Text(optionLabel(option)) },
                    enabled = enabled,
                )
            }
        }
        error?.let { ErrorText(it) }
    }
}

@Composable
private fun EntryTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: String?,
    target: EditorFocusTarget?,
    enabled: Boolean,
    singleLine: Boolean = true,
    count: Pair<Int, Int>? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (target != null) Modifier.editorFocus(target) else Modifier),
        enabled = enabled,
        label = { Text(label) },
        singleLine = singleLine,
        isError = error != null,
        supportingText = when {
            error != null -> { { Text(error) } }
            count != null -> { { Text(stringResource(R.string.new_entry_character_count, count.first, count.second)) } }
            else -> null
        },
        trailingIcon = trailing,
    )
}

@Composable
private fun ErrorText(text: String) {
    Text(text = text, style = MeldeliaTextStyles.caption, color = MeldeliaColors.error)
}

@Composable
private fun issueText(code: ValidationCode?): String? = code?.let {
    stringResource(
        when (it) {
            ValidationCode.Required, ValidationCode.DurationRequired -> R.string.new_entry_error_required
            ValidationCode.TooLong -> R.string.new_entry_error_too_long
            ValidationCode.TooMany -> R.string.new_entry_error_too_many
            else -> R.string.new_entry_error_invalid
        },
    )
}

@Composable
private fun listErrorText(error: ListInputError?): String? = error?.let {
    stringResource(
        when (it) {
            ListInputError.TooLong -> R.string.new_entry_error_too_long
            ListInputError.TooMany -> R.string.new_entry_error_too_many
        },
    )
}

@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.editorFocus(target: EditorFocusTarget): Modifier =
    bringIntoViewRequester(target.bringIntoViewRequester).focusRequester(target.focusRequester)
