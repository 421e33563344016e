/*
 * Marker interface with no members, usable only as a type tag.
 */
package com.raltaren.android.widget

interface ProfileMarker
