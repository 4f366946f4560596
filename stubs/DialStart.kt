// The start: launches DialActivity on Robolectric (the host that stands in for a phone) against the
// stub server, runs the steps given in -Ddial.start.steps, then prints the screen's texts and writes
// a PNG of it (-Ddial.start.png, target/dial-start.png by default). It is run by name:
//   mvn -q test -Dtest=DialStart -Ddial.start.steps='type Work email=ravi@drarivo.in; tap Send code'
// Steps, separated by ';': "type <field label>=<text>", "tap <text or description>", "wait <text>", "sleep <ms>",
// "launch <tel: or smsto: uri>" (a view intent for the app), "back", "return" (back to Dial from the
// phone app), "pick <yyyy-MM-dd HH:mm>" (answers the date and time pickers), "say <words>" (taps
// "Voice note" and has the speech recognizer hear the words).
package `in`.drarivo.dial.stubs

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import `in`.drarivo.dial.DialActivity
import java.io.File
import java.time.LocalDateTime
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h891dp")
class DialStart {
    @get:Rule(order = 0) val host = TestRule { base, _: Description ->
        object : Statement() {
            override fun evaluate() {
                val url = System.getProperty("dial.api.base.url") ?: "http://127.0.0.1:8787".also { System.setProperty("dial.api.base.url", it) }
                if (System.getProperty("dial.update.base.url") == null) System.setProperty("dial.update.base.url", url)
                DialHost.prepare(startServer = false)
                base.evaluate()
            }
        }
    }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun start() {
        var scenario = ActivityScenario.launch(DialActivity::class.java)
        System.getProperty("dial.start.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            println("> $step")
            val argument = step.substringAfter(' ')
            when (step.substringBefore(' ')) {
                "type" -> node(argument.substringBefore('=')).performTextInput(argument.substringAfter('='))
                "tap" -> node(argument).performClick()
                "wait" -> node(argument)
                "sleep" -> settle(argument.toLong())
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "return" -> {
                    scenario.moveToState(Lifecycle.State.STARTED)
                    scenario.moveToState(Lifecycle.State.RESUMED)
                }
                "pick" -> DialHost.answerDateTimePickers(LocalDateTime.parse(argument.replace(' ', 'T')))
                "say" -> {
                    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
                    node("Voice note").performClick()
                    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(argument)) },
                    )
                }
                "launch" -> scenario = scenario.close().let {
                    ActivityScenario.launch(
                    Intent(if (argument.startsWith("tel:")) Intent.ACTION_DIAL else Intent.ACTION_SENDTO, Uri.parse(argument))
                        .setPackage("in.drarivo.dial"),
                    )
                }
                else -> error("Unknown step: $step")
            }
            compose.waitForIdle()
        }
        settle(500)
        println("== Activities started")
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.forEach { println("  $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("== Latest toast\n  $it") }
        println("== Screen texts")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        val png = File(System.getProperty("dial.start.png") ?: "target/dial-start.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screen image: ${png.absolutePath}")
    }

    /** The last node showing this text or description (a dialog's sits above the screen's), once it shows. */
    private fun node(text: String) = run {
        val matcher = hasText(text) or hasContentDescription(text)
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher).let { it[it.fetchSemanticsNodes().size - 1] }
    }

    /** Lets background work finish and its results reach the screen. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(16)
        }
        compose.waitForIdle()
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        texts.forEach { println("  $it") }
        node.children.forEach { printTexts(it) }
    }
}
