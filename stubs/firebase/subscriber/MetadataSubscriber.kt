// Stand-in for Firebase Sessions' internal SessionSubscriber written for this project: a listener
// for session changes; the project starts no sessions, so it declares nothing.
package subscriber

interface MetadataSubscriber
