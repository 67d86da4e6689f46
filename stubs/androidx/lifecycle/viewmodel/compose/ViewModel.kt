/*
 * Stand-in for androidx.lifecycle:lifecycle-viewmodel-compose, served only from 2.6.1, which needs
 * a newer lifecycle than Compose 1.0 fits: gives the ViewModel of the screen's ViewModelStoreOwner
 * (the activity), so a composable gets the same instance as its activity.
 */
package androidx.lifecycle.viewmodel.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewTreeViewModelStoreOwner

/**
 * Unlike the library's viewModel(), this takes no key or factory argument.
 */
@Composable
inline fun <reified VM : ViewModel> viewModel(): VM =
    ViewModelProvider(ViewTreeViewModelStoreOwner.get(LocalView.current)!!).get(VM::class.java)
