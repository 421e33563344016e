/*
 * Settings section with two rows: a title at position 0 and a login button at position 1. The
 * button's label shows whether a user profile is stored. Taps are passed to an optional Listener
 * and not handled here.
 */
package app.settings

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.AppPreferences
import com.raltaren.android.R

class AccountAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  interface Listener {
    fun onLoginRequested()
  }

  /**
   * While this is null, taps on the login row are ignored.
   */
  var listener: Listener? = null

  inner class LoginRowHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(parent.inflateView(R.layout.settings_login_row)) {
    val loginButton: Button = itemView.findViewById<Button>(R.id.login_button)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (holder) {
      is LoginRowHolder -> {
        val userProfile = AppPreferences.user
        // With no stored user the button offers login. Otherwise it shows the logout label,
        // formatted with the user's email.
        holder.loginButton.text = if (userProfile == null) {
          holder.itemView.context.resources.getString(R.string.login_title)
        } else {
          holder.itemView.context.resources.getString(R.string.logout_title, userProfile.email)
        }
        holder.loginButton.setOnClickListener { onLoginClicked(it) }
      }
      is TitleViewHolder -> {
        holder.titleView.text = holder.itemView.context.getString(R.string.account_section_title)
      }
    }
  }

  private fun onLoginClicked(view: View) {
    listener?.onLoginRequested()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      SectionType.Title.value -> TitleViewHolder(parent)
      SectionType.Body.value -> LoginRowHolder(parent)
      else -> throw IllegalArgumentException("Unknown View Type")
    }
  }

  /**
   * Position 0 maps to the title type and every later position to the body type. With the count
   * fixed at 2, this gives exactly one row of each.
   */
  override fun getItemViewType(position: Int): Int {
    return when (position) {
      0 -> SectionType.Title.value
      else -> SectionType.Body.value
    }
  }

  override fun getItemCount(): Int {
    return 2
  }
}
