/*
 * Checks Security.verifyPurchase against a freshly generated RSA key pair. The JSON is signed with
 * SHA1withRSA, and both the key and the signature are passed as base64.
 */
package quaririx.com.venice

import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import quaririx.com.venice.utils.Security

@RunWith(RobolectricTestRunner::class)
class SecurityTest {

    @Test
    fun verifyPurchaseAcceptsOnlyDataSignedByTheKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val data = """{"productId":"venice.new.com.iap","purchaseToken":"t"}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        val key = Base64.getEncoder().encodeToString(keys.public.encoded)

        assertTrue(Security.verifyPurchase(key, data, signature))
        // Changing one character of the token changes the signed bytes, so the same signature must
        // no longer verify.
        assertFalse(Security.verifyPurchase(key, data.replace("\"t\"", "\"u\""), signature))
    }

    @Test(expected = IOException::class)
    fun verifyPurchaseThrowsOnAKeyThatIsNoKey() {
        // The test passes only if verifyPurchase throws IOException here rather than returning
        // false.
        Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", "{}", "c2lnbmF0dXJl")
    }
}
