// Stand-in for the Braze Android SDK written for this project: properties of a custom event.
package com.braze.models.outgoing

import org.json.JSONObject

class BrazeProperties(private val jsonObject: JSONObject)
