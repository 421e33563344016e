/*
 * Shows AboutController as the root of an immersive container.
 */
package app.settings

import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller

class AboutModalController : ImmersiveController() {
  override fun getRootController(): Controller {
    return AboutController()
  }
}
