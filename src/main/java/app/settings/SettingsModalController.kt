/*
 * Opens the settings screen as the root of an immersive controller, creating a new
 * SettingsController each time.
 */
package app.settings

import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller

class SettingsModalController : ImmersiveController(){

    override fun getRootController(): Controller = SettingsController()
}
