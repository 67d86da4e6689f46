/*
 * Renders the screen that shows a cartoon version of a picture: a toolbar, a square preview with
 * the source photo inset as a small circle, and an action area whose button depends on the current
 * ToonMeState. Two entry points feed the shared ToonMe composable: ToonMeFromState follows the
 * view model's live toonmeState, while ToonMeFromHistory wraps an already saved ToonHistory in a
 * Result state. ToonMeResult chooses the image, blur and overlay for each state, and Actions
 * chooses the button. The view model's isSubscribed LiveData sets the sharing button's label and
 * is handed to the unlock and share actions.
 */
package com.ralritro.cartoonme

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.transform.BlurTransformation
import com.ralritro.cartoonme.history.ToonHistory
import com.ralritro.cartoonme.history.getResult
import com.ralritro.cartoonme.history.getSource
import com.ralritro.cartoonme.ui.components.ToolbarIconButton
import com.ralritro.cartoonme.ui.components.ToonmeButton
import com.ralritro.cartoonme.ui.titleFont
import com.google.accompanist.coil.rememberCoilPainter
import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.statusBarsPadding

@Composable
fun ToonMeFromState(
    onBack: () -> Unit,
    onUnlockClicked: (_: Boolean) -> Unit,
    continueForFree: () -> Unit,
    share: (Boolean, SocialNetwork, ToonHistory) -> Unit,
    onCoinClicked: () -> Unit,
    model: MainViewModel,
) {
    // Until toonmeState emits, the screen starts as Locked on the current picture. pictureUri must
    // already hold a value when this is first composed, because the non-null assertion throws
    // otherwise.
    val state by model.toonmeState.observeAsState(ToonMeState.Locked(model.pictureUri.value!!))
    ToonMe(
        onBack,
        onUnlockClicked,
        share,
        onCoinClicked,
        state,
        model
    )
}

@Composable
fun ToonMeFromHistory(
    onBack: () -> Unit,
    share: (Boolean, SocialNetwork, ToonHistory) -> Unit,
    onCoinClicked: () -> Unit,
    history: ToonHistory,
    model: MainViewModel,
) {
    // A history entry is always shown as Result, so Actions renders the sharing area and the
    // unlock callback is never reached; an empty lambda is enough.
    ToonMe(
        onBack,
        {},
        share,
        onCoinClicked,
        ToonMeState.Result(history),
        model
    )
}


@Composable
fun ToonMe(
    onBack: () -> Unit,
    onUnlockClicked: (_: Boolean) -> Unit = {},
    share: (Boolean, SocialNetwork, ToonHistory) -> Unit,
    onCoinClicked: () -> Unit,
    state: ToonMeState,
    model: MainViewModel,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colors.background
    ) {
        Column(
            modifier = Modifier
                .padding(start = 12.dp, end = 12.dp, bottom = 20.dp)
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            // state.title is a string resource id, which Toolbar resolves with stringResource.
            Toolbar(onBack, model, state.title, onCoinClicked)
            Spacer(Modifier.size(16.dp))
            // The square preview is clipped to rounded corners. Box draws later children on top,
            // so the circular source thumbnail declared after ToonMeResult sits over the
            // bottom-start corner of the main image.
            Box(
                modifier = Modifier
                    .padding(12.dp)
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(20.dp))
            ) {
                ToonMeResult(state)
                // For Result the thumbnail comes from getSource on the stored history; for every
                // other state it uses the source extension below, which returns the Uri the state
                // already holds.
                val painter = rememberCoilPainter(
                    if (state is ToonMeState.Result) {
                        getSource(state.toonHistory)
                    } else {
                        state.source
                    }
                )
                // The thumbnail takes a quarter of the box width, so a 300dp box gives a 75dp
                // slot. The first 8dp padding leaves 59dp, the white circle is drawn there, and
                // the inner 2dp padding leaves a 55dp cropped photo inside a 2dp white ring.
                Image(
                    painter = painter,
                    modifier = Modifier
                        .fillMaxWidth(fraction = 0.25f)
                        .aspectRatio(1f)
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .background(Color.White, shape = CircleShape)
                        .padding(2.dp)
                        .clip(CircleShape), contentDescription = "",
                    contentScale = ContentScale.Crop
                )
            }
            // Until the LiveData emits, the user is treated as not subscribed. The actions below
            // read the state at click time and pass it on to the callbacks.
            val isSubscribed = model.isSubscribed.observeAsState(initial = false)
            // Actions is the only weighted child of the Column, so it gets all height left after
            // the toolbar, spacer and preview, whatever the weight value.
            Actions(
                payedUser = isSubscribed.value,
                state = state,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(5f),
                ToonMeUnlockAction(onUnlockClicked, isSubscribed),
                ToonMeShareAction(share, isSubscribed)
            )
        }

    }

    // The flag is remembered for as long as ToonMe stays composed and is never reset. Once the
    // user dismisses the dialog by tapping outside it, later Error states do not show it again.
    // Pressing OK leaves the screen through onBack instead.
    var errorMessageDisplayed by remember { mutableStateOf(false) }
    when {
        // Errors that the user cancelled show no dialog; the screen just stays in the locked look.
        state is ToonMeState.Error
                && !state.canceledByUser && !errorMessageDisplayed -> {
            AlertDialog(
                onDismissRequest = { errorMessageDisplayed = true },
                confirmButton = {
                    TextButton(onClick = { onBack() }, shape = RoundedCornerShape(8.dp)) {
                        Text(text = stringResource(id = R.string.ok))
                    }
                },
                title = { Text(text = stringResource(id = R.string.error_message_title_neutral)) },
                text = { Text(text = stringResource(id = R.string.still_working_on_the_image)) })
        }
    }
}

