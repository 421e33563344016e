// Stand-in for the Braze Android SDK written for this project: a session opened or closed.
package com.braze.events

class SessionStateChangedEvent(val sessionId: String, val eventType: ChangeType) {
    enum class ChangeType { SESSION_STARTED, SESSION_ENDED }
}
