/*
 * Holds the UserMetadata it is given, as a MetadataSubscriber.
 */
package app.session

import metadata.UserMetadata
import subscriber.MetadataSubscriber

class UserMetadataHolder(private val userMetadata: UserMetadata) : MetadataSubscriber
