// Stand-in for the Android Keystore, a device service that Robolectric lacks: an in-memory
// KeyStoreSpi behind a java.security.Provider named AndroidKeyStore. Each KeyStore keeps its secret
// keys under the alias that it is given; it keeps no certificates, since no caller stores one.
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Spi::class.java.name)
    }

    class Spi : KeyStoreSpi() {
        private val keys = LinkedHashMap<String, Key>()

        /**
         * Any entry that is not a SecretKeyEntry throws ClassCastException here, while the Android
         * Keystore also takes private key entries; the protection argument is ignored.
         */
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) =
            engineSetKeyEntry(alias, (entry as KeyStore.SecretKeyEntry).secretKey, null, null)

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }

        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        /**
         * Always null here; the Android Keystore gives the creation date of an entry it holds.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("No certificates")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw KeyStoreException("No encoded keys")
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw KeyStoreException("Not storable")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    companion object {
        /** Security providers are JVM-wide, so the stand-in is inserted once, first. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.insertProviderAt(AndroidKeyStoreStandIn(), 1)
        }
    }
}
