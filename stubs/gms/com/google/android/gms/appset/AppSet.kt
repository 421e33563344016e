// Stand-in for Play services' app set id (play-services-appset needs the Play services app),
// written for this project from its callers.
package com.google.android.gms.appset

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/** The id of this app on this device: made once and kept in the app's preferences. */
class AppSetIdInfo(val id: String)

class AppSetIdClient internal constructor(private val context: Context) {
    val appSetIdInfo: Task<AppSetIdInfo>
        get() {
            val prefs = context.getSharedPreferences("appset", Context.MODE_PRIVATE)
            val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("id", it).apply()
            }
            return Tasks.forResult(AppSetIdInfo(id))
        }
}

object AppSet {
    @JvmStatic
    fun getClient(context: Context): AppSetIdClient = AppSetIdClient(context.applicationContext)
}
