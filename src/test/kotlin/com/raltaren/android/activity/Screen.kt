package com.raltaren.android.activity

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.container.HomeController
import com.bluelinelabs.conductor.Controller
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The texts of the shown views, in layout order. */
fun View.texts(): List<String> {
    if (!isShown) return emptyList()
    val own = if (this is TextView && text.isNotBlank()) listOf(text.toString()) else emptyList()
    return own + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()
}

fun <T : View> View.shown(type: Class<T>, match: (T) -> Boolean = { true }): T? {
    if (!isShown) return null
    if (type.isInstance(this) && match(type.cast(this))) return type.cast(this)
    return if (this is ViewGroup) (childCount - 1 downTo 0).firstNotNullOfOrNull { getChildAt(it).shown(type, match) } else null
}

/** The shown view with this text (or holding it), the topmost first; lists are scrolled to it as a finger does. */
fun View.find(text: String, whole: Boolean = true): TextView {
    for (up in listOf(false, true)) {
        if (up) shown(RecyclerView::class.java) { it.canScrollVertically(-1) }?.scrollToPosition(0)
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            shown(TextView::class.java) { if (whole) it.text.toString() == text else text in it.text }?.let { return it }
            val list = shown(RecyclerView::class.java) { it.canScrollVertically(1) } ?: return@repeat
            list.scrollBy(0, list.height / 2)
        }
    }
    error("\"$text\" is not on screen: ${texts()}")
}

/** Taps the shown view with this text, or the nearest clickable view around it. */
fun View.tap(text: String, whole: Boolean = true) {
    var view: View? = find(text, whole)
    while (view != null && !view.isClickable) view = view.parent as? View
    view!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

val MainActivity.screen: View get() = window.decorView.rootView
/** The screen on top of the content. */
val MainActivity.top: Controller get() = appController!!.childRouters.first().backstack.last().controller()
fun MainActivity.texts() = screen.texts()
fun MainActivity.tap(text: String, whole: Boolean = true) = screen.tap(text, whole)

/** Taps the shown view with this id (a button with no text), or the nearest clickable view around it. */
fun MainActivity.tap(id: Int) {
    val find = { screen.shown(View::class.java) { it.id == id } }
    if (find() == null) screen.shown(RecyclerView::class.java) { it.canScrollVertically(-1) }?.scrollToPosition(0)
    shadowOf(Looper.getMainLooper()).idle()
    var view: View? = find() ?: error("no view ${resources.getResourceEntryName(id)} on screen")
    while (view != null && !view.isClickable) view = view.parent as? View
    view!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Presses back until Home is the screen on top. */
fun MainActivity.backToHome() {
    while (top !is HomeController) { onBackPressed(); shadowOf(Looper.getMainLooper()).idle() }
}

/** Types into the shown text field with this id. */
fun MainActivity.type(id: Int, text: String) = screen.shown(EditText::class.java) { it.id == id }!!.setText(text)

/** The dialog on screen, if one shows. */
fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
val Dialog.screen: View get() = window!!.decorView
