/*
 * Shows FeedbackController as the root of an immersive container.
 */
package app.settings

import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller

class FeedbackModalController : ImmersiveController() {
  override fun getRootController(): Controller {
    return FeedbackController()
  }
}
