package app.api

/**
 * The server's error answer: message is the error code (e.g. "incorrect password"), userMessage
 * the text to show.
 */
class ErrorResponse(val message: String, val userMessage: String?)
