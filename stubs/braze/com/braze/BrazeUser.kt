// Stand-in for the Braze Android SDK written for this project: the current Braze user. Aliases
// and attributes are accepted and sent nowhere.
package com.braze

class BrazeUser internal constructor(internal val userId: String?) {
    fun addAlias(alias: String, label: String): Boolean = true

    fun setCustomUserAttribute(key: String, value: String): Boolean = true
}
