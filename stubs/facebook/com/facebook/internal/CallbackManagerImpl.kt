// Stand-in for the Facebook Android SDK written for this project: the CallbackManager, and the
// request codes of Facebook screens (Login is 0xface, 64206, as in the real SDK).
package com.facebook.internal

import android.content.Intent
import com.facebook.CallbackManager

class CallbackManagerImpl : CallbackManager {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    enum class RequestCodeOffset(private val offset: Int) {
        Login(0);

        fun toRequestCode(): Int = 0xface + offset
    }
}
