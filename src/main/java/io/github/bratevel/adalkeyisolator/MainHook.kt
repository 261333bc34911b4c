/*
 * Rewrites the shared keystore alias "AdalKey" to a per-package alias such as
 * "AdalKey_com.example.app" inside each hooked app process, so every app gets its own key entry.
 * onPackageReady fixes the target package, installs the platform KeyStore and key-spec hooks once,
 * the Application.onCreate hook once, and the MSAL crypto hooks once per class loader. Every
 * interceptor goes through proceedWithReplacedAlias or a getAlias return wrapper, and both count
 * rewrites in shared atomic fields. Status can only be pushed to the content provider after the
 * onCreate hook has captured a context; earlier reportStatusAsync calls return without doing
 * anything.
 */
package io.github.bratevel.adalkeyisolator

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.security.KeyStore
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@Suppress("unused")
class MainHook : XposedModule() {

    /**
     * One-shot guards: compareAndSet lets exactly one caller install each group of process-wide
     * hooks or write the first-rewrite log.
     */
    private val bootHooked = AtomicBoolean(false)
    private val appHooked = AtomicBoolean(false)
    private val firstRewriteLogged = AtomicBoolean(false)
    /**
     * Compares loaders by identity rather than equals(), and is only touched inside synchronized
     * blocks in hookMicrosoftProviders.
     */
    private val hookedClassLoaders: MutableSet<ClassLoader> =
        Collections.newSetFromMap(IdentityHashMap())

    /**
     * Labels are deduplicated, so the same MSAL entry point hooked in two loaders appears once
     * here but counts twice in msalHookCount.
     */
    private val msalHookLabels = CopyOnWriteArraySet<String>()
    private val bootHookCount = AtomicInteger(0)
    private val msalHookCount = AtomicInteger(0)
    private val rewriteCount = AtomicInteger(0)

    /**
     * Volatile because hook callbacks write these and the reporter thread reads them.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var lastError: String? = null
    @Volatile private var cachedVersionName: String = ""
    @Volatile private var targetPackage: String? = null

    override fun onPackageReady(
        param: XposedModuleInterface.PackageReadyParam,
    ) {
        super.onPackageReady(param)
        val packageName = param.packageName
        if (packageName == "system" || packageName == "android") return
        // The first non-system package seen becomes the target for the whole process, so later
        // packages loaded into it reuse its alias.
        if (targetPackage == null && param.isFirstPackage) targetPackage = packageName
        val p = targetPackage ?: packageName
        val newAlias = "${ADAL_KEY_ALIAS}_$p"

        // Platform classes are shared by all loaders, so these hooks are installed once, with the
        // alias computed at that moment.
        if (param.isFirstPackage && bootHooked.compareAndSet(false, true)) {
            hookAndroidKeyStore(newAlias)
        }

        if (appHooked.compareAndSet(false, true)) hookApplicationOnCreate(p)
        // Runs on every call; the per-loader check inside makes repeated calls for the same loader
        // do nothing.
        hookMicrosoftProviders(newAlias, p, param.classLoader)
    }

    /**
     * The hook lets the original onCreate run first, then keeps the context of only the first
     * Application seen. Any failure to install goes into lastError.
     */
    private fun hookApplicationOnCreate(packageName: String) = runCatching {
        val m = Application::class.java.getDeclaredMethod("onCreate")
        hook(m).intercept { chain ->
            val ret = chain.proceed()
            val app = chain.thisObject as? Application

            if (app != null && appContext == null) {
                // applicationContext can still be null this early, so the Application itself is
                // used instead.
                val ctx = app.applicationContext ?: app
                appContext = ctx
                // Left empty on failure; buildStatusBundle tries again while it is empty.
                cachedVersionName = runCatching {
                    ctx.packageManager
                        .getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
                        .versionName.orEmpty()
                }.getOrDefault("")
                registerPingReceiver(app, packageName)
                reportStatusAsync(packageName)
            }
            ret
        }
    }.onFailure { t ->
        recordError("Application.onCreate hook failed: ${t.message}")
    }

