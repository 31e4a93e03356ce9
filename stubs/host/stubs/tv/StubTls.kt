// Part of the TV stand-in servers: the TLS context for a stand-in of an https host, from the
// self-signed stub certificate in stubs/certs (which the test JVM trusts).
package stubs.tv

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

internal fun stubServerSslContext(): SSLContext {
    val password = "changeit".toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12").apply {
        File("stubs/certs/stub-server.p12").inputStream().use { load(it, password) }
    }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        .apply { init(keyStore, password) }
        .keyManagers
    return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
}
