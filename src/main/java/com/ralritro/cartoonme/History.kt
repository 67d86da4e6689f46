/*
 * Builds the history screen: a full-screen surface with a settings bottom drawer laid over a
 * column holding a toolbar and either an empty-state placeholder or a scrolling list of past
 * results. The callbacks given to History are passed down unchanged to the buttons, list items and
 * drawer entries. The only state kept here is the drawer state and the coroutine scopes that
 * animate the drawer, since opening and closing it are suspending calls. The history entries come
 * from the MainViewModel returned by viewModel() inside ScreenContent. Picking a settings entry
 * closes the drawer first and then runs its callback.
 */
package com.ralritro.cartoonme

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import com.google.accompanist.coil.rememberCoilPainter
import com.ralritro.cartoonme.history.getResult
import androidx.compose.material.BottomDrawer
import androidx.compose.material.BottomDrawerState
import androidx.compose.material.BottomDrawerValue
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.rememberBottomDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralritro.cartoonme.history.ToonHistory
import com.ralritro.cartoonme.ui.bottomSheetShape
import com.ralritro.cartoonme.ui.components.Title
import com.ralritro.cartoonme.ui.components.ToolbarIconButton
import com.ralritro.cartoonme.ui.components.ToonmeButton
import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.statusBarsPadding
import kotlinx.coroutines.launch

/**
 * Entry point of the screen: wires the drawer state into both the Settings content, which closes
 * the drawer, and the toolbar's settings button, which opens it.
 */
@Composable
fun History(
    newPhotoClicked: () -> Unit,
    terms: () -> Unit,
    privacy: () -> Unit,
    shareApp: () -> Unit,
    onHistoryItemClicked: (ToonHistory) -> Unit,
    onCoinClicked: () -> Unit,
    mainViewModel: MainViewModel
) {
    Surface(
        Modifier
            .fillMaxSize(), color = MaterialTheme.colors.background
    ) {
        // The drawer starts closed, and this one state object is shared by the opening lambda
        // below and the Settings composable, so both act on the same drawer.
        val settingModalState = rememberBottomDrawerState(BottomDrawerValue.Closed)
        // BottomDrawerState.open() suspends, so a scope bound to this composition is needed to run
        // it from a plain click lambda.
        val scope = rememberCoroutineScope()

        BottomDrawer(
            drawerContent = {
                Settings(
                    terms = terms,
                    privacy = privacy,
                    shareApp = shareApp,
                    settingModalState
                )
            },
            drawerState = settingModalState,
            drawerShape = bottomSheetShape
        ) {
            ScreenContent(
                newPhotoClicked = newPhotoClicked,
                mainViewModel = mainViewModel,
                onSettingClicked = { scope.launch { settingModalState.open() } },
                onCoinClicked = onCoinClicked,
                onHistoryItemClicked = onHistoryItemClicked
            )
        }
    }
}

@Composable
private fun ScreenContent(
    newPhotoClicked: () -> Unit,
    mainViewModel: MainViewModel,
    onSettingClicked: () -> Unit,
    onCoinClicked: () -> Unit,
    onHistoryItemClicked: (ToonHistory) -> Unit,
) = Column(
    Modifier
        .statusBarsPadding()
        .navigationBarsPadding(start = true, end = true, bottom = true),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    Toolbar(
        mainViewModel = mainViewModel,
        onSettingClicked = onSettingClicked,
        onCoinClicked = onCoinClicked
    )

    // weight(1f) gives this box all the height left under the 56 dp toolbar, so the upload button
    // at the bottom of HistoryList stays pinned to the bottom edge.
    Box(Modifier.weight(1f).fillMaxWidth()) {
        val viewModel = viewModel<MainViewModel>()
        // observeAsState starts from an empty list until the LiveData emits, so the empty
        // placeholder is drawn first and is then replaced once entries arrive.
        val history by viewModel.history.observeAsState(listOf())
        // An empty list shows the centred placeholder. Any other list, even one with a single
        // entry, shows the scrolling list.
        if (history.isEmpty()) EmptyHistory(newPhotoClicked, Modifier.align(Alignment.Center))
        else HistoryList(history, newPhotoClicked, onHistoryItemClicked)
    }
}

