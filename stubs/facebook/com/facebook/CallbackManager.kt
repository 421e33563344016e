// Stand-in for the Facebook Android SDK written for this project: receives the activity results
// of Facebook screens. The stand-in opens no Facebook screen, so no result is its own.
package com.facebook

import android.content.Intent
import com.facebook.internal.CallbackManagerImpl

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}
