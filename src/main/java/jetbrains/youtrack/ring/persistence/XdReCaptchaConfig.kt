/*
 * Keeps the reCAPTCHA key pair in one entity of the transient store. get() returns the first
 * stored entity, or creates one when there is none. Each update method compares the given key with
 * the stored one and writes and logs only when they differ, inside transactional.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdStringProp
import mu.NamedKLogging

// reCAPTCHA site and secret keys, taken from Hub's internal settings
class XdReCaptchaConfig(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdReCaptchaConfig>("ReCaptchaConfig", TransientStoreContainer) {
        private val logger = NamedKLogging(XdReCaptchaConfig::class.java.name).logger

        /**
         * The first call on an empty store creates the entity; later calls find it through
         * all().firstOrNull().
         */
        fun get(): XdReCaptchaConfig = all().firstOrNull() ?: new()
    }

    var publicKey by xdStringProp()

    var privateKey by xdStringProp()

    /**
     * Passing null clears a key that was set; passing the stored value writes and logs nothing.
     */
    fun updatePublicKeyIfNeeded(key: String?) {
        transactional {
            if (publicKey != key) {
                logger.info("Updating captcha public key")
                publicKey = key
            }
        }
    }

    fun updatePrivateKeyIfNeeded(key: String?) {
        transactional {
            if (privateKey != key) {
                logger.info("Updating captcha private key")
                privateKey = key
            }
        }
    }
}
