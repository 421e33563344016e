/*
 * Builds the Realm configurations for the main, package and user databases and opens instances
 * from them, all as extensions on AppServices. Each plain getter opens a new instance on every
 * read, and the caller must close it. The cached variants open one instance on first access and
 * keep it.
 */
package app.core

import com.raltaren.android.AppServices
import com.raltaren.android.model.MpMigration
import com.raltaren.android.model.MpPackageSchema
import com.raltaren.android.model.MpSchema
import com.raltaren.android.model.PackageMigration
import com.raltaren.android.model.UserMigration
import com.raltaren.android.model.UserSchema
import io.realm.Realm
import io.realm.RealmConfiguration
import units.ProjectApp

/**
 * Created on first read and then reused for the life of the process. Because a Realm instance is
 * tied to the thread that opened it, the cached one can only be used on that thread.
 */
private val mainRealmLazy = lazy { AppServices.mainRealm }
private val packageRealmLazy = lazy { AppServices.packageRealm }

/**
 * The main realm
 */
val AppServices.mainRealm: Realm
	get() = Realm.getInstance(mainRealmConfiguration)

/**
 * The main realm configuration
 */
val AppServices.mainRealmConfiguration: RealmConfiguration
	get() {
		// Opening with this configuration runs MpMigration when the file's stored schema version
		// is below mainSchemaVersion.
		return RealmConfiguration.Builder()
			.name(getMainRealmFileName())
			.migration(MpMigration)
			.schemaVersion(AppServices.mainSchemaVersion)
			.modules(MpSchema())
			.build()
	}

/**
 * The file name is the lowercased app name plus .realm. Changing it makes the app open a new,
 * empty file instead of the existing one.
 */
fun AppServices.getMainRealmFileName(): String {
	val project = ProjectApp.RaltaRen
	return project.appName.lowercase() + ".realm"
}

/**
 * Returns a cached (lazy-loaded) main realm
 */
val AppServices.cachedMainRealm: Realm
	get() = mainRealmLazy.value

/**
 * Returns a cached (lazy-loaded) package realm
 */
val AppServices.cachedPackageRealm: Realm
	get() = packageRealmLazy.value

/**
 * The package realm
 */
val AppServices.packageRealm: Realm
	get() = Realm.getInstance(packageRealmConfiguration)

/**
 * The package realm configuration
 */
val AppServices.packageRealmConfiguration: RealmConfiguration
	get() {
		return RealmConfiguration.Builder()
			.name(getPackageRealmFileName())
			.schemaVersion(AppServices.packageSchemaVersion)
			.migration(PackageMigration)
			.modules(MpPackageSchema())
			.build()
	}

/**
 * Unlike the other names, this one keeps the app name's case and has no .realm suffix. The same
 * rule about renaming applies.
 */
fun AppServices.getPackageRealmFileName(): String {
	val project = ProjectApp.RaltaRen
	return project.appName + "_package"
}

fun AppServices.getSearchRealmFileName(): String {
	return ProjectApp.RaltaRen.appName.lowercase() + "_search.realm"
}

val AppServices.userRealm: Realm
	get() = Realm.getInstance(userRealmConfiguration)

val AppServices.userRealmConfiguration: RealmConfiguration
	get() {
		return RealmConfiguration.Builder()
			.name(userRealmFileName)
			.migration(UserMigration)
			.schemaVersion(userSchemaVersion)
			.modules(UserSchema())
			.build()
	}

/**
 * The user file name follows the main realm's pattern, with a _user suffix.
 */
val AppServices.userRealmFileName: String
	get() = ProjectApp.RaltaRen.appName.lowercase() + "_user.realm"

/**
 * The form the app's callers use: each member takes the AppServices object and reads the matching
 * extension above.
 */
object RealmProvider {
	fun openMainRealm(services: AppServices): Realm = services.mainRealm

	fun createMainConfiguration(services: AppServices): RealmConfiguration = services.mainRealmConfiguration

	fun getCachedMainRealm(services: AppServices): Realm = services.cachedMainRealm

	fun getCachedPackageRealm(services: AppServices): Realm = services.cachedPackageRealm

	fun openPackageRealm(services: AppServices): Realm = services.packageRealm

	fun createPackageConfiguration(services: AppServices): RealmConfiguration = services.packageRealmConfiguration

	fun getPackageRealmFileName(services: AppServices): String = services.getPackageRealmFileName()

	fun getSearchRealmFileName(services: AppServices): String = services.getSearchRealmFileName()

	fun openUserRealm(services: AppServices): Realm = services.userRealm

	fun createUserConfiguration(services: AppServices): RealmConfiguration = services.userRealmConfiguration

	fun getUserRealmFileName(services: AppServices): String = services.userRealmFileName
}
