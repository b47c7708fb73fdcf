// Stand-in for the Firebase AI SDK entry points (com.google.firebase.ai), written for this project.
// The Gemini service cannot be reached here, so GenerativeModel answers locally from the prompt:
// JSON shaped by the response schema, or plain text when there is none. No network.
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.Schema
import com.google.gson.GsonBuilder

fun Firebase.ai(
    app: FirebaseApp = FirebaseApp.getInstance(),
    backend: GenerativeBackend = GenerativeBackend.googleAI(),
    useLimitedUseAppCheckTokens: Boolean = false,
): FirebaseAI = FirebaseAI(app, backend, useLimitedUseAppCheckTokens)

class FirebaseAI internal constructor(
    val app: FirebaseApp,
    val backend: GenerativeBackend,
    val useLimitedUseAppCheckTokens: Boolean,
) {
    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
        systemInstruction: Content? = null,
    ): GenerativeModel = GenerativeModel(modelName, generationConfig, systemInstruction)
}

class GenerativeModel internal constructor(
    val modelName: String,
    val generationConfig: GenerationConfig?,
    val systemInstruction: Content?,
) {
    suspend fun generateContent(prompt: String): GenerateContentResponse =
        GenerateContentResponse(LocalAnswer(prompt).answer(generationConfig?.responseSchema))
}

/**
 * Every choice is a hash of the prompt and the field's path (plus the item's index in an array),
 * so the same prompt always gets the same answer.
 */
private class LocalAnswer(private val prompt: String) {
    // Runs of words joined by single spaces: each run and each part of one is a literal
    // substring of the prompt.
    private val runs = Regex("[\\p{L}\\p{N}]+(?: [\\p{L}\\p{N}]+)*").findAll(prompt)
        .map { it.value.split(' ') }.toList().ifEmpty { listOf(listOf("nothing")) }

    // Ids the prompt names: id="…" attributes and "…Id": "…" pairs.
    private val ids = (
        Regex("\\bid=\"([^\"]+)\"").findAll(prompt).map { it.groupValues[1].xmlUnescaped() } +
            Regex("\"\\w*Id\"\\s*:\\s*\"([^\"]+)\"").findAll(prompt).map { it.groupValues[1] }
        ).distinct().toList()

    fun answer(schema: Schema?): String =
        if (schema == null) {
            val all = runs.flatten()
            all.drop((hash("", 0) % all.size).toInt()).plus(all).take(24).joinToString(" ")
        } else {
            GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(value(schema, "", "$", 0))
        }

    private fun hash(path: String, shift: Int): Long =
        (((prompt + "\u0000" + path).hashCode().toLong() * -7046029254386353131L) ushr 33) + shift

    private fun words(path: String, shift: Int, max: Int): String {
        val h = hash(path, shift)
        val run = runs[(h % runs.size).toInt()]
        val start = ((h / 7) % run.size).toInt()
        return run.subList(start, minOf(run.size, start + 1 + (h / 13 % max).toInt())).joinToString(" ")
    }

    private fun value(schema: Schema, name: String, path: String, shift: Int): Any? {
        val h = hash(path, shift)
        return when {
            schema.nullable && h % 3 == 0L -> null
            schema.enum != null -> schema.enum[(h % schema.enum.size).toInt()]
            schema.type == "OBJECT" -> schema.properties.orEmpty().entries
                .associateTo(LinkedHashMap()) { (key, field) -> key to value(field, key, "$path.$key", shift) }
            schema.type == "ARRAY" -> {
                val items = schema.items!!
                // Items keyed by an id name only ids from the prompt, each at most once; none
                // when the prompt names no id and the array may be empty.
                val idKey = items.properties.orEmpty().keys.firstOrNull { it.endsWith("Id") }
                if (idKey != null && ids.isEmpty() && schema.minItems == null) return emptyList<Any?>()
                val low = maxOf(schema.minItems ?: 1, 1)
                val high = maxOf(low, minOf(schema.maxItems ?: (low + 2), capacity(items)))
                List(low + (h % (high - low + 1)).toInt()) { index -> value(items, name, "$path[]", shift + index) }
                    .distinctBy { if (idKey != null) (it as Map<*, *>)[idKey] else it.toString().lowercase() }
            }
            schema.type == "NUMBER" -> {
                val low = schema.minimum ?: 0.0
                val high = schema.maximum ?: (low + 1.0)
                low + (high - low) * (h % 1001) / 1000.0
            }
            schema.type == "BOOLEAN" -> h % 2 == 0L
            name.endsWith("Id") && ids.isNotEmpty() -> ids[(h % ids.size).toInt()]
            else -> words(path, shift, 6)
        }
    }

    // How many distinct items an array of this schema can hold.
    private fun capacity(items: Schema): Int = when {
        items.enum != null -> items.enum.size
        ids.isNotEmpty() && items.properties.orEmpty().keys.any { it.endsWith("Id") } -> ids.size
        else -> Int.MAX_VALUE
    }

    private fun String.xmlUnescaped(): String = replace("&quot;", "\"").replace("&apos;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
}