@Composable
private fun Toolbar(
    mainViewModel: MainViewModel,
    onSettingClicked: () -> Unit,
    onCoinClicked: () -> Unit,
) {
    // Inside this fixed 56 dp box, the icon button sits at the default top-start and the title is
    // centred across the full width, so the two can overlap on narrow screens.
    Box(
        Modifier
            .height(56.dp)
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
    ) {
        ToolbarIconButton(onClick = onSettingClicked) {
            Icon(Icons.Default.Settings, "Settings")
        }
        Title(Modifier.align(Alignment.Center))
    }
}

@Composable
private fun HistoryList(
    history: List<ToonHistory>,
    newPhotoClicked: () -> Unit,
    onHistoryItemClicked: (ToonHistory) -> Unit,
) = Column(Modifier.padding(horizontal = 20.dp)) {
    // weight(1f) lets the list take the space above the upload button. Only visible rows are
    // composed.
    LazyColumn(Modifier.weight(1f)) {
        // Each row is a square tile: fillMaxWidth and then aspectRatio(1f) make its height equal
        // to its width. Because padding comes before clip and clickable, the 10 dp gaps are
        // neither rounded nor tappable. The picture at getResult(item) is loaded through Coil and
        // cropped to fill the square.
        items(history) { item ->
            Image(
                painter = rememberCoilPainter(getResult(item)),
                contentDescription = item.transformationName,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .padding(vertical = 10.dp)
                    .clip(MaterialTheme.shapes.large)
                    .clickable { onHistoryItemClicked(item) },
                contentScale = ContentScale.Crop
            )
        }
    }
    UploadButton(newPhotoClicked)
}

@Composable
fun UploadButton(newPhotoClicked: () -> Unit) {
    ToonmeButton(onClick = newPhotoClicked, modifier = Modifier.fillMaxWidth()) {
        Text("Upload your photo")
    }
}

/**
 * Placeholder for an empty history. The caller's modifier supplies the centring inside the parent
 * box, and the horizontal padding is added on top of it.
 */
@Composable
fun EmptyHistory(newPhotoClicked: () -> Unit, modifier: Modifier) =
    Column(
        modifier = modifier.padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Samples()
        Spacer(Modifier.height(30.dp))
        Text(text = stringResource(R.string.history_empty_title), style = MaterialTheme.typography.h6)
        Spacer(Modifier.height(10.dp))
        // Medium content alpha dims only the description, so the title above keeps full emphasis.
        CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
            Text(
                text = stringResource(R.string.history_empty_description),
                textAlign = TextAlign.Center
            )
        }
        Spacer(Modifier.height(30.dp))
        UploadButton(newPhotoClicked)
    }

@Composable
fun Samples() {
    // Limits the sample image to 70 % of the available width, with its height following the
    // image's content.
    Box(Modifier.wrapContentHeight().fillMaxWidth(0.7f)) {
        val sample = R.drawable.home_empty_image_dummy
        Image(painter = painterResource(id = sample), contentDescription = "")
    }
}

/**
 * Drawer content. Arrangement.Bottom and a zero bottom padding keep the entries against the lower
 * edge of the sheet.
 */
@Composable
fun Settings(
    terms: () -> Unit,
    privacy: () -> Unit,
    shareApp: () -> Unit,
    settingModalState: BottomDrawerState
) = Column(
    Modifier
        .fillMaxWidth()
        .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 0.dp),
    verticalArrangement = Arrangement.Bottom,
    horizontalAlignment = Alignment.Start
) {
    // This separate scope exists because close() suspends and cannot be called directly from a
    // click lambda.
    val scope = rememberCoroutineScope()
    // Every entry shares this full-width modifier with 20 dp of vertical padding, and each one
    // adds its own clickable.
    val settingItemModifier = Modifier.fillMaxWidth().padding(vertical = 20.dp)

    Text(text = "Privacy Policy", modifier = settingItemModifier.clickable {
        // close() suspends until the drawer has closed, so the callback runs only after that, in
        // this order for every entry.
        scope.launch {
            settingModalState.close()
            privacy()
        }
    })
    Divider()
    Text(text = "Terms of use", modifier = settingItemModifier.clickable {
        scope.launch {
            settingModalState.close()
            terms()
        }
    })
    Divider()
    Text(text = "Share app", modifier = settingItemModifier.clickable {
        scope.launch {
            settingModalState.close()
            shareApp()
        }
    })
}