    private fun hookAndroidKeyStore(newAlias: String) {
        runCatching {
            // Keeps every overload whose first parameter is a String alias, for example both
            // setEntry and getEntry with extra parameters.
            val keyStoreMethods = KeyStore::class.java.declaredMethods
                .filter { it.name in KEYSTORE_ALIAS_METHODS && it.parameterTypes.firstOrNull() == String::class.java }

            keyStoreMethods.forEach { method ->
                // Only calls on the AndroidKeyStore provider are rewritten
                hook(method).intercept { chain ->
                    proceedWithReplacedAlias(chain, 0, newAlias, true)
                }
            }

            bootHookCount.addAndGet(keyStoreMethods.size)
            logBoth(Log.INFO, "Hooked KeyStore (${keyStoreMethods.size} methods) -> $newAlias", null)
        }.onFailure { t -> recordError("Failed to hook java.security.KeyStore: ${t.message}", t) }

        // KeyGenParameterSpec.Builder has no KeyStore receiver to check, so any constructor whose
        // first argument is "AdalKey" is rewritten.
        runCatching {
            val builderClass = Class.forName("android.security.keystore.KeyGenParameterSpec\$Builder")
            val builderCtors = builderClass.declaredConstructors
                .filter { it.parameterTypes.firstOrNull() == String::class.java }

            builderCtors.forEach { ctor ->
                hook(ctor).intercept { chain ->
                    proceedWithReplacedAlias(chain, 0, newAlias)
                }
            }

            bootHookCount.addAndGet(builderCtors.size)
            logBoth(Log.INFO, "Hooked KeyGenParameterSpec.Builder (${builderCtors.size} ctors)", null)
        }.onFailure { t -> recordError("Failed to hook KeyGenParameterSpec.Builder: ${t.message}", t) }

        // A failure here is only logged as a warning and not added to lastError, so it never shows
        // up in the status "error" field.
        runCatching {
            @Suppress("DEPRECATION")
            val builderClass = Class.forName("android.security.KeyPairGeneratorSpec\$Builder")
            val setAlias = builderClass.getDeclaredMethod("setAlias", String::class.java)

            hook(setAlias).intercept { chain ->
                proceedWithReplacedAlias(chain, 0, newAlias)
            }
            bootHookCount.incrementAndGet()
            logBoth(Log.INFO, "Hooked KeyPairGeneratorSpec.Builder.setAlias", null)
        }.onFailure { t ->
            logBoth(Log.WARN, "KeyPairGeneratorSpec.Builder.setAlias unavailable", t)
        }
    }

    private fun hookMicrosoftProviders(
        newAlias: String,
        packageName: String,
        loader: ClassLoader,
    ) {
        // add returns false for a loader that was already processed, which ends the call before
        // any duplicate hooks are made.
        synchronized(hookedClassLoaders) {
            if (!hookedClassLoaders.add(loader)) {
                return
            }
        }

        var hookCount = 0

        // Missing MSAL classes are skipped silently
        runCatching {
            // Argument 0 of create is compared against the shared alias; the Context overload is
            // the only one hooked.
            val factoryClass = loader.loadClass(CLS_PROVIDER_FACTORY)
            val create = factoryClass.getDeclaredMethod(
                "create",
                String::class.java,
                String::class.java,
                Context::class.java,
            )

            hook(create).intercept { chain ->
                proceedWithReplacedAlias(chain, 0, newAlias)
            }
            msalHookLabels.add("Factory.create")
            hookCount = 1
        }

        runCatching {
            val providerClass = loader.loadClass(CLS_KEYSTORE_PROVIDER)
            providerClass.declaredConstructors
                .filter { c ->
                    val p = c.parameterTypes
                    // Only constructors that start with (Context, String, …) qualify, which is why
                    // index 1 is rewritten below.
                    p.size >= 2 && p[0] == Context::class.java && p[1] == String::class.java
                }
                .forEach { ctor ->
                    // The alias is the second constructor argument, after the Context
                    hook(ctor).intercept { chain ->
                        proceedWithReplacedAlias(chain, 1, newAlias)
                    }
                    msalHookLabels.add("KeyStoreProvider(ctor)")
                    hookCount++
                }

            // Adds 0 when getAlias is missing or does not return String, and 1 otherwise.
            hookCount += hookGetAliasMethod(providerClass, newAlias, "KeyStoreProvider")
        }

        runCatching {
            val wkClass = loader.loadClass(CLS_WRAPPED_PROVIDER)
            wkClass.declaredConstructors
                .filter { it.parameterTypes.firstOrNull() == String::class.java }
                .forEach { ctor ->
                    hook(ctor).intercept { chain ->
                        proceedWithReplacedAlias(chain, 0, newAlias)
                    }
                    msalHookLabels.add("WrappedProvider(ctor)")
                    hookCount++
                }

            hookCount += hookGetAliasMethod(wkClass, newAlias, "WrappedProvider")
        }

        // Loaders without any of the three classes add nothing and produce no log line.
        if (hookCount > 0) {
            msalHookCount.addAndGet(hookCount)
            logBoth(
                Log.INFO,
                "Hooked $hookCount MSAL KeyProvider entry points for $packageName -> $newAlias",
                null,
            )
        }
    }

