// Stand-in for the Firebase Functions SDK (its servers can't be reached): callables run in
// process over the stand-in store (see com.draleria.stubs.firebase.StandInCallables for
// createClientLink and revokeClientLink). The request is encoded with kotlinx.serialization from
// its static type, the response decoded the same way as Firestore values. Failures carry the
// Functions code word (UNAUTHENTICATED, NOT_FOUND, INVALID_ARGUMENT, ...) in the message.
package dev.gitlive.firebase.functions

import com.draleria.stubs.firebase.StandInCallables
import com.draleria.stubs.firebase.StandInDecoding
import dev.gitlive.firebase.Firebase
import kotlin.reflect.typeOf

class FirebaseFunctions internal constructor(internal val region: String) {
    fun httpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)
}

/** Functions resolved in [region]; the stand-in runs the same callables for every region. */
fun Firebase.functions(region: String): FirebaseFunctions = FirebaseFunctions(region)

class HttpsCallableReference internal constructor(private val name: String) {
    suspend inline operator fun <reified T> invoke(data: T): HttpsCallableResult =
        call(StandInDecoding.encodeType(data, typeOf<T>()))

    @PublishedApi
    internal suspend fun call(payload: Any?): HttpsCallableResult =
        HttpsCallableResult(StandInCallables.call(name, payload))
}

class HttpsCallableResult internal constructor(@PublishedApi internal val payload: Any?) {
    inline fun <reified T> data(): T = StandInDecoding.decodeType(payload, typeOf<T>()) as T
}
