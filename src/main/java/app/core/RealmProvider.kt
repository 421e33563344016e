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
import units.UnitSystem

/**
 * Each is opened on first access and then reused. Closing one would leave every later reader with
 * a closed realm.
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
		// Migration and schema version go together. Raising the version without a matching
		// migration step breaks opening existing files.
		return RealmConfiguration.Builder()
			.name(getMainRealmFileName())
			.migration(MpMigration)
			.schemaVersion(AppServices.mainSchemaVersion)
			.modules(MpSchema())
			.build()
	}

fun AppServices.getMainRealmFileName(): String {
	val unitSystem = UnitSystem.RaltaRen
	return unitSystem.key.lowercase() + ".realm"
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
 * Unlike the other file names, this keeps the key's case and has no .realm extension. Changing
 * either would point at a different file.
 */
fun AppServices.getPackageRealmFileName(): String {
	val unitSystem = UnitSystem.RaltaRen
	return unitSystem.key + "_package"
}

fun AppServices.getSearchRealmFileName(): String {
	return UnitSystem.RaltaRen.key.lowercase() + "_search.realm"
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

val AppServices.userRealmFileName: String
	get() = UnitSystem.RaltaRen.key.lowercase() + "_user.realm"
