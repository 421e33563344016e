/*
 * Holds an event type together with its session and application data in one value.
 */
package session.events

data class SessionEvent(
    val eventType: EventType,
    val sessionData: SessionData,
    val applicationInfo: ApplicationInfo,
)
