/*
 * Keeps app settings and the signed-in user's profile in SharedPreferences. Every access tolerates
 * a null preferences object by falling back to defaults or writing nothing, and subclasses supply
 * the preferences and the version name. Setting user writes or clears the profile fields, posts a
 * logged-in or logged-out event on the default EventBus, commits, and then notifies registered
 * listeners. observeLoginStatus turns those notifications into a Flowable of LoginStatusEvent. The
 * listener list is guarded by a lock, and the stored package cache date drives the daily expiry
 * check.
 */
package units

import android.content.Context
import android.content.SharedPreferences
import app.api.UserProfile
import cache.Expirable
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.greenrobot.eventbus.EventBus

abstract class UserSettings : Expirable {
    /**
     * Registered user-change callbacks. The list is only read or changed under lock, and the user
     * setter iterates over a copy.
     */
    private val listeners: MutableList<UserListener> = mutableListOf()

    private val lock = ReentrantLock()

    abstract val preferences: SharedPreferences?

    abstract fun getVersionName(context: Context): String

    /**
     * The version name is used as the preference key, so each version keeps its own stored code.
     * Returns 0 when no code was stored for this version, and null only when preferences is null.
     */
    fun getStoredVersionCode(context: Context): Int? {
        val versionName = getVersionName(context)
        return preferences?.getInt(versionName, 0)
    }

    fun setStoredVersionCode(context: Context, versionCode: Int) {
        val editor = preferences?.edit()
        val versionName = getVersionName(context)
        editor?.putInt(versionName, versionCode)
        editor?.commit()
    }

    /**
     * With no stored date, the cache has never been filled, so it counts as expired.
     */
    override val isCacheExpired: Boolean
        get() {
            if (lastPackageCacheDate == null) {
                return true
            }

            // 24 hours is 86,400,000 ms. A date stored at 09:00 yesterday expires at 09:00 today,
            // when the difference reaches this value.
            val expirationMs = (1000 * 60 * 60 * 24).toLong() // Refresh once a day.
            // The ?: 0 fallback cannot apply after the null check above. A stored date in the
            // future gives a negative difference and stays unexpired.
            return Date().time - (lastPackageCacheDate?.time ?: 0) >= expirationMs
        }


    /**
     * Falls back to "UNKNOWN" when the key is missing or preferences is null. The setter uses
     * apply, so its write is asynchronous, unlike the commits elsewhere in this class.
     */
    var deviceId: String
        get() = preferences?.getString("DEVICE_ID", "UNKNOWN") ?: "UNKNOWN"
        set(newId) {
            preferences?.edit()?.putString("DEVICE_ID", newId)?.apply()
        }

    var lastPackageCacheDate: Date?

        get() {
            // 0 marks a missing date, so a stored time of 0 or less also reads back as null.
            val utcTime = preferences?.getLong(LAST_PACKAGE_CACHE_DATE_KEY, 0)

            return if (utcTime != null && utcTime > 0) Date(utcTime)
            else null
        }
        set(newDate) {
            // A null date removes the key, and the getter then reports null.
            val editor = preferences?.edit()
            if (newDate != null) {
                editor?.putLong(LAST_PACKAGE_CACHE_DATE_KEY, newDate.time)
                editor?.commit()
            } else {
                editor?.remove(LAST_PACKAGE_CACHE_DATE_KEY)
                editor?.commit()

            }
        }

    /**
     * A user is built only when the id is positive and the first name, last name and email are all
     * stored. The remaining fields fall back to defaults, for example 0 points when that key is
     * missing.
     */
    var user: UserProfile?
        get() {
            val id = preferences?.getLong(USER_ID_KEY, 0)
            val first = preferences?.getString(USER_FIRST_KEY, null)
            val last = preferences?.getString(USER_LAST_KEY, null)
            val email = preferences?.getString(USER_EMAIL_KEY, null)
            val avatarUrl = preferences?.getString(USER_AVATAR_KEY, null)
            val administrator = preferences?.getBoolean(USER_ADMINISTRATOR_KEY, false) ?: false
            val memberSince = preferences?.getLong(USER_MEMBER_SINCE_KEY, 0) ?: 0
            val points = preferences?.getInt(USER_POINTS_KEY, 0) ?: 0
            val termsAccepted = preferences?.getBoolean(USER_TERMS_ACCEPTED_KEY, false) ?: false
            val onxId = preferences?.getString(USER_ONX_ID_KEY, null)

            // After a logout, for example, the id key is gone, getLong returns 0 and the result is
            // null, even if the points and administrator values are still stored.
            return if (id != null && id > 0 && first != null && last != null && email != null)
                UserProfile(id, email, first, last, avatarUrl, administrator, memberSince, points, termsAccepted, onxId)
            else
                null

        }
        set(newUser) {
            val editor = preferences?.edit()
            if (newUser != null) {
                editor?.putLong(USER_ID_KEY, newUser.id)
                editor?.putString(USER_FIRST_KEY, newUser.firstName)
                editor?.putString(USER_LAST_KEY, newUser.lastName)
                editor?.putString(USER_EMAIL_KEY, newUser.email)
                // A null avatar removes any previously stored one, so a previous user's avatar is
                // not read back.
                if (newUser.avatarUrl != null)
                    editor?.putString(USER_AVATAR_KEY, newUser.avatarUrl)
                else
                    editor?.remove(USER_AVATAR_KEY)

                editor?.putBoolean(USER_ADMINISTRATOR_KEY, newUser.administrator)
                editor?.putLong(USER_MEMBER_SINCE_KEY, newUser.memberSince)
                editor?.putInt(USER_POINTS_KEY, newUser.points)
                editor?.putString(USER_ONX_ID_KEY, newUser.onxId)

                editor?.putBoolean(USER_TERMS_ACCEPTED_KEY, newUser.termsAccepted)

                // The event is posted while the edits are still pending; they reach preferences
                // only at the commit below.
                EventBus.getDefault().post(UserLoggedInEvent(newUser))
            } else {
                // Logout removes the identity keys and the terms version. Removing the identity
                // keys alone makes the getter return null, while the administrator, member-since,
                // points, terms-accepted and onx id values stay stored.
                editor?.remove(USER_ID_KEY)
                editor?.remove(USER_FIRST_KEY)
                editor?.remove(USER_LAST_KEY)
                editor?.remove(USER_EMAIL_KEY)
                editor?.remove(USER_AVATAR_KEY)
                editor?.remove(TERMS_AGREED_IN_VERSION_KEY)
                EventBus.getDefault().post(UserLoggedOutEvent())
            }
            // A single commit writes all the queued edits from either branch together.
            editor?.commit()

            // Listeners run after commit, so reading user from a listener returns the new value.
            // They are called on a copy taken under the lock, so a listener added or removed
            // meanwhile, or by a subscriber cancelling in its callback, leaves the loop intact.
            val listeners = lock.withLock { this.listeners.toList() }
            listeners.forEach { it.onUserChanged(newUser) }
        }

