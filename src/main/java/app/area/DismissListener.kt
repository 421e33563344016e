package app.area

/**
 * Told when the bookmark onboarding overlay has been dismissed.
 */
interface DismissListener {
    fun onDismiss()
}
