package com.ralritro.cartoonme

import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.iosParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// Creates a short link and share the url
fun AppCompatActivity.createAndShareInviteLink() {
    lifecycleScope.launch {
        // Suspends until the link request completes; the coroutine is cancelled if the activity is
        // destroyed, so no chooser opens afterwards.
        val shortLink = getShortLink()
        // A null short link shows no share sheet.
        shortLink?.let { shortLink ->
            val shortLinkString = shortLink.toString()
            ShareCompat.IntentBuilder.from(this@createAndShareInviteLink)
                .setText(getString(R.string.share_modal_content, shortLinkString))
                .setChooserTitle(getString(R.string.share_modal_title))
                .setType("text/plain")
                .startChooser()
        }


    }
}


// Generates a short link using the Firebase SDK
suspend fun AppCompatActivity.getShortLink(): Uri? {
    // Save user id to local storage
    val userID = this.readUserLocaly()!!
    // The read above throws if no "userid" is stored, so a user id must already be saved before
    // this runs.
    this.saveUserLocaly(userID)
    // Subscribe to a topic with the unique id of the user so we can send a notification with a referral code to them
    Firebase.messaging.subscribeToTopic(userID)

    // Set the Firebase Invite link parameters
    val shortLink = Firebase.dynamicLinks.shortLinkAsync {
        // manually append userID to the url so we know the referral came from a specific user id
        link = Uri.parse("https://appinvite.example?invitedby=" + userID)
        domainUriPrefix = "https://appinvite.example"
        // Android-specific link params
        androidParameters { }
        // iOS-specific link params
        iosParameters("YOUR_IOS_BUNDLE_ID") {
            appStoreId = "YOUR_APP_STORE_ID"
        }
    }.await()

    return shortLink.shortLink
}


// save the user id in local storage
fun Context.saveUserLocaly(userId: String) {
    // The "session" file and "userid" key must match readUserLocaly.
    with (getSharedPreferences("session", Context.MODE_PRIVATE).edit()) {
        putString("userid", userId)
        // apply() writes to disk in the background, but later reads from these preferences see the
        // new value immediately.
        apply()
    }
}

// read the user id from local storage
fun Context.readUserLocaly(): String? {
    return getSharedPreferences("session", Context.MODE_PRIVATE)
        .getString("userid", null)
}
