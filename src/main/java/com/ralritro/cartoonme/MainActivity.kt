/*
 * Runs the app's navigation from one activity. A Compose state list of screens acts as the back
 * stack, and only its top entry is rendered. A picture from the camera or the gallery goes to
 * MainViewModel, then the user picks a style and processing starts. The paywall and rewarded ads
 * can stand in front of processing, and they are removed from the stack once processing begins.
 * Subscription changes observed from the view model close a paywall that is on top.
 */
package com.ralritro.cartoonme

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.google.accompanist.insets.ProvideWindowInsets
import com.google.accompanist.pager.ExperimentalPagerApi
import com.ralritro.cartoonme.history.ToonHistory
import com.ralritro.cartoonme.history.getResult
import com.ralritro.cartoonme.ui.ToonMeTheme
import kotlinx.coroutines.launch
import java.io.File

/**
 * Hosts the screens after the launcher. They form a stack: each screen opens the next one, and
 * back (the system button or a screen's own) returns to the one below.
 */
class MainActivity : AppCompatActivity() {
    /**
     * These are the back stack entries. Objects compare by identity, which back and
     * startProcessing rely on when they test for Transformation and VideoAds.
     */
    private sealed class Screen {
        object Home : Screen()
        object Instructions : Screen()
        object ChooseStyle : Screen()
        object Transformation : Screen()
        data class FromHistory(val history: ToonHistory) : Screen()
        data class Paywall(val toProcess: Boolean) : Screen()
        object VideoAds : Screen()
    }

    private val mainViewModel: MainViewModel by viewModels()
    /**
     * The stack starts with Home, so last() never meets an empty list. Changes to this snapshot
     * list recompose Content with the new top. The list is a plain field, so a recreated activity
     * starts again at Home.
     */
    private val screens = mutableStateListOf<Screen>(Screen.Home)
    /**
     * The URI is kept between takeSelfie and the camera callback, because TakePicture reports only
     * success, not the location it wrote to.
     */
    private var selfieUri: Uri? = null

