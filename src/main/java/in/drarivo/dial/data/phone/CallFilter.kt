/*
 * Four call-log views; CallHistoryRepository maps each to type conditions, except ALL, which adds
 * none.
 */
package `in`.drarivo.dial.data.phone

enum class CallFilter {
    ALL,
    MISSED,
    INCOMING,
    OUTGOING,
}
