/*
 * Asks the platform spell checker about a text and turns its reply into sorted spelling
 * corrections. checkDreamSpelling runs on the main dispatcher, opens a session, sends one sentence
 * request and suspends until the listener resumes it or 8 seconds pass. parseDreamSpellingResults
 * filters and shapes that reply. Null means no usable answer (no service or session, timeout,
 * security or state error, or no results), while an empty list means blank input or nothing
 * flagged.
 */
package com.meldelia.app.feature.entry

import android.content.Context
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.view.textservice.TextServicesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun checkDreamSpelling(context: Context, text: String): List<SpellingCorrection>? =
    withContext(Dispatchers.Main.immediate) {
        if (text.isBlank()) return@withContext emptyList()
        val manager = context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE) as? TextServicesManager
            ?: return@withContext null
        var session: SpellCheckerSession? = null
        try {
            // On timeout, withTimeoutOrNull yields null and cancels the suspended wait.
            withTimeoutOrNull(8_000) {
                suspendCancellableCoroutine<List<SpellingCorrection>?> { continuation ->
                    val listener = object : SpellCheckerSession.SpellCheckerSessionListener {
                        override fun onGetSuggestions(results: Array<SuggestionsInfo>?) = Unit

                        override fun onGetSentenceSuggestions(results: Array<SentenceSuggestionsInfo>?) {
                            // Resumes only while the wait is still active, so a reply arriving
                            // after the timeout is ignored.
                            if (continuation.isActive) continuation.resume(parseDreamSpellingResults(text, results))
                        }
                    }
                    // Passing a null locale with true defers to the user's spell checker language
                    // settings. The session is stored outside the block so the finally clause can
                    // close it.
                    session = manager.newSpellCheckerSession(null, null, listener, true)
                    // No session is returned when no spell checker is available; that case ends
                    // the wait with null.
                    val activeSession = session ?: return@suspendCancellableCoroutine continuation.resume(null)
                    // Asks for at most 5 suggestions per flagged word.
                    activeSession.getSentenceSuggestions(arrayOf(TextInfo(text)), 5)
                }
            }
        } catch (e: CancellationException) {
            // CancellationException extends IllegalStateException; it must not be swallowed below.
            throw e
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalStateException) {
            null
        } finally {
            // Closes the session on success, timeout and error alike.
            session?.close()
        }
    }

internal fun parseDreamSpellingResults(
    text: String,
    results: Array<SentenceSuggestionsInfo>?,
): List<SpellingCorrection>? {
    if (results.isNullOrEmpty()) return null
    return buildList {
        results.forEach { sentence ->
            for (index in 0 until sentence.suggestionsCount) {
                val suggestion = sentence.getSuggestionsInfoAt(index) ?: continue
                val attributes = suggestion.suggestionsAttributes
                val looksLikeTypo = attributes and SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO != 0
                // Counts a word as unknown only when suggestions are recommended and it is not in
                // the dictionary.
                val isUnknownWord = attributes and SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS != 0 &&
                    attributes and SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY == 0
                if (!looksLikeTypo && !isUnknownWord) continue
                val start = sentence.getOffsetAt(index)
                val length = sentence.getLengthAt(index)
                // Drops spans outside the text: with length 10, start 8 and length 3 gives 8 > 7,
                // so the span is skipped.
                if (start < 0 || length <= 0 || start > text.length - length) continue
                val originalText = text.substring(start, start + length)
                // Drops blank suggestions and ones equal to the original word.
                val suggestions = (0 until suggestion.suggestionsCount).mapNotNull(suggestion::getSuggestionAt)
                    .filter { it.isNotBlank() && it != originalText }
                add(SpellingCorrection(start, start + length, originalText, suggestions.distinct()))
            }
        }
    }.distinctBy { it.start to it.end }.sortedBy { it.start }
}
