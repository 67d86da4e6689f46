/*
 * Function object that forwards every invocation straight to the wrapped back callback.
 */
package com.ralritro.cartoonme

private class ToonMeBackAction(private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() {
        onBack.invoke()
    }
}
