// Stand-in for Realm Java written for this project (Realm's native engine can't load here):
// the model annotations, read by reflection in io.realm.RealmStore.
package io.realm.annotations

import kotlin.reflect.KClass

/** The field is the class's primary key: copyToRealmOrUpdate / insertOrUpdate match on it. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** Accepted for compatibility; the stand-in scans tables, so it keeps no search index. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Index

/** The field may not hold null (recorded in the file's schema). */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Required

/** The field is not stored. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore

/** A computed RealmResults of the objects whose field [value] links to (or lists) this object. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class LinkingObjects(val value: String)

/** Marks a model class; every RealmModel class is a model class here, so this changes nothing. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmClass

/** Lists the model classes of a realm; pass an instance to RealmConfiguration.Builder.modules. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmModule(val classes: Array<KClass<*>> = [])