    var measurementSystem: MeasurementSystem
        get() {
            // The default "Imperial" must name a MeasurementSystem constant. Any stored string
            // that names none makes valueOf throw.
            val stringRep = preferences?.getString(MEASUREMENT_SYSTEM_KEY, "Imperial") ?: "Imperial"
            return MeasurementSystem.valueOf(stringRep)
        }
        set(newSystem) {
            val editor = preferences?.edit()
            // Stores the constant's name so that the getter's valueOf can read it back.
            editor?.putString(MEASUREMENT_SYSTEM_KEY, newSystem.name)
            editor?.commit()
        }


    // The app version in which the user agreed to the terms.
    var termsAgreedVersion: String?
        get() {
            return preferences?.getString(TERMS_AGREED_IN_VERSION_KEY, null)
        }
        set(version) {
            // The write is committed synchronously, and nothing is written when preferences is
            // null.
            preferences?.edit()?.let {
                it.putString(TERMS_AGREED_IN_VERSION_KEY, version)
                it.commit()
            }
        }

    /**
     * Duplicates are kept, so a listener added twice is called twice for each change.
     */
    fun addListener(listener: UserListener) {
        lock.withLock {
            listeners.add(listener)
        }
    }

    /**
     * Removes only the first matching entry.
     */
    fun removeListener(listener: UserListener) {
        lock.withLock {
            listeners.remove(listener)
        }
    }

    /**
     * Bridges the listener interface to an RxJava emitter. It emits one LoginStatusEvent per user
     * change, on the thread that set user.
     */
    class EmitterListener(private val emitter: FlowableEmitter<LoginStatusEvent>) : UserListener {
        override fun onUserChanged(user: UserProfile?) {
            val state = LoginStatusEvent(user)
            emitter.onNext(state)
        }
    }

    /**
     * Each subscription registers its own listener and unregisters it on cancel. Nothing is
     * emitted at subscription, only on later changes to user. With the LATEST strategy, a slow
     * consumer sees only the newest event it has not yet consumed.
     */
    fun observeLoginStatus(): Flowable<LoginStatusEvent> =
        Flowable.create({ emitter ->
            val listener = EmitterListener(emitter)
            addListener(listener)
            emitter.setCancellable {
                removeListener(listener)
            }
        }, BackpressureStrategy.LATEST)

    companion object {

        // Preference keys: renaming one leaves values already stored under the old name unread.
        private const val LAST_PACKAGE_CACHE_DATE_KEY = "LAST_PACKAGE_CACHE_DATE"
        private const val MEASUREMENT_SYSTEM_KEY = "MEASUREMENT_SYSTEM"
        private const val USER_ID_KEY = "USER_ID"
        private const val USER_FIRST_KEY = "USER_FIRST"
        private const val USER_LAST_KEY = "USER_LAST"
        private const val USER_EMAIL_KEY = "USER_EMAIL"
        private const val USER_AVATAR_KEY = "USER_AVATAR"
        private const val USER_ADMINISTRATOR_KEY = "USER_ADMINISTRATOR"
        private const val USER_MEMBER_SINCE_KEY = "USER_MEMBER_SINCE"
        private const val USER_POINTS_KEY = "USER_POINTS"
        private const val USER_TERMS_ACCEPTED_KEY = "USER_TERMS_ACCEPTED"
        private const val USER_ONX_ID_KEY = "USER_ONX_ID"
        private const val TERMS_AGREED_IN_VERSION_KEY = "TERMS_AGREED_IN_VERSION"
        private const val BASE_LAYER_KEY = "BASE_LAYER"
    }

}
