/*
 * Exception carrying a message and a numeric status code, default 0.
 */
package `in`.drarivo.dial.data

internal class DialApiException(message: String, val statusCode: Int = 0) : Exception(message)
