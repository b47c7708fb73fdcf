package com.meldelia.app.data.firebase

import com.google.firebase.ai.FirebaseAI
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.type.ThinkingLevel
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.ai.type.thinkingConfig

internal fun FirebaseAI.generativeModel(config: GenerativeModelConfig): GenerativeModel =
    generativeModel(
        modelName = config.modelName,
        generationConfig = generationConfig {
            // One candidate is requested, so the response text comes from a single answer.
            candidateCount = 1
            maxOutputTokens = config.maxOutputTokens
            // The JSON MIME type together with the schema makes the model reply in structured JSON
            // that matches the config's schema.
            responseMimeType = "application/json"
            responseSchema = config.schema
            thinkingConfig = thinkingConfig {
                // Thinking is kept at the minimal level.
                thinkingLevel = ThinkingLevel.MINIMAL
            }
        },
        systemInstruction = content { addText(config.systemInstruction) },
    )
