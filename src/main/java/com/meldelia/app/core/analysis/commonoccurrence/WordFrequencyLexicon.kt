/*
 * Loads a table of word scores from a UTF-8, tab-separated resource, either plain or
 * gzip-compressed, and answers lookups for single tokens. Each row holds one lowercase word and a
 * weight in (0, 1]. The weight is mapped onto a 0..1 logarithmic scale before it is stored.
 * Instances come only from the companion factories, and both of them end in parse. So every
 * lexicon holds a non-empty, read-only map with no repeated words.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.Collections
import java.util.LinkedHashMap
import java.util.zip.GZIPInputStream
import kotlin.math.log10

internal class WordFrequencyLexicon private constructor(
    private val scores: Map<String, Double>,
) {
    val size: Int
        get() = scores.size

    /**
     * Returns null for words that are not in the table; no normalization happens here, so callers
     * must pass tokens in the same lowercase form that parse enforces.
     */
    fun score(normalizedToken: String): Double? = scores[normalizedToken]

    companion object {
        /**
         * Assumes the stream is gzip-compressed; use fromAsset when the format is not known.
         */
        fun fromGzip(input: InputStream): WordFrequencyLexicon = parse(GZIPInputStream(input))

        fun fromAsset(input: InputStream): WordFrequencyLexicon {
            val resettable = BufferedInputStream(input)
            // Peek at the first two bytes to detect the gzip magic header.
            resettable.mark(2)
            val first = resettable.read()
            val second = resettable.read()
            // Rewinding puts the two peeked bytes back, so the stream is read from its start; an
            // empty or one-byte stream yields -1 and is read as plain text.
            resettable.reset()
            val stream = if (first == GZIP_MAGIC_FIRST && second == GZIP_MAGIC_SECOND) {
                GZIPInputStream(resettable)
            } else {
                resettable
            }
            return parse(stream)
        }

        fun normalizedFrequency(weight: Double): Double {
            require(weight.isFinite() && weight > 0.0) { "Frequency weight must be positive and finite" }
            // Works on a log scale: a weight of 1e-5 gives (-5 + 8) / 6 = 0.5, weights of 1e-8 or
            // less clamp to 0, and weights of 1e-2 or more clamp to 1.
            return ((log10(weight) + 8.0) / 6.0).coerceIn(0.0, 1.0)
        }

        private fun parse(input: InputStream): WordFrequencyLexicon {
            val scores = LinkedHashMap<String, Double>()
            input.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.forEachIndexed { lineIndex, line ->
                    val lineNumber = lineIndex + 1
                    val fields = line.split('\t')
                    require(fields.size == 2) { "Malformed frequency row $lineNumber" }
                    val word = fields[0]
                    require(normalizedWord.matches(word)) { "Frequency word is not normalized at row $lineNumber" }
                    val weight = fields[1].toDoubleOrNull()
                    require(weight != null && weight.isFinite() && weight > 0.0 && weight <= 1.0) {
                        "Invalid frequency weight at row $lineNumber"
                    }
                    // put returns the earlier score when a word repeats, so a non-null result
                    // marks a duplicate row.
                    require(scores.put(word, normalizedFrequency(weight)) == null) {
                        "Duplicate frequency word at row $lineNumber"
                    }
                }
            }
            require(scores.isNotEmpty()) { "Frequency resource must not be empty" }
            return WordFrequencyLexicon(Collections.unmodifiableMap(scores))
        }

        private val normalizedWord = Regex("[a-z]+(?:'[a-z]+)?")
        private const val GZIP_MAGIC_FIRST: Int = 0x1f
        private const val GZIP_MAGIC_SECOND: Int = 0x8b
    }
}
