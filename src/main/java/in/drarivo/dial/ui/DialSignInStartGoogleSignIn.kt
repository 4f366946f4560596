/*
 * Wraps sign-in state holders, a coroutine scope, a Context and the onGoogleSignIn callback into a
 * no-argument action that forwards them all to dialSignInStartGoogleSignIn.
 */
package `in`.drarivo.dial.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DialSignInStartGoogleSignIn(private val coroutineScope: CoroutineScope, private val signInError: MutableState<String?>, private val isGooglePickerOpen: MutableState<Boolean>, private val context: Context, private val onGoogleSignIn: (String, String) -> Unit) : () -> Unit {
    override fun invoke() = dialSignInStartGoogleSignIn(coroutineScope, signInError, isGooglePickerOpen, context, onGoogleSignIn)
}
