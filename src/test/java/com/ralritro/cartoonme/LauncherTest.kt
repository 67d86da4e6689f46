/*
 * Checks how the app starts: what the Application configures, then the Launcher activity's
 * counter, sign-in, invite handling and opening interstitial. Each test builds its own Launcher
 * after startProcess. A user id saved beforehand selects the returning path, which skips sign-in.
 * Without one, the launcher signs in, stores the uid, subscribes to a topic and writes a user
 * record. OfflineAuth replaces anonymous sign-in with a failing task for the one test that needs
 * it, through the Config annotation.
 */
package com.ralritro.cartoonme

import android.content.Intent
import android.net.Uri
import com.applovin.mediation.ads.MaxFullscreenAd
import com.applovin.sdk.AppLovinSdk
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.ralritro.cartoonme.ui.interstitial
import com.revenuecat.purchases.Purchases
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import timber.log.Timber

@RunWith(AppRunner::class)
class LauncherTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = startProcess()

    @After
    fun tearDown() {
        endProcess()
    }

    @Test
    fun appStartConfiguresItsServices() {
        // Reads the flag before sharedInstance is touched, so this checks the state the
        // Application left behind.
        assertTrue(Purchases.debugLogsEnabled)
        // Read only to prove it is available after start; any exception here fails the test.
        Purchases.sharedInstance
        assertEquals("max", AppLovinSdk.getInstance(app).mediationProvider)
        // Finds the planted tree by its class name among all of Timber's trees.
        assertTrue(Timber.forest().any { it.javaClass.simpleName == "CrashReportingTree" })
        // the remote config defaults come from res/xml/remote_config_defaults.xml
        assertTrue(Firebase.remoteConfig["coin_system"].asBoolean())
        assertEquals(2L, Firebase.remoteConfig["unlock_required_ads_count"].asLong())
        // A key that has no default reads as 0.
        assertEquals(0L, Firebase.remoteConfig["absent"].asLong())
    }

    @Test
    fun launcherCountsUpAndGetStartedOpensHome() {
        app.saveUserLocaly("returning")
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        // The counter is the only text made of digits and commas, and the commas are stripped
        // before parsing, so "1,204" becomes 1204.
        fun counter() = launcher.texts().first { it.matches(Regex("[0-9,]+")) }.replace(",", "").toLong()
        assertTrue(launcher.texts().containsAll(listOf("CartoonMe", "cartoons created so far", "Get Started")))
        val first = counter()
        // The counter must keep rising while the Launcher shows.
        runUntil { counter() > first }
        launcher.click("Get Started")
        assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        // Get Started also finishes the Launcher, so back does not return to it.
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun firstLaunchSignsInAndRegistersTheInvitedUser() {
        // The link parameter is an encoded URI carrying invitedby=friend-7, which ends up as
        // reffered_by in the user record.
        val invite = Uri.parse("https://appinvite.example/?link=" + Uri.encode("https://appinvite.example?invitedby=friend-7"))
        val launcher = Robolectric.buildActivity(Launcher::class.java, Intent(Intent.ACTION_VIEW, invite)).setup().get()
        // Sign-in finishes in the background, so the test waits for both canStart and a signed-in
        // user.
        runUntil { launcher.canStart && Firebase.auth.currentUser?.isAnonymous == false }
        val id = app.readUserLocaly()!!
        assertEquals(Firebase.auth.currentUser!!.uid, id)
        // The new user subscribes to exactly one topic, named after its own id.
        assertEquals(listOf(id), Recorded.topics)
        // A first-launch record starts with one coin and no incoming rewards.
        assertEquals(
            mapOf("coins" to 1L, "reffered_by" to "friend-7", "incoming_rewards" to 0L, "platform" to "android"),
            Firebase.database.reference.child("users/$id").value
        )
    }

    @Test
    @Config(shadows = [OfflineAuth::class])
    fun failedSignInKeepsTheLauncherFromStarting() {
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        run()
        // A failed sign-in saves no id and leaves canStart false.
        assertNull(app.readUserLocaly())
        assertFalse(launcher.canStart)
    }

    @Test
    fun returningUserSkipsSignIn() {
        app.saveUserLocaly("returning")
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        // canStart is already true right after setup, before any looper run.
        assertTrue(launcher.canStart)
        run()
        // Neither auth nor the database is touched on the returning path.
        assertNull(Firebase.auth.currentUser)
        assertNull(Firebase.database.reference.child("users").value)
    }

    @Test
    fun launcherLoadsAndShowsOneInterstitial() {
        app.saveUserLocaly("returning")
        Robolectric.buildActivity(Launcher::class.java).setup()
        runUntil { MaxFullscreenAd.shown.isNotEmpty() }
        // One more second of clock, so that a second ad would also show up if there were one.
        run(1000)
        assertEquals(listOf(interstitial()), MaxFullscreenAd.shown)
    }
}

/** Anonymous sign-in failing, as it does offline. */
@Implements(FirebaseAuth::class)
class OfflineAuth {
    /**
     * Tasks.forException returns a task that has already failed, so the app's failure handling
     * runs without any network.
     */
    @Implementation
    fun signInAnonymously(): Task<AuthResult> = Tasks.forException(Exception("offline"))
}
