/*
 * Shared helpers for locale-aware number formatting, view inflation, guarded disposal, in-place
 * shuffling and dp-to-pixel conversion.
 */
package app.common

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.reactivex.disposables.Disposable
import java.text.NumberFormat
import java.util.Locale
import java.util.Random

/**
 * Uses the device's default locale, so 1234567 may print as 1,234,567 or 1.234.567.
 */
fun formatNumber(number: Int) : String {
    val numberFormat = NumberFormat.getInstance(Locale.getDefault())

    return numberFormat.format(number)
}

fun ViewGroup.inflateView(layoutId : Int, attachToParent : Boolean = false) : View {
    return LayoutInflater.from(context).inflate(layoutId, this, attachToParent)
}

fun Disposable.disposeIfNotDisposed(){
    if(!this.isDisposed){
        dispose()
    }
}

fun <T> shuffle(items: MutableList<T>): MutableList<T> {
    val random = Random()
    repeat(items.size) {
        // Picks a slot from it to the end, so each index swaps only with itself or a later one;
        // for size 3 at it=1 the choice is 1 or 2.
        val randomPosition = it + random.nextInt(items.size - it)
        val tmp = items[it]
        items[it] = items[randomPosition]
        items[randomPosition] = tmp
    }
    return items
}

fun Int.dpToPx(): Int {
    val metrics = Resources.getSystem().displayMetrics
    // Uses system metrics rather than a Context, and toInt truncates: 3 dp at density 2.625 gives
    // 7.875, so 7.
    return (this * metrics.density).toInt()
}
