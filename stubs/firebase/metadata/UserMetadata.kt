// Stand-in for Firebase Crashlytics' internal UserMetadata written for this project: the user's
// crash-report metadata; nothing here reads or writes any.
package metadata

class UserMetadata