@Composable
private fun Toolbar(
    onBack: () -> Unit,
    model: MainViewModel,
    title: Int,
    onCoinClicked: () -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        ToolbarIconButton(onBack) {
            Icon(
                imageVector = Icons.Rounded.ArrowBack,
                contentDescription = "",
                tint = MaterialTheme.colors.onPrimary
            )
        }
        Text(
            text = stringResource(title),
            modifier = Modifier.align(Alignment.Center),
            style = MaterialTheme.typography.h6
        )
    }
}


/**
 * Each ToonMeState maps to exactly one action area. Locked and Error both get the unlock button.
 * For Result, each share lambda captures that state's toonHistory and binds it to one
 * SocialNetwork value, so the caller receives both the target and the entry to share.
 */
@Composable
fun Actions(
    payedUser: Boolean,
    state: ToonMeState,
    modifier: Modifier,
    onUnlockClicked: () -> Unit,
    share: (SocialNetwork, ToonHistory) -> Unit,
) {
    Box(
        modifier = modifier
    ) {
        // The when is exhaustive over the four state types, so adding a new ToonMeState subtype
        // means adding a branch here.
        when (state) {
            is ToonMeState.Processing -> ActionProcessing(Modifier.align(Alignment.Center))
            is ToonMeState.Result -> ActionSharing(
                payedUser,
                Modifier.align(Alignment.Center),
                { share(SocialNetwork.Instagram, state.toonHistory) },
                { share(SocialNetwork.Snapchat, state.toonHistory) },
                { share(SocialNetwork.Facebook, state.toonHistory) },
                { share(SocialNetwork.Gallery, state.toonHistory) })
            is ToonMeState.Locked,
            is ToonMeState.Error -> ActionLocked(Modifier.align(Alignment.Center), onUnlockClicked)
        }
    }
}