    /**
     * Only looks at methods declared on clazz itself. The hook changes the return value rather
     * than the argument: "AdalKey" becomes newAlias, and any other value passes through unchanged.
     */
    private fun hookGetAliasMethod(clazz: Class<*>, newAlias: String, labelOwner: String): Int {
        val m = runCatching { clazz.getDeclaredMethod("getAlias") }.getOrNull()
            ?: return 0
        if (m.returnType != String::class.java) return 0

        hook(m).intercept { chain ->
            val result = chain.proceed()
            if (result == ADAL_KEY_ALIAS) {
                onAliasRewritten(newAlias)
                newAlias
            } else {
                result
            }
        }
        msalHookLabels.add("$labelOwner.getAlias")
        return 1
    }

    private fun registerPingReceiver(app: Application, packageName: String) {
        // Only the main process, whose name equals the package name, registers a receiver; a
        // process such as "pkg:remote" is skipped.
        if (Application.getProcessName() != packageName) return
        runCatching {
            app.registerReceiver(
                PingReceiver(this@MainHook, packageName),
                IntentFilter(ACTION_PING),
                Context.RECEIVER_EXPORTED,
            )
        }.onFailure { t -> recordError("Ping receiver failed: ${t.message}", t) }
    }

    fun reportStatusAsync(packageName: String?) {
        val ctx = appContext ?: return
        // Does nothing until onCreate has stored a context, and only runs in the main process.
        if (packageName == null || Application.getProcessName() != packageName) return
        // The provider call runs off the caller's thread, and runCatching swallows any failure,
        // such as the provider not being installed.
        val worker = Thread({
            runCatching {
                ctx.contentResolver.call(
                    Uri.parse("content://io.github.example.adalkeyisolator.status"),
                    "report",
                    packageName,
                    buildStatusBundle(packageName),
                )
            }
        }, "AdalKeyStatusReporter")
        // Daemon, so a pending report never keeps the process alive.
        worker.isDaemon = true
        worker.start()
    }

    fun buildStatusBundle(packageName: String): Bundle {
        val ctx = appContext
        // Retries the version lookup that may have failed inside onCreate.
        if (cachedVersionName.isEmpty() && ctx != null) {
            cachedVersionName = runCatching {
                ctx.packageManager
                    .getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
                    .versionName.orEmpty()
            }.getOrElse { "" }
        }
        // Sorted so that the order is stable. Example: 14 KeyStore hooks with labels
        // Factory.create and WrappedProvider.getAlias give "KeyStore=14 | MSAL=[Factory.create,
        // WrappedProvider.getAlias]".
        val hookDetail = if (msalHookLabels.isEmpty()) "none"
            else msalHookLabels.sorted().joinToString(", ")
        return Bundle().apply {
            // Each counter is read on its own, so the values are not one consistent snapshot while
            // hooks are still firing.
            putInt("boot_hooks", bootHookCount.get())
            putInt("msal_hooks", msalHookCount.get())
            putInt("rewrite_count", rewriteCount.get())
            putString("process_name", Application.getProcessName())
            putString("version_name", cachedVersionName)
            putString("hook_details", "KeyStore=${bootHookCount.get()} | MSAL=[$hookDetail]")
            putString("error", lastError.orEmpty())
        }
    }

