/*
 * API failure exception. When built from an ErrorResponse, it takes that response's message and
 * stores its userMessage in details; otherwise details is null.
 */
package net.daldetra.aputils.api

import app.api.ErrorResponse

class ApiError : Exception {

    var details: String? = null
        private set

    constructor(apiMessage: String) : super(apiMessage)

    constructor(cause: Throwable) : super(cause)

    constructor(errorResponse: ErrorResponse) : super(errorResponse.message) {
        this.details = errorResponse.userMessage
    }
}
