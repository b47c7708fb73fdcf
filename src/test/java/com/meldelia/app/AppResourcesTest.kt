/*
 * Runs under Robolectric with a plain Application and checks that the app's formatted string,
 * plurals, font and drawable load with the expected text and pixel size.
 */
package com.meldelia.app

import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppResourcesTest {
    private val resources = ApplicationProvider.getApplicationContext<android.content.Context>().resources

    @Test
    fun formattedStringsPluralsFontsAndDrawablesLoadFromTheAppResources() {
        assertEquals(
            "Too few entries. You have 3.",
            resources.getString(R.string.deep_scan_needs_entries_detail, "Too few entries", "3"),
        )
        // Quantities 1 and 4 cover English's one and other plural forms. The count is passed
        // twice: once to pick the form, once as the format argument.
        assertEquals("1 Deep Scan available", resources.getQuantityString(R.plurals.deep_scan_available_count, 1, 1))
        assertEquals("4 Deep Scans available", resources.getQuantityString(R.plurals.deep_scan_available_count, 4, 4))
        assertNotNull(resources.getFont(R.font.dmsans_400))
        // Setting inScaled to false stops density scaling, so the bitmap keeps its own size for
        // the 1024 checks.
        val options = BitmapFactory.Options().apply { inScaled = false }
        val inkblot = BitmapFactory.decodeResource(resources, R.drawable.inkblot_sdf_01, options)
        assertEquals(1024, inkblot.width)
        assertEquals(1024, inkblot.height)
    }
}