    // Replaces the argument at aliasArgIndex with newAlias when it is the shared ADAL alias
    private fun proceedWithReplacedAlias(
        chain: XposedInterface.Chain,
        aliasArgIndex: Int,
        newAlias: String,
        androidKeyStoreOnly: Boolean = false,
    ): Any? {
        // Calls on other store types, or on a receiver that is not a KeyStore, go through
        // unchanged.
        if (androidKeyStoreOnly) {
            val ks = chain.thisObject as? KeyStore ?: return chain.proceed()
            if (!ANDROID_KEY_STORE.equals(ks.type, ignoreCase = true)) {
                return chain.proceed()
            }
        }
        // Only an exact match is rewritten; a null argument or an already rewritten "AdalKey_x" is
        // passed on as is.
        if (chain.getArg(aliasArgIndex) == ADAL_KEY_ALIAS) {
            onAliasRewritten(newAlias)
            // The original call runs with a copied array in which only the alias slot has been
            // replaced.
            val newArgs = chain.args.toTypedArray()
            newArgs[aliasArgIndex] = newAlias
            return chain.proceed(newArgs)
        }
        return chain.proceed()
    }

    /**
     * Every rewrite increments the counter, but only the first one logs and triggers a status
     * report. If it comes before onCreate, that report is skipped, and onCreate sends its own
     * report.
     */
    private fun onAliasRewritten(newAlias: String) {
        rewriteCount.incrementAndGet()
        if (firstRewriteLogged.compareAndSet(false, true)) {
            logBoth(Log.INFO, "Rewriting alias 'AdalKey' -> '$newAlias'", null)
            reportStatusAsync(targetPackage)
        }
    }

    /**
     * Writes the message to both the Xposed framework log and logcat; for logcat, the stack trace
     * is appended to the message text.
     */
    private fun logBoth(level: Int, message: String, t: Throwable?) {
        if (t != null) {
            log(level, TAG, message, t)
            Log.println(level, TAG, "$message\n${Log.getStackTraceString(t)}")
        } else {
            log(level, TAG, message)
            Log.println(level, TAG, message)
        }
    }

    private fun recordError(message: String, t: Throwable? = null) {
        // Errors accumulate: "A" followed by "B" gives "A; B".
        lastError = if (lastError.isNullOrEmpty()) message else "$lastError; $message"
        logBoth(Log.ERROR, message, t)
    }

    companion object {
        private const val TAG = "OfficeAdalKeyIsolator"
        private const val ADAL_KEY_ALIAS = "AdalKey"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"

        const val ACTION_PING = "io.github.example.adalkeyisolator.ACTION_PING"

        private const val CLS_PROVIDER_FACTORY =
            "com.microsoft.identity.common.crypto.KeyStoreBackedSecretKeyProviderFactory"
        private const val CLS_KEYSTORE_PROVIDER =
            "com.microsoft.identity.common.crypto.KeyStoreBackedSecretKeyProvider"
        private const val CLS_WRAPPED_PROVIDER =
            "com.microsoft.identity.common.crypto.AndroidWrappedKeyProvider"

        /**
         * KeyStore methods whose first String parameter is treated as the entry alias.
         */
        private val KEYSTORE_ALIAS_METHODS = setOf(
            "containsAlias", "deleteEntry", "getEntry", "setEntry", "getKey",
            "setKeyEntry", "getCertificate", "getCertificateChain",
            "setCertificateEntry", "isKeyEntry", "isCertificateEntry",
            "getCreationDate",
        )
    }
}
