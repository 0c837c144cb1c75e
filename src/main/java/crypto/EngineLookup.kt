/*
 * Each EngineLookup constant calls the matching JCA getInstance with an algorithm and an explicit
 * Provider, so the engine comes only from that provider. ProviderPolicy is the interface a caller
 * asks, by algorithm name, for what that choice yields.
 */
package crypto

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Provider
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac

/** Chooses the provider that an engine is taken from. */
interface ProviderPolicy {
    fun getProvider(algorithm: String?): Any?
}

/** Gets the JCA engine of its kind from a given provider. */
enum class EngineLookup {
    CIPHER, MAC, SIGNATURE, MESSAGE_DIGEST, KEY_AGREEMENT, KEY_FACTORY, KEY_PAIR_GENERATOR;

    /**
     * Throws whatever getInstance throws, such as NoSuchAlgorithmException when the given provider
     * lacks the algorithm.
     */
    fun getInstance(algorithm: String?, provider: Provider): Any = when (this) {
        CIPHER -> Cipher.getInstance(algorithm, provider)
        MAC -> Mac.getInstance(algorithm, provider)
        SIGNATURE -> Signature.getInstance(algorithm, provider)
        MESSAGE_DIGEST -> MessageDigest.getInstance(algorithm, provider)
        KEY_AGREEMENT -> KeyAgreement.getInstance(algorithm, provider)
        KEY_FACTORY -> KeyFactory.getInstance(algorithm, provider)
        KEY_PAIR_GENERATOR -> KeyPairGenerator.getInstance(algorithm, provider)
    }
}
