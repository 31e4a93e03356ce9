// Stand-in for a device's app start order under Robolectric: Android creates the app's manifest
// content providers (among them androidx.startup's InitializationProvider, which initialises
// WorkManager) before Application.onCreate, while Robolectric's runner creates them only on first
// use. This runner has Robolectric's test environment install them first, as a device does.
package stubs.tv

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

class ProvidersFirstTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // The environment's class lives in the sandbox's class loader, hence the reflective call.
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
