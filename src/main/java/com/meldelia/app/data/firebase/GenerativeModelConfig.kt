/*
 * Holds the per-task settings that FirebaseAI.generativeModel turns into a JSON-output model.
 */
package com.meldelia.app.data.firebase

import com.google.firebase.ai.type.Schema

internal data class GenerativeModelConfig(
    val modelName: String,
    val maxOutputTokens: Int,
    val systemInstruction: String,
    val schema: Schema,
)
