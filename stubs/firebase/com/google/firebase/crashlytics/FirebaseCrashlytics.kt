// Stand-in for Firebase Crashlytics written for this project: Firebase can't be had here, and
// crash reports go nowhere, so every call is accepted and nothing is recorded.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {}
    fun recordException(throwable: Throwable) {}
    fun setCustomKey(key: String, value: Int) {}
    fun setCustomKey(key: String, value: String) {}
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {}

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
