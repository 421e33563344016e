// Stand-in for the Facebook Android SDK written for this project: an error answer from the Graph
// API.
package com.facebook

class FacebookRequestError(errorCode: Int, errorType: String?, val errorMessage: String?)
