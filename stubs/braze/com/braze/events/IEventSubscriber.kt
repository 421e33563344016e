// Stand-in for the Braze Android SDK written for this project: receives Braze events.
package com.braze.events

fun interface IEventSubscriber<T> {
    fun trigger(message: T)
}
