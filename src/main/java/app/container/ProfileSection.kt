/*
 * Lists the two profile sections: the profile itself and the forums.
 */
package app.container

enum class ProfileSection {
    PROFILE,
    FORUMS
}
