package app.common

import com.raltaren.android.model.Route

/**
 * A titled block of HTML text on a detail screen.
 */
data class TextSection(val title: String, val body: String) {
    fun text(): String = body
}

/**
 * The route's text sections; the first is its summary (the description).
 */
fun Route.toTextSections(): List<TextSection> = listOf(TextSection("Description", description))
