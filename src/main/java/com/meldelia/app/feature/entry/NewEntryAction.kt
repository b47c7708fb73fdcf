/*
 * Defines a closed set of action values. Most variants carry one new field value, such as a date,
 * time, text, enum choice or integer. The data objects carry no payload and stand for commands
 * such as adding, saving, retrying, confirming or cancelling. Because the type is sealed, a
 * handler can match on every variant.
 */
package com.meldelia.app.feature.entry

import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGapCategory
import java.time.LocalDate
import java.time.LocalTime

/**
 * Being sealed, the set of implementations is fixed at compile time within this module. A when
 * over it can therefore be exhaustive without an else branch.
 */
sealed interface NewEntryAction {
    data class EventDateChanged(
        val value: LocalDate,
    ) : NewEntryAction

    data class EventTimeChanged(
        val value: LocalTime,
    ) : NewEntryAction

    data class TimeGapSelected(
        val category: TimeGapCategory,
    ) : NewEntryAction

    data class LocationChanged(
        val value: String,
    ) : NewEntryAction

    data class TypeChanged(
        val type: SynchronicityType,
    ) : NewEntryAction

    data class CustomSourceChanged(
        val value: String,
    ) : NewEntryAction

    data class SourceChanged(
        val source: SynchronicitySource,
    ) : NewEntryAction

    data class PersonInputChanged(
        val value: String,
    ) : NewEntryAction

    /**
     * Carries no value. As a data object it has a single instance that prints its own name, so
     * repeated dispatches cannot be told apart.
     */
    data object AddPerson : NewEntryAction

    /**
     * Picks the person to drop by normalizedKey rather than by list position.
     */
    data class RemovePerson(
        val normalizedKey: String,
    ) : NewEntryAction

    data class TriggerChanged(
        val value: String,
    ) : NewEntryAction

    data class TriggerCustomTypeChanged(
        val value: String,
    ) : NewEntryAction

    data class MatchingCustomTypeChanged(
        val value: String,
    ) : NewEntryAction

    data class MatchingTypeChanged(
        val type: SynchronicityType,
    ) : NewEntryAction

    data class MatchingChanged(
        val value: String,
    ) : NewEntryAction

    data class TagInputChanged(
        val value: String,
    ) : NewEntryAction

    data object AddTag : NewEntryAction

    data class RemoveTag(
        val normalizedKey: String,
    ) : NewEntryAction

    data class SignificanceChanged(
        val value: Int,
    ) : NewEntryAction

    data class NotesChanged(
        val value: String,
    ) : NewEntryAction

    data object Save : NewEntryAction

    data object RetrySave : NewEntryAction

    data object RetryLoad : NewEntryAction

    /**
     * The value stays the raw String as entered, so any number parsing or rejection happens
     * wherever this action is handled.
     */
    data class CustomDurationChanged(
        val value: String,
    ) : NewEntryAction

    data class CustomDurationUnitChanged(
        val unit: CustomDurationUnit,
    ) : NewEntryAction

    data object ConfirmCustomDuration : NewEntryAction

    data object CancelCustomDuration : NewEntryAction
}
