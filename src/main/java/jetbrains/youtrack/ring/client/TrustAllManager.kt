/*
 * Answers X509 trust checks and issuer queries by forwarding each one to the JVM's default trust
 * manager, which is created on first use.
 */
package jetbrains.youtrack.ring.client

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

// Delegates to the platform default trust store
public class TrustAllManager : X509TrustManager {
    private val delegate: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the JVM's default trusted certificates.
        factory.init(null as KeyStore?)
        // first() throws NoSuchElementException if the factory yields no X509TrustManager.
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        return delegate.acceptedIssuers
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // A rejected chain surfaces as the delegate's CertificateException.
        delegate.checkServerTrusted(chain, authType)
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        delegate.checkClientTrusted(chain, authType)
    }
}
