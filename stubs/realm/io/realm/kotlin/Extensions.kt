// Stand-in for Realm Java written for this project (Realm's native engine can't load here):
// the Kotlin extensions of io.realm.kotlin that the app calls.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.RealmResults
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)

/** Emits these (live) results now and again after each commit to the realm file. */
fun <T : RealmModel> RealmResults<T>.toFlow(): Flow<RealmResults<T>> = callbackFlow {
    val results = this@toFlow
    val listener = results.store.addListener(null) { trySend(results) }
    trySend(results)
    awaitClose { results.store.removeListener(listener) }
}
