/*
 * Checks that the bundled inkblot shape masks load with the expected count and sizes, and that
 * SharedPreferencesInkblotSettingsRepository clamps out-of-range values when saving settings.
 */
package com.meldelia.app.dreams

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import com.meldelia.app.core.inkblot.InkblotSettings
import com.meldelia.app.data.preferences.SharedPreferencesInkblotSettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InkblotTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun shapeMasksLoadAndSettingsRoundTripClamped() {
        val shapes = InkblotShapeLibrary(context.resources)
        assertEquals(30, shapes.size)
        assertEquals(1024, shapes.bitmap(29).width)
        // 256 * 256 = 65,536 values, one per cell of a 256-by-256 grid.
        assertEquals(256 * 256, shapes.canvasSdf(0).size)

        val settings = SharedPreferencesInkblotSettingsRepository(context.getSharedPreferences("inkblot-test", Context.MODE_PRIVATE))
        runBlocking { settings.setSettings(InkblotSettings(speed = 5f, distortionStrength = -1f, glowIntensity = Float.NaN)) }
        // Speed 5 comes back as 4, distortion -1 as 0, and a NaN glow as 3, so the repository
        // corrects each value instead of rejecting it.
        assertEquals(InkblotSettings(speed = 4f, distortionStrength = 0f, glowIntensity = 3f), settings.currentSettings)
    }
}
