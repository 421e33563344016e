// Stand-in for Firebase Sessions' internal SessionInfo written for this project: the session an
// event belongs to; nothing here builds one.
package session.events

class SessionData
