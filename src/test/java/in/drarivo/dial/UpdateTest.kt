/*
 * Tests the in-app update flow against the stub server's update manifest. The check reports an
 * offered version, the APK is downloaded and verified, and the installer is started only after
 * installs from unknown sources are allowed. Tests edit the manifest map in place to serve bad or
 * mismatched data, and server.reset() restores it. The last test calls DialApi directly to read
 * the exact refusal messages.
 */
package `in`.drarivo.dial

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import `in`.drarivo.dial.auth.DialTokenStore
import `in`.drarivo.dial.data.DialApi
import `in`.drarivo.dial.data.DialApiException
import `in`.drarivo.dial.stubs.DialHost
import `in`.drarivo.dial.stubs.DialHostRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = 0) val host = DialHostRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is a getter, so each use reads the current server's manifest. Edits last until a reset,
     * which the host rule performs before each test.
     */
    private val manifest get() = DialHost.server!!.updateManifest

    /**
     * Returns the scenario so a test can drive the activity's lifecycle afterwards.
     */
    private fun openUpdates(): ActivityScenario<DialActivity> {
        signIn()
        val scenario = ActivityScenario.launch<DialActivity>(DialActivity::class.java)
        compose.waitForText("‹  Home")
        compose.onNodeWithText("‹  Home").performClick()
        compose.onNodeWithText("Check for updates").performClick()
        compose.waitForText("Dial updates")
        return scenario
    }

    @Test
    fun downloadedUpdateIsHandedToTheInstallerOnceInstallsAreAllowed() {
        val scenario = openUpdates()
        compose.waitForText("Version 1.1.36 is available.")
        compose.onNodeWithText("Download and install").performClick()
        // The download runs in the background, so the test polls up to ten seconds for the
        // settings page; installs are not yet allowed at this point.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // The user allows installs from Dial and comes back.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Resuming the activity stands for returning from settings. On resume, the downloaded file
        // is handed over as a FileProvider content URI with read permission granted.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://in.drarivo.dial.fileprovider/updates/Dial-1036.apk", install.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun updatesThatDoNotMatchAreRefused() {
        // A manifest naming another package is refused at the check, with the invalid-information
        // message.
        manifest.put("packageName", "in.drarivo.other")
        openUpdates()
        compose.waitForText("The update information from dial.example is invalid. Please try again later.")

        // A manifest that names another version than the APK it points at is blocked before installing.
        manifest.put("packageName", "in.drarivo.dial").put("versionName", "1.1.37")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Check again").performClick()
        compose.waitForText("Version 1.1.37 is available.")
        compose.onNodeWithText("Download and install").performClick()
        // A mismatched download is reported only by a toast, and no installer activity is started.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("This update does not match Dial and was blocked.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun checkAndDownloadRefuseWhatTheyCannotVerify() {
        val api = DialApi(DialTokenStore(app))
        // Returns the DialApiException message. The AssertionError from fail is not caught here,
        // so a call that succeeds fails the test.
        fun refused(block: () -> Unit): String = try {
            block()
            fail("expected a refusal")
            ""
        } catch (e: DialApiException) {
            e.message.orEmpty()
        }
        val invalid = "The update information from dial.example is invalid. Please try again later."
        val server = DialHost.server!!
        // A URL of this form and a malformed hash each make the check itself refuse, before
        // anything is downloaded.
        manifest.put("apkUrl", "http://127.0.0.1:1/Dial.apk")
        assertEquals(invalid, refused { api.checkForUpdate(BuildConfig.VERSION_CODE) })
        server.reset()
        manifest.put("sha256", "not-a-hash")
        assertEquals(invalid, refused { api.checkForUpdate(BuildConfig.VERSION_CODE) })
        server.reset()
        // Passing 1036 as the current version code yields no update, while
        // BuildConfig.VERSION_CODE yields one below.
        assertNull(api.checkForUpdate(1036))

        val update = api.checkForUpdate(BuildConfig.VERSION_CODE)!!
        val target = File(app.cacheDir, "updates/Dial-test.apk")
        // With the hash swapped, the download is refused and no target file is left. With the real
        // hash, the file matches the stub APK's length.
        assertEquals(
            "The downloaded update did not pass its security check. Please try again.",
            refused { api.downloadUpdate(update.copy(sha256 = "0".repeat(64)), target) },
        )
        assertFalse(target.exists())
        assertEquals(File("target/stub-update/Dial.apk").length(), api.downloadUpdate(update, target).length())
    }
}
