/*
 * Test runner that turns on content provider installation in Robolectric's test environment before
 * each test, by calling setInstallContentProviders by reflection.
 */
package com.ralritro.cartoonme

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the Android host, doing what Android does at a process start that Robolectric
 * leaves out by default: it installs the manifest's content providers (Firebase's and WorkManager's
 * initialisers, the FileProvider) before Application.onCreate.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        // The method is looked up by name at run time, and getMethod finds public methods only,
        // throwing NoSuchMethodException if the method is absent.
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(environment, true)
        // The flag is set first, so it is in place when the superclass sets up the test
        // environment.
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
