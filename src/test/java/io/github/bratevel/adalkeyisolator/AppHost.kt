package io.github.bratevel.adalkeyisolator

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyStore
import java.util.Date
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.StatusProviderStandIn
import stubs.XposedFramework

// Plays the host for HostExample and the tests: the framework stand-in loads MainHook into
// Robolectric's application, and the app's calls go through it.
class AppHost(val fw: XposedFramework = XposedFramework()) {
    /**
     * The app's own package; it is the key in status.reports and the suffix the tests expect in
     * renamed aliases.
     */
    val app: Application = RuntimeEnvironment.getApplication()
    val pkg: String = app.packageName
    val status: StatusProviderStandIn =
        Robolectric.setupContentProvider(StatusProviderStandIn::class.java, "io.github.example.adalkeyisolator.status")
    /**
     * A getter, so it reads the list after init has run loadModules; single() throws if the list
     * does not hold exactly one module.
     */
    val module get() = fw.modules.single() as MainHook

    // MSAL's classes come from an AAR, which only the test run's class path holds.
    private val wrapped = msal("AndroidWrappedKeyProvider")
    /**
     * Looked up once and reused by both wrapped-provider helpers, which pass (alias, "adal", app).
     */
    private val wrappedCtor = wrapped.getConstructor(String::class.java, String::class.java, Context::class.java)

    init {
        // Must run before loadModules and any KeyStore.getInstance("AndroidKeyStore"), since
        // Robolectric offers no provider of that name.
        AndroidKeyStoreStandIn.install()
        // Sets the version name that the report's version_name must carry, which MainHookTest
        // checks as "1.0-example".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(pkg).versionName = "1.0-example"
        fw.loadModules()
    }

    fun start(loader: ClassLoader = app.classLoader) {
        // "android" goes first and hooks nothing (MainHookTest asserts this); the app's package,
        // flagged as first, is the one that installs the hooks.
        fw.packageReady("android", true, loader)
        fw.packageReady(pkg, true, loader)
        // Runs last, so its interceptor exists by then; MainHookTest shows this is where the ping
        // receiver is registered and the first report sent.
        onCreate()
    }

    fun onCreate() = fw.call(Application::class.java.getDeclaredMethod("onCreate"), app)

    fun ping() {
        // sendBroadcast only queues the delivery on the main looper; idle() runs it, so
        // PingReceiver has fired by the time ping returns, though the report it starts may land
        // later.
        app.sendBroadcast(Intent(MainHook.ACTION_PING))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Stores and reads back a secret key under each alias through the hooked KeyStore methods. */
    fun keyStore(type: String, vararg aliases: String): KeyStore {
        // A KeyStore must be loaded before setEntry; load(null, null) starts it empty.
        val ks = KeyStore.getInstance(type).apply { load(null, null) }
        val password = "password".toCharArray()
        val protection = if (type == "PKCS12") KeyStore.PasswordProtection(password) else null
        // Both methods are reached by reflection so that fw.call can route them past the KeyStore
        // hooks.
        val setEntry = KeyStore::class.java.getMethod(
            "setEntry", String::class.java, KeyStore.Entry::class.java, KeyStore.ProtectionParameter::class.java,
        )
        val getKey = KeyStore::class.java.getMethod("getKey", String::class.java, CharArray::class.java)
        for (alias in aliases) {
            fw.call(setEntry, ks, alias, KeyStore.SecretKeyEntry(SecretKeySpec(ByteArray(16), "AES")), protection)
            // The read uses the caller's alias too, so when the write was renamed the key is found
            // only if getKey is renamed the same way; otherwise the run fails here.
            if (fw.call(getKey, ks, alias, password) == null) fail("$type lost the key of $alias")
        }
        // The store is returned so callers can list the aliases under which the keys actually
        // ended up.
        return ks
    }

    fun keyGenSpecAlias(alias: String): String {
        val ctor = KeyGenParameterSpec.Builder::class.java.getConstructor(String::class.java, Int::class.java)
        // Only the Builder constructor passes the hooks; build() and keystoreAlias then show which
        // alias the builder kept.
        return (fw.call(ctor, null, alias, KeyProperties.PURPOSE_ENCRYPT) as KeyGenParameterSpec.Builder).build().keystoreAlias
    }

    @Suppress("DEPRECATION")
    fun keyPairSpecAlias(alias: String): String {
        // Subject, serial number and start and end dates are set directly, as build() rejects a
        // spec without them; only setAlias below goes through the framework and can be renamed.
        val builder = KeyPairGeneratorSpec.Builder(app).setSubject(X500Principal("CN=$alias"))
            .setSerialNumber(BigInteger.ONE).setStartDate(Date(0)).setEndDate(Date())
        fw.call(KeyPairGeneratorSpec.Builder::class.java.getMethod("setAlias", String::class.java), builder, alias)
        return builder.build().keystoreAlias
    }

    fun factoryProviderAlias(alias: String): Any? {
        val factory = msal("KeyStoreBackedSecretKeyProviderFactory")
        val create = factory.getMethod("create", String::class.java, String::class.java, Context::class.java)
        // The factory is a Kotlin object, so its static INSTANCE field is the receiver for
        // create(alias, "adal", app).
        return aliasOf(fw.call(create, factory.getField("INSTANCE").get(null), alias, "adal", app))
    }

    /**
     * The alias is read by plain reflection, so getAlias's own hook does not run and the result
     * shows what the constructor hook alone did; a null alias is passed on as is.
     */
    fun wrappedProviderAlias(alias: String?) = aliasOf(fw.call(wrappedCtor, null, alias, "adal", app))

    /** Calls the hooked getAlias() of a provider made, unhooked, with this alias. */
    fun hookedGetAlias(alias: String) = fw.call(wrapped.getMethod("getAlias"), wrappedCtor.newInstance(alias, "adal", app))

    /** Waits, with a bound, for the latest report of the app that matches. */
    fun awaitReport(match: (Bundle) -> Boolean = { true }): Bundle {
        // Polls every 5 ms for up to 10 s; since only the latest Bundle per package is kept, match
        // must accept that one, e.g. by object identity against an earlier report.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            status.reports[pkg]?.takeIf(match)?.let { return it }
            Thread.sleep(5)
        }
        // An AssertionError, so JUnit counts a timeout as a failed test.
        throw AssertionError("no matching report from $pkg")
    }

    companion object {
        /**
         * The given name is appended to MSAL's crypto package; Class.forName throws
         * ClassNotFoundException when the class is not on the class path.
         */
        fun msal(name: String): Class<*> = Class.forName("com.microsoft.identity.common.crypto.$name")

        /**
         * The !! throws NullPointerException for a null provider; the call is plain reflection, so
         * no getAlias hook runs.
         */
        fun aliasOf(provider: Any?) = provider!!.javaClass.getMethod("getAlias").invoke(provider)
    }
}
