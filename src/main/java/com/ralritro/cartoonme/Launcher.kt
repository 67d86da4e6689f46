/*
 * Runs the splash screen: it shows the app title, a counter that counts up once per second and a
 * Get Started button, and it loads an interstitial ad about one second after the content is set.
 * At the same time it gets a user ready. If a user id is already stored, it is used at once.
 * Otherwise it reads an optional referral from a dynamic link, signs in anonymously, stores the
 * id, subscribes to that id's message topic and writes a users record. The button opens
 * MainActivity only after canStart has been set, so a tap made during sign-in does nothing.
 */
package com.ralritro.cartoonme

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import com.google.accompanist.insets.ProvideWindowInsets
import com.ralritro.cartoonme.ui.ToonMeTheme
import com.ralritro.cartoonme.ui.components.ToonButton
import com.ralritro.cartoonme.ui.components.horizontalGradientBackground
import com.ralritro.cartoonme.ui.gradient
import com.ralritro.cartoonme.ui.interstitial
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.messaging.ktx.messaging
import java.text.NumberFormat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class Launcher : AppCompatActivity() {
    /**
     * Set to true right away when a stored user exists, and for a new user only after the sign-in
     * coroutine ends with an id stored locally; the Get Started handler reads it on every tap.
     */
    var canStart = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(this.window, false)
        setContent {
            LauncherScreenContent()
            // The key is a constant, so the ad loads once while this content stays in the
            // composition.
            LaunchedEffect ("launch") {
                delay(1000)
                loadInterstitial()
            }
        }

        // Gives back the stored user id as a String, or null on first launch, which leads to the
        // anonymous sign-in path.
        val user = this.readUserLocaly()
        if(user != null) {
            convertToAuthenticatedUser(user)
            Timber.d(user)
            canStart = true
            return
        } else {
            lifecycleScope.launch {
                // get referal
                val link = kotlin.runCatching {
                    // runCatching turns a failed lookup into null, so sign-in still goes ahead
                    // with no referral.
                    Firebase.dynamicLinks.getDynamicLink(intent).await()?.link
                }.getOrNull()
                // This is null when there is no link or when the link has no invitedby parameter,
                // and the User record then stores it as null.
                val referal = link?.getQueryParameter("invitedby")
                Timber.d("dynamicLinks: $link | referal: $referal")

                // Any failure in saving, subscribing or writing to the database is logged and then
                // control goes on to the canStart check.
                kotlin.runCatching {
                    // sign in
                    val userId = Firebase.auth.signInAnonymously().await().user?.uid
                        ?: return@launch
                    Timber.d("signInAnonymously: $userId")

                    // The id is stored before the database write, so a failed write still leaves
                    // canStart true below.
                    this@Launcher.saveUserLocaly(userId)
                    convertToAuthenticatedUser(userId)

                    // subscribe user to receive notifications pushed to this topic
                    Firebase.messaging.subscribeToTopic(userId)

                    // register user
                    val database = Firebase.database
                    val userRef = database.reference.child("users").child(userId)
                    // A new user starts with 1 coin and 0 incoming rewards, and the record is
                    // keyed by the auth uid.
                    userRef.setValue(User(coins = 1, reffered_by = referal, incoming_rewards = 0L, platform = "android")).await()
                }.onFailure {
                    Timber.e(it)
                }
                // canStart follows the local store and not the database write: a stored id is
                // enough to start.
                canStart = this@Launcher.readUserLocaly() != null
            }
        }
    }

    @Composable
    private fun LauncherScreenContent() {
        // The counter shows startCount plus the whole seconds since startTimestamp, so after 5
        // seconds it shows startCount + 5.
        val startCount = 4418000
        val startTimestamp = (System.currentTimeMillis() / 1000);

        val counter = remember { mutableStateOf(startCount + (System.currentTimeMillis() / 1000) - startTimestamp) }
        val countUp: suspend CoroutineScope.() -> Unit = remember(counter, startCount, startTimestamp) {
            {
                // Each pass works the value out again from the clock instead of adding 1, so a
                // delay that runs late never makes the count drift.
                if (isActive) {
                    delay(1000)
                    while (true) {
                        counter.value = startCount + (System.currentTimeMillis() / 1000 - startTimestamp)
                        if (!isActive) break
                        delay(1000)
                    }
                }
            }
        }

        ToonMeTheme {
            ProvideWindowInsets {
                CompositionLocalProvider(LocalContentColor provides Color.White) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .horizontalGradientBackground(gradient)
                            .padding(bottom = 40.dp),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // This spacer and the one after the title share the free space equally, so
                        // the title sits halfway down the space above the lower texts.
                        Spacer(modifier = Modifier.weight(1f))

                        Text(
                            text = stringResource(R.string.app_name),
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally).clickable(enabled = false) {
                                    // open MAX debug view
                                    AppLovinSdk.getInstance(this@Launcher).showMediationDebugger()
                                },
                            style = MaterialTheme.typography.h3
                        )

                        Spacer(modifier = Modifier.weight(1f))

                        Text(text = "Join community")

                        Spacer(modifier = Modifier.height(20.dp))

                        // Start the timer on first composition
                        LaunchedEffect(countUp, block = countUp)
                        // Print the value to the screen
                        Text(NumberFormat.getNumberInstance().format(counter.value), style = MaterialTheme.typography.h6)
                        
                        Text(text = stringResource(R.string.launcher_counter_subtext), style = MaterialTheme.typography.body2)

                        Spacer(modifier = Modifier.height(40.dp))

                        ToonButton("Get Started") {
                            // Taps made before canStart is set are ignored, and the user must tap
                            // again.
                            if(canStart) startApp()
                        }

                    }
                }
            }
        }
    }

    /**
     * When interstitial() gives no ad unit id, no ad is loaded at all.
     */
    private fun loadInterstitial() {
        var interstitialAd: MaxInterstitialAd? = null
        val adUnitId = interstitial()
        if (adUnitId != null) {
            interstitialAd = MaxInterstitialAd(adUnitId, this)
            interstitialAd?.setListener(object : MaxAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    // The ad is shown as soon as it loads, and every other callback ignores its
                    // event.
                    interstitialAd?.showAd()
                }

                override fun onAdClicked(ad: MaxAd) {
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                }

                override fun onAdDisplayed(ad: MaxAd) {
                }

                override fun onAdHidden(ad: MaxAd) {
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                }
            })

            interstitialAd?.loadAd()
        }
    }

    /**
     * Runs on the IO dispatcher and does nothing when Firebase has no current user; any error is
     * swallowed by runCatching.
     */
    private fun convertToAuthenticatedUser(userId : String) {
        lifecycleScope.launch(Dispatchers.IO) {
            // link anonymous account with authenticated account
            kotlin.runCatching {
                val user = Firebase.auth.currentUser ?: return@runCatching

                // refresh the user state first
                user.reload().await()

                // convert to register user
                if(user.isAnonymous) {
                    Timber.d("convert to signed-in user: ${userId}")
                    // The email is built from the user id, and the password is a new random UUID
                    // on each call.
                    val credential = EmailAuthProvider.getCredential("${userId}@android.example", UUID.randomUUID().toString())
                    user.linkWithCredential(credential)
                }
            }
        }
    }

    private fun startApp() {
        // start app
        val intent = Intent(this@Launcher, MainActivity::class.java)
        this@Launcher.startActivity(intent)
        // finish removes the launcher from the back stack, so pressing back in MainActivity does
        // not come back here.
        this@Launcher.finish()
    }
}
