package app.changehandler

import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler

/**
 * Slides the new controller in from the side.
 */
class PushChangeHandler : HorizontalChangeHandler()
