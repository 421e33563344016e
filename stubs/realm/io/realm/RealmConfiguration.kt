// Stand-in for Realm Java written for this project (Realm's native engine can't load here):
// where a realm file lives and how it is opened.
package io.realm

import io.realm.annotations.RealmModule
import java.io.File

/**
 * Realm.getInstance here keys instances on the path alone, so two differing configurations for one
 * file share an instance, whereas Realm throws when one file is opened with different
 * configurations.
 */
class RealmConfiguration private constructor(
    internal val path: String,
    internal val schemaVersion: Long,
    internal val migration: RealmMigration?,
    internal val deleteIfMigrationNeeded: Boolean,
    /** The model classes of the realm; empty means any RealmModel class. */
    internal val modelClasses: Set<Class<*>>,
) {
    class Builder {
        private val directory: File = Realm.filesDir()
        private var fileName = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null
        private var deleteIfMigrationNeeded = false
        private val modelClasses = LinkedHashSet<Class<*>>()

        fun name(filename: String): Builder = apply {
            require(filename.isNotEmpty()) { "A non-empty filename must be provided" }
            fileName = filename
        }

        fun schemaVersion(schemaVersion: Long): Builder = apply {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher. Yours was: $schemaVersion" }
            this.schemaVersion = schemaVersion
        }

        fun migration(migration: RealmMigration): Builder = apply { this.migration = migration }

        fun deleteRealmIfMigrationNeeded(): Builder = apply { deleteIfMigrationNeeded = true }

        fun modules(baseModule: Any, vararg additionalModules: Any): Builder = apply {
            modelClasses.clear()
            for (module in listOf(baseModule, *additionalModules)) {
                val annotation = module.javaClass.getAnnotation(RealmModule::class.java)
                    ?: throw IllegalArgumentException("${module.javaClass.canonicalName} is not a RealmModule. Add @RealmModule to the class definition.")
                annotation.classes.mapTo(modelClasses) { it.java }
            }
        }

        fun build(): RealmConfiguration = RealmConfiguration(
            File(directory, fileName).absolutePath, schemaVersion, migration, deleteIfMigrationNeeded, modelClasses.toSet())
    }
}
