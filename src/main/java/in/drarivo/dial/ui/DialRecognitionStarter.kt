/*
 * A fun interface, so callers can pass a lambda that receives a nullable string result.
 */
package `in`.drarivo.dial.ui

fun interface DialRecognitionStarter {
    fun start(onResult: (String?) -> Unit)
}
