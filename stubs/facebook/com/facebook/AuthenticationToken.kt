// Stand-in for the Facebook Android SDK written for this project: an OpenID Connect token from a
// Limited Login. The stand-in's login gives none.
package com.facebook

class AuthenticationToken(token: String, expectedNonce: String)
