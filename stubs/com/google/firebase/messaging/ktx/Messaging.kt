/*
 * The Kotlin extension of firebase-messaging-ktx (not served); it hands on to the real
 * FirebaseMessaging of the served firebase-messaging.
 */
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

val Firebase.messaging: FirebaseMessaging
    get() = FirebaseMessaging.getInstance()
