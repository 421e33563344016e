// Stand-in for the Facebook Android SDK written for this project: an error from the SDK.
package com.facebook

open class FacebookException : RuntimeException {
    constructor(message: String?) : super(message)
    constructor(throwable: Throwable?) : super(throwable)
}
