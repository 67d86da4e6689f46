/*
 * Stand-in for Firebase Authentication (a sign-in service, not served and not reachable here).
 * Signing in anonymously makes a user with a fresh uid on this device; linking a credential makes
 * that user a registered (non-anonymous) one. Nothing leaves the process.
 */
package com.google.firebase.auth

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID
import java.util.WeakHashMap

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    /**
     * This always makes a new user, where the SDK gives back the anonymous user already signed in.
     */
    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        // one for each app, kept by its context (a FirebaseApp equals any app of the same name)
        private val instances = WeakHashMap<Context, FirebaseAuth>()

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth = instances.getOrPut(FirebaseApp.getInstance().applicationContext) { FirebaseAuth() }
    }
}

class AuthResult(val user: FirebaseUser?)

class FirebaseUser internal constructor(val uid: String) {
    var isAnonymous = true
        private set

    fun reload(): Task<Void> = Tasks.forResult(null)

    /**
     * This never fails and ignores the credential, where the SDK rejects a credential already
     * linked to another account.
     */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        isAnonymous = false
        return Tasks.forResult(AuthResult(this))
    }
}

class AuthCredential internal constructor(val email: String, val password: String)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String) = AuthCredential(email, password)
}
