package app.changehandler

import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler

/**
 * Pops the new controller up from the bottom.
 */
class PopChangeHandler : VerticalChangeHandler()
