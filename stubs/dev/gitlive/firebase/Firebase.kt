// Stand-in for the Firebase SDK (its servers can't be reached): the `Firebase` entry object that
// the data layer hangs `auth`, `firestore`, `functions(region)` and `storage` on. The services
// themselves work over the in-process store in com.draleria.stubs.firebase.StandInStore.
package dev.gitlive.firebase

/** Entry point; each service is an extension on it, as in the SDK. */
object Firebase
