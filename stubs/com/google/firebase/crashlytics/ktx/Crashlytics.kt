/*
 * The Kotlin extension of firebase-crashlytics-ktx (not served); it hands on to the real
 * FirebaseCrashlytics of the served firebase-crashlytics.
 */
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
