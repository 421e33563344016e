/*
 * Callback that receives a boolean value each time one is reported.
 */
package app.tasks

interface BooleanListener {
    fun onChanged(change: Boolean)
}
