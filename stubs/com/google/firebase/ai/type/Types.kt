// Stand-in for the Firebase AI SDK types (com.google.firebase.ai.type), written for this project:
// only the members the app calls. No network.
package com.google.firebase.ai.type

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class PublicPreviewAPI

sealed class FirebaseAIException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

class QuotaExceededException internal constructor(message: String, cause: Throwable? = null) :
    FirebaseAIException(message, cause)

class RequestTimeoutException internal constructor(message: String, cause: Throwable? = null) :
    FirebaseAIException(message, cause)

class GenerativeBackend private constructor() {
    companion object {
        fun googleAI(): GenerativeBackend = GenerativeBackend()
    }
}

/**
 * The text is passed in whole in this stub, whereas the SDK's response holds candidates and
 * derives its text from their text parts.
 */
class GenerateContentResponse internal constructor(val text: String?)

enum class ThinkingLevel { MINIMAL }

class ThinkingConfig private constructor(val thinkingLevel: ThinkingLevel?) {
    class Builder {
        var thinkingLevel: ThinkingLevel? = null
        fun build(): ThinkingConfig = ThinkingConfig(thinkingLevel)
    }
}

fun thinkingConfig(init: ThinkingConfig.Builder.() -> Unit): ThinkingConfig =
    ThinkingConfig.Builder().apply(init).build()

class GenerationConfig private constructor(
    val candidateCount: Int?,
    val maxOutputTokens: Int?,
    val responseMimeType: String?,
    val responseSchema: Schema?,
    val thinkingConfig: ThinkingConfig?,
) {
    class Builder {
        var candidateCount: Int? = null
        var maxOutputTokens: Int? = null
        var responseMimeType: String? = null
        var responseSchema: Schema? = null
        var thinkingConfig: ThinkingConfig? = null
        fun build(): GenerationConfig =
            GenerationConfig(candidateCount, maxOutputTokens, responseMimeType, responseSchema, thinkingConfig)
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig.Builder().apply(init).build()

/** Text parts only. */
class Content(val role: String? = "user", val parts: List<String>) {
    // This stub keeps parts as plain strings, whereas the SDK's Content holds Part objects such as
    // TextPart, so this builder can add only text.
    class Builder(private val role: String? = "user") {
        private val parts = mutableListOf<String>()
        fun text(text: String): Builder = apply { parts += text }
        fun addText(text: String): Builder = text(text)
        fun build(): Content = Content(role, parts.toList())
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content =
    Content.Builder(role).apply(init).build()

/** A response schema; an enumeration is a STRING with enum values. */
class Schema internal constructor(
    val type: String,
    val nullable: Boolean = false,
    val enum: List<String>? = null,
    val properties: Map<String, Schema>? = null,
    val items: Schema? = null,
    val minItems: Int? = null,
    val maxItems: Int? = null,
    val minimum: Double? = null,
    val maximum: Double? = null,
) {
    companion object {
        fun obj(properties: Map<String, Schema>, nullable: Boolean = false): Schema =
            Schema("OBJECT", nullable, properties = properties)
        fun string(nullable: Boolean = false): Schema = Schema("STRING", nullable)
        fun str(nullable: Boolean = false): Schema = string(nullable)
        fun boolean(): Schema = Schema("BOOLEAN")
        fun numDouble(minimum: Double? = null, maximum: Double? = null): Schema =
            Schema("NUMBER", minimum = minimum, maximum = maximum)
        fun enumeration(values: List<String>): Schema = Schema("STRING", enum = values)
        fun array(items: Schema, minItems: Int? = null, maxItems: Int? = null): Schema =
            Schema("ARRAY", items = items, minItems = minItems, maxItems = maxItems)
    }
}
