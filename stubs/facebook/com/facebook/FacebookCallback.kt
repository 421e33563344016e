// Stand-in for the Facebook Android SDK written for this project: the outcome of a Facebook
// operation such as login.
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}
