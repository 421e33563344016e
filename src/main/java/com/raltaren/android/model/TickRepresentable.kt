/*
 * Read-only view of a tick, giving its difficulty index, pitch count and display text for styles.
 */
package com.raltaren.android.model

import android.content.Context

interface TickRepresentable : CommentRepresentable {
    val difficultyIndex: Int
    val pitches: Int

    fun styleText(context: Context): String?

    fun leadStyleText(context: Context): String?
}
