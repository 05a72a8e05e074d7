/*
 * Checks a reCAPTCHA token by posting it, with the configured private key, to a verification
 * endpoint and reading the JSON verdict. validate rejects a null token and sends a form through a
 * lazily built, pooled HTTP client. Any transport error, or a false "success" field, becomes a
 * CaptchaAuthException carrying the same localized message. The public-key and set-up checks read
 * the same stored configuration that supplies the secret.
 */
package jetbrains.youtrack.ring.impl

import com.google.gson.JsonParser
import java.net.URI
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import jetbrains.youtrack.api.ring.CaptchaAuthException
import jetbrains.youtrack.api.ring.ReCaptcha
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.ring.Localization
import jetbrains.youtrack.ring.persistence.XdReCaptchaConfig
import mu.KLogging
import org.apache.commons.io.IOUtils
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.apache.http.client.config.RequestConfig
import org.apache.http.config.SocketConfig
import org.apache.http.message.BasicNameValuePair
import org.glassfish.jersey.uri.UriComponent
import org.springframework.stereotype.Service

@Service("reCaptcha")
class ReCaptchaImpl : ReCaptcha {

    companion object : KLogging()
    /**
     * Read on every access rather than once, so a changed system property takes effect on the next
     * validation. Falls back to Google's siteverify URL when the property is unset.
     */
    private val VERIFY_URL get() = System.getProperty("jetbrains.youtrack.recaptcha.verifyUrl", "https://www.google.com/recaptcha/api/siteverify")

    /**
     * Built on first use and then shared by all calls. 10 seconds (10000 ms) bounds connecting,
     * reading and waiting for a pooled connection, and also caps how long a pooled connection
     * lives.
     */
    private val client: CloseableHttpClient by lazy {
        val timeout = TimeUnit.SECONDS.toMillis(10).toInt()
        val requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .build()

        val connManager = PoolingHttpClientConnectionManager(
                timeout.toLong(), TimeUnit.MILLISECONDS)
        /**
         * Connections idle for more than 3 seconds are checked before reuse, so a stale socket is
         * not handed to a request.
         */
        connManager.setValidateAfterInactivity(TimeUnit.SECONDS.toMillis(3).toInt())
        val socketConfig = SocketConfig.custom().setSoTimeout(timeout).build()
        connManager.setDefaultSocketConfig(socketConfig)
        val maxConnTotal = 100
        connManager.setMaxTotal(maxConnTotal)
        HttpClientBuilder.create()
                .setConnectionManager(connManager)
                .setMaxConnTotal(maxConnTotal)
                .setDefaultRequestConfig(requestConfig)
                .setSSLContext(createSSLContext())
                .useSystemProperties()
                .build()
    }

    override fun validate(reCaptchaResponse: String?) {
        if (reCaptchaResponse == null) {
            throw CaptchaAuthException(Localization.captchaNotPassedError.localizedMessage)
        }

        val post = HttpPost(URI.create(VERIFY_URL))
        val parameters = listOf(
                BasicNameValuePair("secret", UriComponent.encodeTemplateNames(XdReCaptchaConfig.get().privateKey)),
                BasicNameValuePair("response", UriComponent.encodeTemplateNames(reCaptchaResponse))
        )
        post.entity = UrlEncodedFormEntity(parameters)

        val responseString = try {
            // use closes the response, which returns its connection to the pool.
            client.execute(post).use { response -> IOUtils.toString(response.entity.content) }
        } catch (e: Throwable) {
            logger.error("Error during captcha validation", e)
            throw CaptchaAuthException(Localization.captchaNotPassedError.localizedMessage)
        }

        val responseJson = JsonParser().parse(responseString).asJsonObject
        val success: Boolean = responseJson.get("success").asBoolean
        if (!success) {
            // error-codes is optional. Only the first code is logged, or null when there is none.
            val errors = responseJson.get("error-codes")?.asJsonArray ?: ArrayList<String>()
            logger.debug("ReCAPTCHA validation failed with error ${errors.firstOrNull()}")
            throw CaptchaAuthException(Localization.captchaNotPassedError.localizedMessage)
        }
    }

    override fun getCaptchaPublicKey(): String? {
        return XdReCaptchaConfig.get().publicKey
    }

    override fun isCaptchaSetUp(): Boolean {
        // Both keys must be present, since the private one is the secret that validate sends.
        return XdReCaptchaConfig.get().publicKey != null && XdReCaptchaConfig.get().privateKey != null
    }
}
