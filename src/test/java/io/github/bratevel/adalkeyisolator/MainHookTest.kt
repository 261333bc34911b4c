/*
 * Checks MainHook's behaviour through AppHost: which packages get hooks, which aliases are renamed
 * from "AdalKey" to "AdalKey_" plus the app's package, how often MSAL is hooked per class loader,
 * and what the status reports hold. Most tests call host.start() first; the ones that announce
 * packages themselves test the cases start() does not cover. Reports are read with awaitReport,
 * while counters are read synchronously with buildStatusBundle.
 */
package io.github.bratevel.adalkeyisolator

import android.app.Application
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import io.github.bratevel.adalkeyisolator.AppHost.Companion.aliasOf
import io.github.bratevel.adalkeyisolator.AppHost.Companion.msal
import java.lang.reflect.Executable
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.XposedFramework

@RunWith(RobolectricTestRunner::class)
class MainHookTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own framework, module and hooks;
     * the keystore provider stays JVM-wide, but each KeyStore.getInstance starts from an empty
     * map.
     */
    private val host = AppHost()
    /**
     * For a package named com.example.app this is "AdalKey_com.example.app".
     */
    private val newAlias = "AdalKey_${host.pkg}"

    @Test
    fun skipsSystemPackagesAndKeepsTheFirstPackageSuffix() {
        val loader = host.app.classLoader
        host.fw.packageReady("system", true, loader)
        host.fw.packageReady("android", true, loader)
        // Neither "system" nor "android" leaves any hook, not even on KeyStore.
        assertTrue(host.fw.hooks.isEmpty())

        host.fw.packageReady(host.pkg, true, loader)
        // A later package, in a loader of its own, gets MSAL hooks with the first package's alias.
        host.fw.packageReady("com.example.later", false, object : ClassLoader(loader) {})
        assertEquals(newAlias, host.hookedGetAlias("AdalKey"))
    }

    @Test
    fun rewritesOnlyAdalKeyInAndroidKeyStore() {
        host.start()
        assertEquals(listOf(newAlias, "OtherKey"), host.keyStore("AndroidKeyStore", "AdalKey", "OtherKey").aliases().toList())
        // PKCS12 is not renamed; it stores the alias lower-cased by itself.
        assertEquals(listOf("adalkey"), host.keyStore("PKCS12", "AdalKey").aliases().toList())
    }

    @Test
    fun rewritesKeySpecAliases() {
        host.start()
        assertEquals(newAlias, host.keyGenSpecAlias("AdalKey"))
        assertEquals(newAlias, host.keyPairSpecAlias("AdalKey"))
    }

    @Test
    fun rewritesMsalEntryPointsOnlyForAdalKey() {
        host.start()
        assertEquals(newAlias, host.factoryProviderAlias("AdalKey"))
        assertEquals(newAlias, host.wrappedProviderAlias("AdalKey"))
        assertEquals(newAlias, host.hookedGetAlias("AdalKey"))
        val ctor = msal("KeyStoreBackedSecretKeyProvider")
            .getConstructor(Context::class.java, String::class.java, String::class.java)
        // This provider takes (Context, alias, "adal"), an argument order unlike the wrapped one;
        // the alias is read without its getAlias hook.
        assertEquals(newAlias, aliasOf(host.fw.call(ctor, null, host.app, "AdalKey", "adal")))

        // A null alias reaches MSAL's own null check unchanged.
        assertThrows(NullPointerException::class.java) { host.wrappedProviderAlias(null) }
        // Only AdalKey is renamed; any other alias passes through unchanged.
        assertEquals("OtherKey", host.hookedGetAlias("OtherKey"))
        // Four renames: the factory create, the wrapped constructor, getAlias of "AdalKey" and the
        // KeyStore-backed constructor; the null alias and OtherKey add none.
        assertEquals(4, host.module.buildStatusBundle(host.pkg).getInt("rewrite_count"))
    }

    @Test
    fun hooksMsalOncePerClassLoader() {
        host.fw.packageReady(host.pkg, true, ClassLoader.getPlatformClassLoader())
        // The platform loader cannot see MSAL's classes, so no MSAL hook is made and the details
        // end in "MSAL=[none]".
        assertTrue(host.module.buildStatusBundle(host.pkg).getString("hook_details")!!.endsWith("MSAL=[none]"))

        host.fw.packageReady(host.pkg, true, host.app.classLoader)
        host.fw.packageReady(host.pkg, true, host.app.classLoader)
        // A second packageReady with the same loader adds nothing, so the count stays at the five
        // entry points listed in hook_details.
        assertEquals(5, host.module.buildStatusBundle(host.pkg).getInt("msal_hooks"))
    }

    @Test
    fun onCreateRegistersThePingReceiverAndReports() {
        host.start()
        // single() also fails if onCreate registered more than one receiver.
        assertTrue(shadowOf(host.app).registeredReceivers.single().broadcastReceiver is PingReceiver)
        val report = host.awaitReport()
        assertEquals(host.pkg, report.getString("process_name"))
        assertEquals("1.0-example", report.getString("version_name"))
    }

    @Test
    fun otherProcessNeitherRegistersNorReports() {
        // Only some other package is ever announced, never the app's own, so the following
        // onCreate must neither register a receiver nor send a report.
        host.fw.packageReady("com.example.other", true, host.app.classLoader)
        host.onCreate()
        assertTrue(shadowOf(host.app).registeredReceivers.isEmpty())
        assertTrue(host.status.reports.isEmpty())
    }

    @Test
    fun reportsStatusAndReportsAgainOnTheFirstRewrite() {
        host.start()
        val report = host.awaitReport()
        // Fifteen KeyStore hooks, matching "KeyStore=15" in hook_details below; with no key work
        // done yet, rewrite_count is 0 and error is empty.
        assertEquals(15, report.getInt("boot_hooks"))
        assertEquals(5, report.getInt("msal_hooks"))
        assertEquals(0, report.getInt("rewrite_count"))
        assertEquals("", report.getString("error"))
        assertEquals(
            "KeyStore=15 | MSAL=[Factory.create, KeyStoreProvider(ctor), KeyStoreProvider.getAlias, " +
                "WrappedProvider(ctor), WrappedProvider.getAlias]",
            report.getString("hook_details"),
        )
        // One renamed spec alias is enough for a new report, with rewrite_count 1, to arrive
        // without a ping.
        host.keyGenSpecAlias("AdalKey")
        host.awaitReport { it.getInt("rewrite_count") == 1 }
    }

    @Test
    fun pingReportsAgain() {
        host.start()
        val first = host.awaitReport()
        host.ping()
        host.awaitReport { it !== first }
    }

    @Test
    fun joinsHookFailuresAndLogsToBoth() {
        val logged = mutableListOf<String>()
        // Every method and constructor of these two classes fails to hook, while all other hooks
        // go ahead.
        val refused = setOf(KeyStore::class.java, KeyGenParameterSpec.Builder::class.java)
        val host = AppHost(object : XposedFramework() {
            override fun hook(origin: Executable) =
                if (origin.declaringClass in refused) error("refused") else super.hook(origin)

            override fun log(priority: Int, tag: String, msg: String, tr: Throwable?) {
                logged += msg
            }
        })
        host.start()
        // The failures are joined with "; " in the order KeyStore, then the Builder, and the
        // Builder is named by its short name.
        assertEquals(
            "Failed to hook java.security.KeyStore: refused; Failed to hook KeyGenParameterSpec.Builder: refused",
            host.awaitReport().getString("error"),
        )
        // Every message given to the framework log must also appear, in the same order, as the
        // first line of an android.util.Log entry under the module's tag.
        assertEquals(4, logged.size)
        assertEquals(logged, ShadowLog.getLogsForTag("OfficeAdalKeyIsolator").map { it.msg.substringBefore('\n') })
    }
}
