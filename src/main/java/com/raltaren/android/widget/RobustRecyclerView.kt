/*
 * A RecyclerView whose layout pass catches IndexOutOfBoundsException, logs it locally and to
 * Crashlytics, and carries on without rethrowing.
 */
package com.raltaren.android.widget

import logging.Logger
import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics

class RobustRecyclerView : RecyclerView {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        try {
            super.onLayout(changed, l, t, r, b)
        } catch (ex: IndexOutOfBoundsException) {
            val message = "Swallowing error to prevent crashes when detaching screen: $ex"
            Logger.error(null, message)
            FirebaseCrashlytics.getInstance().log(message)
        }
    }
}
