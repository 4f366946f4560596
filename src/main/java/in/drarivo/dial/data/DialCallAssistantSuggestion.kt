/*
 * Immutable suggestion: outcome, confidence, optional callback time, draft, summary, review flag.
 */
package `in`.drarivo.dial.data

data class DialCallAssistantSuggestion(
    val outcome: String,
    val confidence: Double,
    val callbackAt: String?,
    val messageDraft: String,
    val summary: String,
    val requiresReview: Boolean,
)
