/*
 * Callback that receives a float value, used for progress and for levels.
 */
package app.tasks

interface FloatListener {
    fun onChanged(change: Float)
}
