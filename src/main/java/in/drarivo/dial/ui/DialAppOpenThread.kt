/*
 * Bundles conversation, draft and message state holders with an SmsRepository into a callback that
 * takes a chosen SMS conversation and hands everything to dialAppOpenThread.
 */
package `in`.drarivo.dial.ui

import androidx.compose.runtime.MutableState
import `in`.drarivo.dial.data.phone.SmsConversation
import `in`.drarivo.dial.data.phone.SmsMessage
import `in`.drarivo.dial.data.phone.SmsRepository

internal class DialAppOpenThread(private val selectedThread: MutableState<SmsConversation?>, private val isNewMessage: MutableState<Boolean>, private val draftNumber: MutableState<String>, private val draftName: MutableState<String>, private val draftBody: MutableState<String>, private val smsRepository: SmsRepository, private val threadMessages: MutableState<List<SmsMessage>>) : (SmsConversation) -> Unit {
    /**
     * The states are held by reference, so any writes inside dialAppOpenThread reach the creator's
     * state.
     */
    override fun invoke(conversation: SmsConversation) = dialAppOpenThread(selectedThread, isNewMessage, draftNumber, draftName, draftBody, smsRepository, threadMessages, conversation)
}
