// Stand-in for the Facebook Android SDK written for this project: Facebook's login screens can't
// be had here. logInWithReadPermissions succeeds at once: on the main thread the registered
// callback gets a LoginResult whose AccessToken is "facebook-test-token" (the token the server
// stand-in accepts, see AccessToken.kt) with the asked permissions granted. The result type is
// the app's own copy of the SDK's LoginResult (app.login2.LoginResult), which its callers name.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.login2.LoginResult
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.TEST_ACCESS_TOKEN

class LoginManager private constructor() {
    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        this.callback = callback
    }

    fun logInWithReadPermissions(activity: Activity?, permissions: Collection<String>?) {
        val granted = permissions.orEmpty().toSet()
        val token = AccessToken(TEST_ACCESS_TOKEN, TEST_APP_ID, TEST_USER_ID)
        Handler(Looper.getMainLooper()).post { callback?.onSuccess(LoginResult(token, null, granted, emptySet())) }
    }

    companion object {
        private const val TEST_APP_ID = "stand-in"
        private const val TEST_USER_ID = "10000000000001"

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
