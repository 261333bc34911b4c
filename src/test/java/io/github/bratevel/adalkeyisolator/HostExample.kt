/*
 * Runs the whole sequence once and prints each outcome. It first waits for the start-up report,
 * then does the key work, waits for a report whose rewrite_count is above zero, pings, and waits
 * until a different Bundle object arrives, which shows that the ping alone produced a new report.
 */
package io.github.bratevel.adalkeyisolator

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

// The start: it does the host's part. It loads MainHook as a framework would, does the app's key
// work through the hooks, pings, and prints what the app got back and what the status provider
// received. Run it with: mvn -B -q test -Dtest=HostExample
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        // Sends android.util.Log output, including the status provider's log of each report, to
        // standard output.
        ShadowLog.stream = System.out
        val host = AppHost()
        host.start()
        // Waits for the first report, sent during onCreate, before any key work.
        host.awaitReport()

        // PKCS12 keeps its aliases in lower case.
        for (type in listOf("AndroidKeyStore", "PKCS12")) {
            println("$type holds ${host.keyStore(type, "AdalKey", "OtherKey").aliases().toList()}")
        }
        println("KeyGenParameterSpec alias: ${host.keyGenSpecAlias("AdalKey")}")
        println("KeyPairGeneratorSpec alias: ${host.keyPairSpecAlias("AdalKey")}")
        println("MSAL factory provider alias: ${host.factoryProviderAlias("AdalKey")}")
        println("MSAL wrapped provider alias: ${host.wrappedProviderAlias("AdalKey")}")
        println("MSAL getAlias(): ${host.hookedGetAlias("AdalKey")}")

        val beforePing = host.awaitReport { it.getInt("rewrite_count") > 0 }
        host.ping()
        host.awaitReport { it !== beforePing }
    }
}
