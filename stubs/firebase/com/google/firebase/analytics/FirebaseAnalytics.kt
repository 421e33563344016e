// Stand-in for Firebase Analytics written for this project: Firebase can't be had here, and
// events go nowhere, so every call is accepted and nothing is recorded.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {}
    fun setUserProperty(name: String, value: String?) {}
    fun setUserId(id: String?) {}
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {}

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
