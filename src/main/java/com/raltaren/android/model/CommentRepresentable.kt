package com.raltaren.android.model

import java.util.Date

/**
 * A comment or tick as the comment lists show it: who wrote it, when, and the text.
 */
interface CommentRepresentable {
    val user: MpUser?
    val text: String

    fun parseDate(): Date
}
