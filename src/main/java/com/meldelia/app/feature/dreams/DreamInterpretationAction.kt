/*
 * Defines the closed set of actions for the dream interpretation feature as one sealed interface,
 * so a `when` over it can be exhaustive without an else branch. Data classes carry payloads such
 * as ids, indices, text and flags, while data objects are signals with no data.
 */
package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamInterpretationFit

sealed interface DreamInterpretationAction {
    /**
     * One action covers both approving and rejecting, chosen by the `approved` flag rather than by
     * separate types.
     */
    data class ApproveDream(val ref: String, val approved: Boolean) : DreamInterpretationAction
    data object RetryAssociations : DreamInterpretationAction
    data object RetryLoad : DreamInterpretationAction
    data class AssociationText(val value: String) : DreamInterpretationAction
    data class AssociationSubject(val value: String) : DreamInterpretationAction
    data object SaveAssociation : DreamInterpretationAction
    data class EditAssociation(val id: String) : DreamInterpretationAction
    data object CancelAssociationEdit : DreamInterpretationAction
    data class DeleteAssociation(val id: String) : DreamInterpretationAction
    data class IncludeAssociation(val id: String, val include: Boolean) : DreamInterpretationAction
    data class Answer(val value: String) : DreamInterpretationAction
    /**
     * Correction and Fit address an entry by integer position instead of by id.
     */
    data class Correction(val index: Int, val value: String) : DreamInterpretationAction
    /**
     * The fit is nullable, so this action can also carry no fit value for that index.
     */
    data class Fit(val index: Int, val fit: DreamInterpretationFit?) : DreamInterpretationAction
    data class Takeaway(val value: String) : DreamInterpretationAction
    data object Refine : DreamInterpretationAction
    data object SaveTakeaway : DreamInterpretationAction
    data object SaveAnalysis : DreamInterpretationAction
    data class SelectRevision(val id: String) : DreamInterpretationAction
}