@Composable
fun ActionSharing(
    payedUser: Boolean,
    modifier: Modifier = Modifier,
    shareInsta: () -> Unit = {},
    shareSnapchat: () -> Unit = {},
    shareFacebook: () -> Unit = {},
    saveGallery: () -> Unit = {},
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(20.dp))
        // Subscribers see the save-to-gallery label with a download icon. Everyone else sees the
        // unlock-HD label. Both cases call the same saveGallery callback, so telling them apart is
        // left to the share callback that ToonMe builds with the subscription state.
        ToonmeButton(onClick = saveGallery) {
            Box(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(
                        if (payedUser) R.string.save_in_gallery_button else R.string.unlock_hd
                    ),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 25.sp
                )
                if (payedUser) {
                    Icon(
                        painter = painterResource(id = R.drawable.download),
                        contentDescription = "",
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(vertical = 8.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}

@Composable
fun ActionProcessing(modifier: Modifier) {
    // While a conversion is running, the button is disabled and drawn at one third opacity, with
    // its label next to a progress indicator. The empty onClick is never called because enabled is
    // false.
    ToonmeButton(
        onClick = {},
        modifier
            .fillMaxWidth()
            .alpha(0.33f),
        enabled = false
    ) {
        Text(text = stringResource(id = R.string.get_it_now_lowercase), color = MaterialTheme.colors.onPrimary)
        CircularProgressIndicator()
    }
}

@Composable
fun ActionLocked(modifier: Modifier, onUnlockClicked: () -> Unit) {
    ToonmeButton(onClick = onUnlockClicked, modifier.fillMaxWidth()) {
        Text(
            text = stringResource(id = R.string.get_it_now_lowercase),
            fontSize = 25.sp,
            color = MaterialTheme.colors.onPrimary
        )
    }
}

@Composable
fun ToonMeResult(state: ToonMeState) {
    val ctx = LocalContext.current
    Box(modifier = Modifier.fillMaxSize()) {
        // Result loads the converted image from the history entry. Every other state loads the
        // source photo. Locked, Processing and Error pass a Coil BlurTransformation with radius 25
        // and sampling 4, so only a blurred preview is visible until there is a result. The spread
        // operator turns the empty array for Result into no transformations at all.
        val painter = rememberCoilPainter(
            if (state is ToonMeState.Result) {
                getResult(state.toonHistory)
            } else {
                state.source
            },
            requestBuilder = {
                transformations(
                    *if (state is ToonMeState.Locked
                        || state is ToonMeState.Processing
                        || state is ToonMeState.Error
                    ) {
                        arrayOf(BlurTransformation(ctx, 25f, 4f))
                    } else {
                        arrayOf()
                    }
                )
            }
        )
        Image(
            painter = painter,
            contentDescription = "",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The overlay follows the same state split: a lock icon for Locked and Error, a white
        // spinner for Processing, and an app-name watermark only on an unblurred Result.
        if (state is ToonMeState.Locked
            || state is ToonMeState.Error
        ) {
            Icon(
                imageVector = Icons.Rounded.Lock,
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(35.dp),
                tint = MaterialTheme.colors.onPrimary
            )
        } else if (state is ToonMeState.Processing) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(35.dp),
                color = Color.White
            )
        } else if (state is ToonMeState.Result) {
            // The watermark sits in the bottom-end corner at 30% of the width. It is white with a
            // black shadow offset by 2 on each axis and blurred by 4, so it stays readable on
            // light images.
            Text(
                text = stringResource(id = R.string.app_name),
                modifier = Modifier
                    .padding(10.dp)
                    .fillMaxWidth(0.3f)
                    .align(Alignment.BottomEnd),
                style = TextStyle(
                    color = Color.White,
                    fontSize = 20.sp,
                    fontFamily = titleFont(),
                    shadow = Shadow(
                        Color.Black,
                        Offset(2f, 2f),
                        4f
                    )
                )
            )
        }
    }
}

/**
 * Draws a circular outline, by default 2dp in the onPrimary colour, inset 8dp inside whatever
 * space its parent gives it.
 */
@Composable
private fun Indicator(
    strokeWidth: Dp = 2.dp,
    color: Color = MaterialTheme.colors.onPrimary,
    shape: Shape = CircleShape,
) {
    Spacer(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp)
            .border(strokeWidth, color, shape)
    )
}

/**
 * Result stores the source as a string in its history entry and parses it into a Uri on each read.
 * The other three states already hold a Uri and return it unchanged. Because the when is used as
 * an expression with no else, it must cover every ToonMeState subtype or it does not compile.
 */
val ToonMeState.source: Uri
    get() = when (this) {
        is ToonMeState.Result -> Uri.parse(toonHistory.uriSource)
        is ToonMeState.Locked -> uriSource
        is ToonMeState.Processing -> uriSource
        is ToonMeState.Error -> uriSource
    }
