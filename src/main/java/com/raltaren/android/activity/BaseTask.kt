package com.raltaren.android.activity

import android.content.Context
import com.raltaren.android.App
import com.raltaren.android.AppPreferences
import tasks.TaskListener

abstract class BaseTask constructor (
        val context: Context,
        val listener: TaskListener
) {
    companion object {
        private val DELAY_SECONDS = 2L
        val delaySeconds: Long
            get() {
                return DELAY_SECONDS
            }

        /**
         * Schedules the package sync and stores 177 as the build number, the value SplashActivity
         * compares against before upgrading.
         */
        fun markUpToDate() {
            App.sharedApp.schedulePackageSync()
            AppPreferences.setStoredVersionCode(App.sharedApp, 177)
        }
    }
}
