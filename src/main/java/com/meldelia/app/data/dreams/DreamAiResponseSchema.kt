/*
 * Builds the Firebase AI Schema that describes the structured dream reply, the shape parsed when
 * "explainedThemes" is present. value is built on first access and then reused. stringObject
 * builds objects in which every property is a string, while linkedMapOf keeps properties in
 * declaration order.
 */
package com.meldelia.app.data.dreams

import com.google.firebase.ai.type.Schema

internal object DreamAiResponseSchema {
    private fun stringObject(vararg names: String): Schema =
        Schema.obj(names.associateWith { Schema.str() })

    /**
     * The lazy delegate defers building the schema until value is first read and then returns the
     * same instance.
     */
    val value: Schema by lazy {
        val theme = stringObject(
            "title",
            "quote",
            "whatStoodOut",
            "possibleInterpretation",
            "whyItFits",
            "whatRemainsUncertain",
        )
        // basis accepts only "explicit" or "inferred"; all other step fields are free strings.
        val step = Schema.obj(
            linkedMapOf(
                "feeling" to Schema.str(),
                "situation" to Schema.str(),
                "quote" to Schema.str(),
                "basis" to Schema.enumeration(listOf("explicit", "inferred")),
            ),
        )
        // The same finding shape is reused for both similarities and differences.
        val comparisonFinding =
            stringObject("text", "currentQuote", "priorRef", "priorQuote")
        // Arrays are capped (2 themes, 8 steps, 5 waking feelings, 3 per comparison list), and
        // only comparison is marked nullable.
        Schema.obj(
            linkedMapOf(
            "summary" to Schema.str(),
            "explainedThemes" to Schema.array(
                theme,
                maxItems = 2,
            ),
            "reflectionQuestion" to Schema.str(),
            "emotionalProgression" to Schema.obj(
                linkedMapOf(
                    "steps" to Schema.array(
                        step,
                        maxItems = 8,
                    ),
                    "wakingFeelings" to Schema.array(
                        stringObject("label", "quote"),
                        maxItems = 5,
                    ),
                ),
            ),
            "comparison" to Schema.obj(
                linkedMapOf(
                    "similarities" to Schema.array(
                        comparisonFinding,
                        maxItems = 3,
                    ),
                    "differences" to Schema.array(
                        comparisonFinding,
                        maxItems = 3,
                    ),
                ),
                nullable = true,
            ),
            ),
        )
    }
}
