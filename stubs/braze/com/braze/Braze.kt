// Stand-in for the Braze Android SDK written for this project: Braze's servers can't be reached
// here, so events, aliases and attributes are accepted and sent nowhere. Sessions are kept as in
// the real SDK: BrazeActivityLifecycleCallbackListener opens one when an activity starts while
// none is open (subscribers get SESSION_STARTED) and closes it when the last started activity
// stops (SESSION_ENDED). changeUser makes a new current user.
package com.braze

import android.app.Activity
import android.content.Context
import com.braze.events.IEventSubscriber
import com.braze.events.SessionStateChangedEvent
import com.braze.models.outgoing.BrazeProperties
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class Braze private constructor() {
    private val sessionSubscribers = CopyOnWriteArrayList<IEventSubscriber<SessionStateChangedEvent>>()
    private var sessionId: String? = null
    private var startedActivities = 0

    var currentUser: BrazeUser? = BrazeUser(null)
        private set

    fun changeUser(userId: String?) {
        if (userId != currentUser?.userId) currentUser = BrazeUser(userId)
    }

    fun logCustomEvent(eventName: String?, properties: BrazeProperties?) {}

    fun subscribeToSessionUpdates(subscriber: IEventSubscriber<SessionStateChangedEvent>) {
        sessionSubscribers.add(subscriber)
    }

    @Synchronized
    fun openSession(activity: Activity?) {
        startedActivities++
        if (sessionId == null) {
            val id = UUID.randomUUID().toString()
            sessionId = id
            publish(SessionStateChangedEvent(id, SessionStateChangedEvent.ChangeType.SESSION_STARTED))
        }
    }

    @Synchronized
    fun closeSession(activity: Activity?) {
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
        val id = sessionId
        if (startedActivities == 0 && id != null) {
            sessionId = null
            publish(SessionStateChangedEvent(id, SessionStateChangedEvent.ChangeType.SESSION_ENDED))
        }
    }

    private fun publish(event: SessionStateChangedEvent) {
        sessionSubscribers.forEach { it.trigger(event) }
    }

    companion object {
        private val instance = Braze()

        @JvmStatic
        fun getInstance(context: Context): Braze = instance
    }
}
