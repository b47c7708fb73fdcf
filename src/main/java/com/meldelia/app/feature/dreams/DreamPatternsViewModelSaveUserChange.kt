package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamContentChangedException
import java.util.concurrent.CancellationException

internal suspend fun DreamPatternsViewModel.saveUserChange(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: DreamContentChangedException) {
        updateInterpretation {
            it.copy(saveError = DreamSaveError.ContentChanged)
        }
    } catch (_: Exception) {
        updateInterpretation {
            it.copy(saveError = DreamSaveError.Storage)
        }
    } finally {
        // Runs on success and failure alike, so the unsaved flag clears even when saveError is
        // set.
        updateInterpretation { it.copy(hasUnsavedChanges = false) }
    }
}
