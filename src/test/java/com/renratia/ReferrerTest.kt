/*
 * Checks the install-referrer bridge against a simulated Play Store. A first answer is saved and
 * later answers are ignored. Without the store the check is marked done with nothing saved. Saved
 * text with an empty URL, or text that will not parse, reads as absent.
 */
package com.renratia

import android.content.Context
import com.renratia.referrerbridge.GPInstallReferrer
import com.renratia.referrerbridge.GpReferrerDetails
import com.renratia.start.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReferrerTest : AppTest() {

    private val prefs get() = Host.app.getSharedPreferences(GPInstallReferrer.prefsKey, Context.MODE_PRIVATE)

    @Test
    fun anOkAnswerIsSavedAndNotAskedForAgain() {
        Host.installPlayStore("utm_source=store", clickSeconds = 100, installSeconds = 160)
        GPInstallReferrer.initGpReferrerDetailsApi(Host.app)
        Host.idle()
        // Host answers each time twice, so both click times are 100 and both install times are
        // 160.
        val details = GpReferrerDetails("utm_source=store", 100, 100, 160, 160, "1.0")
        assertEquals(details, GPInstallReferrer.getGpReferrerDetails(Host.app))
        assertEquals(details.toJson(), GPInstallReferrer.getGpReferrerDetailsString(Host.app))

        // A second Play Store answer with other values must not replace the saved one.
        Host.installPlayStore("utm_source=other", clickSeconds = 200, installSeconds = 260)
        GPInstallReferrer.initGpReferrerDetailsApi(Host.app)
        Host.idle()
        assertEquals(details, GPInstallReferrer.getGpReferrerDetails(Host.app))
    }

    @Test
    fun withoutThePlayStoreTheCheckIsDoneAndNothingSaved() {
        GPInstallReferrer.initGpReferrerDetailsApi(Host.app)
        Host.idle()
        assertTrue(prefs.getBoolean(GPInstallReferrer.didCheckReferralKey, false))
        assertNull(GPInstallReferrer.getGpReferrerDetails(Host.app))
        assertEquals("", GPInstallReferrer.getGpReferrerDetailsString(Host.app))
    }

    @Test
    fun anEmptyUrlOrBrokenTextReadsAsNothing() {
        // Each bad value is written straight into the preferences under the details key, bypassing
        // the bridge.
        for (saved in listOf(GpReferrerDetails("", 1, 1, 2, 2, "1.0").toJson(), "{broken")) {
            prefs.edit().putString(GPInstallReferrer.referralDetailsKey, saved).commit()
            assertNull(GPInstallReferrer.getGpReferrerDetails(Host.app))
            assertEquals("", GPInstallReferrer.getGpReferrerDetailsString(Host.app))
        }
    }
}
