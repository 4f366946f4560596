package `in`.drarivo.dial

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @get:Rule val compose = createAndroidComposeRule<DialActivity>()

    @Test
    fun startsOnSignIn() {
        compose.onNodeWithText("Set up Dial").assertExists()
        compose.onNodeWithText("Work email").assertExists()
    }
}
