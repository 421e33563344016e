// Stand-in for Firebase Sessions' internal EventType written for this project: the kind of a
// session event.
package session.events

enum class EventType { EVENT_TYPE_UNKNOWN, SESSION_START }
