/*
 * Wraps an existing Android Bundle so puts can be chained. Each put writes straight into that
 * Bundle and returns the same builder, and build returns the wrapped Bundle instance itself.
 */
package units

import android.os.Bundle

class BundleBuilder(private val bundle: Bundle) {

    fun putString(key: String, value: String): BundleBuilder {
        bundle.putString(key, value)
        return this
    }

    fun putInt(key: String, value: Int): BundleBuilder {
        bundle.putInt(key, value)
        return this
    }

    /**
     * apply returns this, which gives the same result as the explicit return in the other puts.
     */
    fun putIntArray(key: String, values: IntArray) =
        apply { bundle.putIntArray(key, values) }

    fun putBoolean(key: String, value: Boolean): BundleBuilder {
        bundle.putBoolean(key, value)
        return this
    }

    fun build(): Bundle = bundle
}
