package com.example.chatflare

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * RobolectricTestRunner that starts each test as a new process would: the process-wide
 * singletons (the database stand-in among them) are dropped before the Application is created,
 * and the ContentProviders declared in the manifest are installed before Application.onCreate, as
 * Android does (Robolectric 4.18 has the switch, AndroidTestEnvironment.setInstallContentProviders,
 * but leaves it off). Needed for androidx.startup's InitializationProvider, which initialises
 * ProcessLifecycleOwner.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = sandbox.robolectricClassLoader
        listOf(
            "com.example.chatflare.VersionChecker",
            "com.example.chatflare.AuthStateManager",
            "com.example.chatflare.AuthenticationManager",
            "com.google.firebase.firestore.FirebaseFirestore"
        ).forEach { name ->
            val field = loader.loadClass(name).getDeclaredField("instance").apply { isAccessible = true }
            field.get(null)?.let { old -> old.javaClass.methods.find { it.name == "stopPeriodicCheck" }?.invoke(old) }
            field.set(null, null)
        }
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
