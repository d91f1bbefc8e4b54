/*
 * Checks addKeepaliveByJs: on a first call, with the app not yet exempt from battery optimisation,
 * it opens the system request screen for this package and takes a partial wake lock. Once the
 * shadow power manager reports the package exempt, a second call opens no screen and the same lock
 * stays held.
 */
package uts.sdk.modules.fdmKeepalive

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class KeepaliveTest {
	@Test
	fun addKeepaliveByJs_asksForExemptionAndHoldsWakeLock() {
		val app = RuntimeEnvironment.getApplication()
		addKeepaliveByJs()
		val intent = shadowOf(app).nextStartedActivity
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
		assertEquals("package:" + app.packageName, intent.dataString)
		val lock = ShadowPowerManager.getLatestWakeLock()
		assertTrue(lock.isHeld)
		// The wake lock has no public getter for the level it was created with, so its flags field
		// is read by reflection.
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, ReflectionHelpers.getField<Int>(lock, "mFlags"))

		// Once exempt, no request screen; a second call keeps the one lock held.
		shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
		addKeepaliveByJs()
		assertNull(shadowOf(app).nextStartedActivity)
		assertTrue(lock.isHeld)
	}
}
