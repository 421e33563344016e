package app.adapters

/**
 * Single no-argument click callback that says nothing about what was clicked.
 */
interface HomeCallback {
    fun onClick()
}
