/*
 * Gives activities a callback-style permission request: requestPermission answers at once when the
 * permission is held or a rationale should be shown, and otherwise stores one pending request and
 * asks the system. The system's answer arrives in onRequestPermissionsResult, which routes it to
 * that request's callback. It also resolves the theme's action bar height in pixels.
 */
package app.permission

import android.content.pm.PackageManager
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Random

abstract class PermissionActivity: AppCompatActivity() {
	class PermissionRequest(private val permission: String, val callback: (Boolean) -> Unit) {
		/**
		 * Drawn from 100 to 199, and the result is matched to the pending request by this code
		 * alone.
		 */
		val requestCode = Random().nextInt(100) + 100
	}

	private var pendingRequest: PermissionRequest? = null

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		pendingRequest?.let {
			if (requestCode == it.requestCode) {
				// Only the first entry is read, because each request here asks for one permission;
				// an empty array counts as denied.
				if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					it.callback(true)
				}
				else {
					it.callback(false)
				}
			}
			// Cleared even when the code does not match, so no later result reaches this callback.
			pendingRequest = null
		}
	}

	fun getActionBarHeight(): Int {
		val tv = TypedValue()
		var actionBarHeight = 0

		theme?.let { theme ->
			if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
			}
		}
		return actionBarHeight
	}

	fun requestPermission(perm: String, callback: (Boolean) -> Unit) {
		when {
			ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED -> {
				callback(true)
			}
			// The callback gets false without asking the system again.
			ActivityCompat.shouldShowRequestPermissionRationale(this, perm) -> {
				callback(false)
			}
			else -> {

				pendingRequest = PermissionRequest(perm, callback)
				ActivityCompat.requestPermissions(this, arrayOf(perm), pendingRequest!!.requestCode)
			}
		}
	}
}
