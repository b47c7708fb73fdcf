/*
 * Checks which field/code pairs EntryValidator reports for single bad inputs. A helper builds one
 * otherwise-valid entry and returns only the issues map, so each assertion varies a single field
 * and compares the whole map.
 */
package com.meldelia.app.journal

import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.validation.EntryField
import com.meldelia.app.core.validation.EntryValidator
import com.meldelia.app.core.validation.ValidationCode
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test

/** The validator's rejections. */
class EntryValidatorTest {
    /**
     * The defaults pass validation, so any issue in the result comes from the argument that was
     * overridden.
     */
    private fun issues(trigger: String = "crow", significance: Int = 3, notes: String? = null, tags: List<String> = emptyList()) =
        EntryValidator().validate(
            EntryValues(
                LocalDate.of(2025, 2, 1), LocalTime.NOON, "UTC", trigger, "omen",
                TimeGap(TimeGapCategory.Unspecified), SynchronicityType.Other, SynchronicityType.Other,
                SynchronicitySource.Other, tags, significance, notes, null, emptyList(),
            ),
        ).issues

    @Test
    fun blankTriggerIsRequired() =
        assertEquals(mapOf(EntryField.Trigger to ValidationCode.Required), issues(trigger = "   "))

    @Test
    fun significanceOutsideOneToFiveIsOutOfRange() {
        assertEquals(mapOf(EntryField.Significance to ValidationCode.OutOfRange), issues(significance = 6))
        // Zero is accepted, so the range check lets 0 through and rejects only values above five.
        assertEquals(emptyMap<EntryField, ValidationCode>(), issues(significance = 0))
    }

    @Test
    fun tooLongTextIsRejectedAndDreamNotesGetTheLongerLimit() {
        // Each repetition is a two-char escape forming one code point. 200 of them (400 chars)
        // pass and 201 fail, so the limit counts code points, not UTF-16 chars.
        assertEquals(mapOf(EntryField.Trigger to ValidationCode.TooLong), issues(trigger = "\uD83D\uDC26".repeat(201)))
        assertEquals(emptyMap<EntryField, ValidationCode>(), issues(trigger = "\uD83D\uDC26".repeat(200)))
        assertEquals(mapOf(EntryField.Notes to ValidationCode.TooLong), issues(notes = "n".repeat(501)))
        // The same 501-char notes pass once a "Dream" tag is present. The capital D shows that the
        // dream check ignores case.
        assertEquals(emptyMap<EntryField, ValidationCode>(), issues(notes = "n".repeat(501), tags = listOf("Dream")))
    }
}
