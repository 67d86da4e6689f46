/*
 * Shows the paywall. Subscribe waits for the offering package from MainViewModel, then Content
 * stacks a looping before/after pager, the list of advantages, a price line built from the store
 * product, the subscribe button, an optional skip-to-ad button and the legal links. The skip
 * button needs both an arrival before processing and a positive ads count in remote config. The
 * buttons only call the callbacks passed in, and MainActivity decides what they do.
 */
package com.ralritro.cartoonme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.billingclient.api.SkuDetails
import com.ralritro.cartoonme.ui.components.Title
import com.ralritro.cartoonme.ui.components.ToonmeButton
import com.ralritro.cartoonme.ui.gradient
import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.statusBarsPadding
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.rememberPagerState
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.revenuecat.purchases.Package
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Every callback defaults to doing nothing, and goToVideoAd reaches Content under the name
 * skipInApp.
 */
@ExperimentalPagerApi
@Composable
fun Subscribe(
    mainViewModel: MainViewModel,
    toProcess: Boolean = true,
    goToVideoAd: () -> Unit = {},
    terms: () -> Unit = {},
    privacy: () -> Unit = {},
    subscribe: () -> Unit = {},
) {
    // While no package has arrived, only this full-screen background is visible.
    Box(Modifier.background(MaterialTheme.colors.background).fillMaxSize(), Alignment.TopStart) {
        // This runs during composition, so the event is tracked again every time this Box content
        // recomposes, not only once per screen show. The context is transformation_start when
        // opened before processing and home otherwise.
        Analytics.track(
            Analytics.Events.subscription_show,
            if (toProcess) Analytics.ContextFrom.transformation_start else Analytics.ContextFrom.home
        )
        // The scroll lets the tall layout reach the legal links on short screens.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The state starts at null, so the column stays empty until the offering flow emits a
            // non-null package. It also goes empty again if the flow later emits null.
            mainViewModel.packageOffering().collectAsState(null).value?.let {
                // The arguments are positional, so their order must match Content's parameters,
                // goToVideoAd landing in skipInApp.
                Content(
                    toProcess,
                    goToVideoAd,
                    terms,
                    privacy,
                    subscribe,
                    it,
                )
            }
        }
    }
}

/**
 * The status bar and navigation bar paddings keep the content clear of the system bars, which
 * MainActivity draws behind after turning off decor fitting.
 */
@ExperimentalPagerApi
@Composable
private fun Content(
    toProcess: Boolean,
    skipInApp: () -> Unit,
    terms: () -> Unit,
    privacy: () -> Unit,
    subscribe: () -> Unit,
    subs: Package,
) {
    Column(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Title()
        Header()
        Spacer(Modifier.height(16.dp))
        // uppercase() uses the device's default locale, so casing follows the user's language
        // rules.
        Text(
            text = stringResource(R.string.subscribe_header_line_1).uppercase(),
            style = MaterialTheme.typography.h6,
        )
        Text(
            text = stringResource(R.string.subscribe_header_line_2).uppercase(),
            style = MaterialTheme.typography.h4,
        )
        Spacer(Modifier.height(16.dp))
        // The background is drawn before the height and padding, so the black pill covers the full
        // 32dp height and the 16dp side padding around the label.
        Text(
            text = stringResource(R.string.subscribe_limited_offer).uppercase(),
            Modifier
                .background(Color.Black, CircleShape)
                .height(32.dp)
                .padding(horizontal = 16.dp, vertical = 4.dp),
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.subtitle2,
        )
        Spacer(Modifier.height(40.dp))
        Advantages()
        Spacer(Modifier.height(40.dp))
        // The price and trial text come from the store product behind the package, not from the
        // package itself.
        PriceInfo(subs.product)
        Spacer(Modifier.height(8.dp))
        // The button only calls subscribe. The purchase outcome reaches the screen stack through
        // isSubscribed in MainActivity, not through this composable.
        ToonmeButton(
            onClick = subscribe,
            modifier = Modifier.padding(horizontal = 28.dp),
            content = {
                Text(
                    text = stringResource(
                        R.string.subscribe_cta_try_free
                    ).uppercase()
                )
            },
        )
        // The skip button appears only when coming from processing and the remote count is
        // positive. If the key is absent from remote config, asLong gives 0 and the button is
        // hidden.
        if (toProcess && Firebase.remoteConfig["unlock_required_ads_count"].asLong() > 0) {
            Spacer(Modifier.height(8.dp))
            // skipInApp is the goToVideoAd callback, which MainActivity turns into the rewarded
            // video screen.
            TextButton(
                onClick = skipInApp,
                content = {
                    Text(text = stringResource(R.string.subscribe_skip_free).uppercase())
                }
            )
        }
        Spacer(Modifier.height(16.dp))
        Legal(terms, privacy)
    }
}

