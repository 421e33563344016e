// Stand-in for Firebase Sessions' internal ApplicationInfo written for this project: the app an
// event comes from; nothing here builds one.
package session.events

class ApplicationInfo
