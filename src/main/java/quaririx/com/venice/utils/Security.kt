/*
 * Verifies a store purchase in three steps. The Base64 public key becomes an RSA key, the Base64
 * signature becomes bytes, and a SHA1withRSA Signature checks those bytes against the UTF-8 bytes
 * of signedData. Empty arguments and bad signatures yield false, while a key that cannot be parsed
 * escapes as IOException.
 */
package quaririx.com.venice.utils

import android.text.TextUtils
import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase's data was signed by the store's key.
 */
object Security {

    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * True when signature (Base64) is a valid signature of signedData under base64PublicKey (an
     * X.509 RSA key in Base64). Throws IOException when base64PublicKey is no valid key.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Returns before decoding anything, so an empty key gives false rather than IOException.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false
        }
        return verify(generatePublicKey(base64PublicKey), signedData, signature)
    }

    /**
     * Bad Base64 throws IllegalArgumentException and a malformed key throws
     * InvalidKeySpecException; both become IOException, the one type verifyPurchase declares.
     */
    private fun generatePublicKey(encodedPublicKey: String): PublicKey = try {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    } catch (e: IllegalArgumentException) {
        throw IOException("Invalid key: $e")
    } catch (e: InvalidKeySpecException) {
        throw IOException("Invalid key specification: $e")
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean = try {
        val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        Signature.getInstance(SIGNATURE_ALGORITHM).run {
            initVerify(publicKey)
            update(signedData.toByteArray())
            // A wrong but well-formed signature returns false. A malformed one throws
            // SignatureException, a GeneralSecurityException, which is caught below as false.
            verify(signatureBytes)
        }
    } catch (e: IllegalArgumentException) {
        false
    } catch (e: GeneralSecurityException) {
        false
    }
}