@Composable
private fun PriceInfo(details: SkuDetails) {
    // Any non-empty trial period enables the trial prefix, whatever its length. The number comes
    // from the digits of the ISO 8601 period: "P3D" gives 3 and "P7D" gives 7. "P1W" gives 1,
    // because the unit letter is dropped.
    val withTrial = details.freeTrialPeriod.isNotEmpty()
    val price = details.price
    // Only a period containing "P1Y" uses the yearly wording. Every other period, such as "P1W" or
    // "P1M", uses the weekly string.
    val yearly = details.subscriptionPeriod.contains("P1Y")
    // The whole formatted line is lowercased, including the price text put into it, and the period
    // picks between the yearly and weekly strings.
    val formatted = stringResource(
        if (yearly) R.string.subscribe_price_year else R.string.subscribe_price_week,
        price
    ).lowercase()
    // Trial length in days taken from the period digits, 3 if they can't be parsed
    val days = runCatching { details.freeTrialPeriod.filter { it.isDigit() }.toInt() }.getOrDefault(3)
    // The trial sentence, when present, is put directly in front of the lowercased price line, so
    // any separator has to live in the string resources.
    Text(
        modifier = Modifier,
        text =
        (if (withTrial) stringResource(R.string.subscribe_with_trial, days) else "")
                + formatted,
        color = Color.Black.copy(alpha = 0.7f),
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}

@ExperimentalPagerApi
@Composable
fun Header() {
    // Each page pairs a source drawable with its result drawable, which HeaderPage shows side by
    // side.
    val pages = listOf(
        R.drawable.walkthrough_step_1_source to R.drawable.walkthrough_step_1_result,
        R.drawable.walkthrough_step_2_source to R.drawable.walkthrough_step_2_result,
        R.drawable.walkthrough_step_3_source to R.drawable.walkthrough_step_3_result,
    )
    // Because infiniteLoop is on, currentPage + 1 keeps moving forward past the third page and
    // wraps back to the first, instead of stopping at the end.
    val pagerState = rememberPagerState(pages.size, infiniteLoop = true)
    // itemSpacing leaves a 20dp gap between neighbouring pages as they slide.
    HorizontalPager(pagerState, Modifier.fillMaxWidth(), itemSpacing = 20.dp) { page ->
        HeaderPage(pages[page])
    }
    // Advance to the next page every 2 seconds
    LaunchedEffect("autoScroll") {
        while (isActive) {
            delay(2000)
            // currentPage is read again on every tick, so after the user drags, the auto-scroll
            // continues from the page they left it on.
            pagerState.animateScrollToPage(pagerState.currentPage + 1)
        }
    }
}

/**
 * The default pair shows the first walkthrough step.
 */
@Composable
fun HeaderPage(pair: Pair<Int, Int> = R.drawable.walkthrough_step_1_source to R.drawable.walkthrough_step_1_result) {
    // The width is 70% of the available space at a 5:3 ratio. On a 360dp screen that gives 252dp
    // by 151.2dp, with two equal 126dp halves.
    Row(
        modifier = Modifier.fillMaxWidth(0.7f)
            .aspectRatio(5 / 3f)
            .border(
                4.dp,
                Brush.horizontalGradient(gradient),
                RoundedCornerShape(16.dp)
            )
            .clip(RoundedCornerShape(16.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Image(
            painter = painterResource(pair.first),
            contentDescription = null,
            modifier = Modifier.weight(1f).fillMaxHeight(),
            contentScale = ContentScale.Crop,
        )
        // The light gray background shows through any transparent pixels of the result image.
        Image(
            painter = painterResource(pair.second),
            contentDescription = null,
            modifier = Modifier.weight(1f)
                .fillMaxHeight()
                .background(Color.LightGray),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
fun Legal(terms: () -> Unit, privacy: () -> Unit) {
    // The two links are separated by the connecting word, all three in overline style.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip comes before clickable so the ripple follows the rounded shape. The padding
        // comes after clickable so the 12dp vertical margin is part of the touch target.
        Text(
            modifier = Modifier.clip(MaterialTheme.shapes.small).clickable(onClick = terms)
                .padding(vertical = 12.dp).padding(start = 4.dp),
            text = stringResource(R.string.subscribe_footer_terms),
            textDecoration = TextDecoration.Underline,
            style = MaterialTheme.typography.overline,
        )
        // The connecting word has no click handler, so only the two underlined texts react.
        Text(
            text = stringResource(R.string.subscribe_footer_and),
            style = MaterialTheme.typography.overline,
        )
        Text(
            modifier = Modifier.clip(MaterialTheme.shapes.small).clickable(onClick = privacy)
                .padding(vertical = 12.dp).padding(end = 4.dp),
            text = stringResource(R.string.subscribe_footer_policy),
            textDecoration = TextDecoration.Underline,
            style = MaterialTheme.typography.overline,
        )
    }
}

@Composable
fun Advantages(modifier: Modifier = Modifier) {
    // spacedBy puts 8dp between the four rows and none after the last one.
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The rows appear in this order, and each one resolves its own string.
        SubscribeAdvantage(stringResource(R.string.subscribe_advantage_hd))
        SubscribeAdvantage(stringResource(R.string.subscribe_advantage_infinite))
        SubscribeAdvantage(stringResource(R.string.subscribe_advantage_save_in_gallery))
        SubscribeAdvantage(stringResource(R.string.subscribe_advantage_remove_watermark))
    }
}

@Composable
fun SubscribeAdvantage(text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // A null contentDescription marks the check icon as decorative, so accessibility services
        // read only the text.
        Image(
            painter = painterResource(R.drawable.ic_verified_black_24dp),
            contentDescription = null
        )
        Text(text = text, fontSize = 14.sp)
    }
}