    /**
     * The launchers are registered in field initialisers so that registration happens before the
     * activity starts, as the activity result API requires.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) selfieUri?.let(::gotPicture)
    }
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(::gotPicture)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            ToonMeTheme {
                ProvideWindowInsets {
                    Content(screens.last())
                }
            }
        }
        // The subscription flag matters only while a paywall is on top. From the processing path
        // (toProcess) it starts processing; otherwise it just pops the paywall.
        mainViewModel.isSubscribed.observe(this) { subscribed ->
            val paywall = screens.last() as? Screen.Paywall
            if (subscribed && paywall != null) {
                Analytics.track(Analytics.Events.subscription_success)
                if (paywall.toProcess) startProcessing() else back()
            }
        }
    }

    @OptIn(ExperimentalPagerApi::class)
    @Composable
    private fun Content(screen: Screen) {
        when (screen) {
            Screen.Home -> History(
                newPhotoClicked = { go(Screen.Instructions) },
                terms = { open(R.string.terms_of_use_url) },
                privacy = { open(R.string.privacy_policy_url) },
                shareApp = { createAndShareInviteLink() },
                onHistoryItemClicked = { go(Screen.FromHistory(it)) },
                onCoinClicked = { go(Screen.Paywall(false)) },
                mainViewModel = mainViewModel
            )
            // The gallery picker is limited to image MIME types.
            Screen.Instructions -> Instructions(::back, ::takeSelfie, { pickImage.launch("image/*") })
            Screen.ChooseStyle -> ChooseStyle(::back) {
                mainViewModel.currentTransform = it
                mainViewModel.onGotPicture()
                Analytics.track(Analytics.Events.transformation_start)
                go(Screen.Transformation)
            }
            Screen.Transformation -> {
                // The observed state starts as null, so until the view model emits, the
                // ToonMeFromState branch is shown, not InProgress.
                val state by mainViewModel.toonmeState.observeAsState(null)
                if (state is ToonMeState.Processing) {
                    // pictureUri must already hold a value while processing, or the !! throws.
                    InProgress(stringResource(mainViewModel.currentTransform.displayName), mainViewModel.pictureUri.value!!)
                } else {
                    ToonMeFromState(::back, ::unlock, { go(Screen.VideoAds) }, ::share, { go(Screen.Paywall(false)) }, mainViewModel)
                }
                // Keying the effect on the state runs confirmHistory once per new Result rather
                // than on every recomposition. The confirmed row then appears in history and
                // survives back's removeUnconfirmed.
                if (state is ToonMeState.Result) LaunchedEffect(state) { mainViewModel.confirmHistory() }
            }
            is Screen.FromHistory ->
                ToonMeFromHistory(::back, ::share, { go(Screen.Paywall(false)) }, screen.history, mainViewModel)
            is Screen.Paywall -> Subscribe(
                mainViewModel,
                screen.toProcess,
                goToVideoAd = { go(Screen.VideoAds) },
                terms = { open(R.string.terms_of_use_url) },
                privacy = { open(R.string.privacy_policy_url) },
                subscribe = { mainViewModel.subscribe(this) {} }
            )
            Screen.VideoAds -> VideoAds(this, onCancel = {
                Analytics.track(Analytics.Events.transformation_cancel)
                back()
            }, onRewarded = ::startProcessing)
        }
    }

    private fun go(screen: Screen) {
        screens.add(screen)
    }

    private fun back() {
        // With only Home left, back closes the activity instead of emptying the stack.
        if (screens.size == 1) return finish()
        // Leaving the transformation drops a result the user has not seen.
        if (screens.last() == Screen.Transformation) mainViewModel.removeUnconfirmed()
        screens.removeAt(screens.lastIndex)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() = back()

    private fun open(@StringRes address: Int) =
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(address))))

    private fun takeSelfie() {
        // The cartoonme folder is created if it is missing, and the millisecond suffix gives each
        // selfie its own file name.
        val file = File(File(filesDir, "cartoonme").apply { mkdirs() }, "selfie-${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws IllegalArgumentException.
        selfieUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        takePicture.launch(selfieUri)
    }

    private fun gotPicture(uri: Uri) {
        // The URI is saved before onGotPicture runs, so the view model already has the new picture
        // when it reacts.
        mainViewModel.saveCurrentUri(uri)
        mainViewModel.onGotPicture()
        go(Screen.ChooseStyle)
    }

    private fun unlock(subscribed: Boolean) {
        // Subscribers process at once. Others get Paywall(true), so a later subscription resumes
        // processing through the isSubscribed observer.
        if (subscribed) startProcessing() else go(Screen.Paywall(true))
    }

    /** Processes the current picture and shows it on the transformation screen. */
    private fun startProcessing() {
        mainViewModel.process(displayResultOnly = false)
        // For example, the stack Home, Instructions, ChooseStyle, Transformation, Paywall(true),
        // VideoAds becomes Home, Instructions, ChooseStyle, Transformation. That puts the
        // transformation screen on top to show the progress.
        screens.removeAll { it is Screen.Paywall || it == Screen.VideoAds }
    }

    fun share(subscribed: Boolean, network: SocialNetwork, history: ToonHistory) {
        val result = getResult(history)
        // The work runs in the activity's lifecycle scope and is cancelled if the activity is
        // destroyed. A non-subscriber who picks Gallery gets the paywall instead of a saved file.
        lifecycleScope.launch {
            when (network) {
                SocialNetwork.Gallery ->
                    if (subscribed) saveGallery(fileGallery(this@MainActivity, result)) else go(Screen.Paywall(false))
                SocialNetwork.Instagram -> shareInstagram(fileForInstaSharing(this@MainActivity, result))
                SocialNetwork.Facebook -> shareFacebook(fileForInstaSharing(this@MainActivity, result))
                SocialNetwork.Snapchat -> Unit
            }
        }
    }
}
