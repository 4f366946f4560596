/*
 * Lists the app's six tabs, each paired with a fixed title string.
 */
package `in`.drarivo.dial.ui

internal enum class DialTab(val title: String) {
    HOME("Calls"),
    CONTACTS("Contacts"),
    KEYPAD("Keypad"),
    SEARCH("Search"),
    MESSAGES("SMS"),
    REMINDERS("Reminders"),
}
