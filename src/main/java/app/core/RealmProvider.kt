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
 * Opens the app's realms. Every member takes the AppServices object, the form its callers use.
 */
object RealmProvider {

	/**
	 * Each is opened on first access and then reused. Closing one would leave every later reader with
	 * a closed realm.
	 */
	private val mainRealmLazy = lazy { openMainRealm(AppServices) }
	private val packageRealmLazy = lazy { openPackageRealm(AppServices) }

	/**
	 * The main realm
	 */
	fun openMainRealm(services: AppServices): Realm =
		Realm.getInstance(createMainConfiguration(services))

	/**
	 * The main realm configuration
	 */
	fun createMainConfiguration(services: AppServices): RealmConfiguration {
		// Migration and schema version go together. Raising the version without a matching
		// migration step breaks opening existing files.
		return RealmConfiguration.Builder()
			.name(getMainRealmFileName(services))
			.migration(MpMigration)
			.schemaVersion(AppServices.mainSchemaVersion)
			.modules(MpSchema())
			.build()
	}

	fun getMainRealmFileName(services: AppServices): String {
		val unitSystem = ProjectApp.RaltaRen
		return unitSystem.appName.lowercase() + ".realm"
	}

	/**
	 * Returns a cached (lazy-loaded) main realm
	 */
	fun getCachedMainRealm(services: AppServices): Realm = mainRealmLazy.value

	/**
	 * Returns a cached (lazy-loaded) package realm
	 */
	fun getCachedPackageRealm(services: AppServices): Realm = packageRealmLazy.value

	/**
	 * The package realm
	 */
	fun openPackageRealm(services: AppServices): Realm =
		Realm.getInstance(createPackageConfiguration(services))

	/**
	 * The package realm configuration
	 */
	fun createPackageConfiguration(services: AppServices): RealmConfiguration {
		return RealmConfiguration.Builder()
			.name(getPackageRealmFileName(services))
			.schemaVersion(AppServices.packageSchemaVersion)
			.migration(PackageMigration)
			.modules(MpPackageSchema())
			.build()
	}

	/**
	 * Unlike the other file names, this keeps the key's case and has no .realm extension. Changing
	 * either would point at a different file.
	 */
	fun getPackageRealmFileName(services: AppServices): String {
		val unitSystem = ProjectApp.RaltaRen
		return unitSystem.appName + "_package"
	}

	fun getSearchRealmFileName(services: AppServices): String {
		return ProjectApp.RaltaRen.appName.lowercase() + "_search.realm"
	}

	fun openUserRealm(services: AppServices): Realm =
		Realm.getInstance(createUserConfiguration(services))

	fun createUserConfiguration(services: AppServices): RealmConfiguration {
		return RealmConfiguration.Builder()
			.name(getUserRealmFileName(services))
			.migration(UserMigration)
			.schemaVersion(AppServices.userSchemaVersion)
			.modules(UserSchema())
			.build()
	}

	fun getUserRealmFileName(services: AppServices): String =
		ProjectApp.RaltaRen.appName.lowercase() + "_user.realm"
}
