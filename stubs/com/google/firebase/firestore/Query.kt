// Stand-in for the Firebase SDK (its servers can't be reached): only the nested enum
// `Query.Direction` is used from this class name. dev.gitlive.firebase.firestore.Direction is a
// typealias of it, so both names mean one enum.
package com.google.firebase.firestore

class Query private constructor() {
    enum class Direction { ASCENDING, DESCENDING }
}
