/*
 * Groups a workspace name, one member's name, email and id, and lists of DialContact and DialCall.
 */
package `in`.drarivo.dial.data

data class DialSnapshot(
    val workspaceName: String,
    val memberName: String,
    val memberEmail: String,
    val memberId: String,
    val contacts: List<DialContact>,
    val calls: List<DialCall>,
)
