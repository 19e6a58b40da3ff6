/*
 * Checks that KeyStoreCrypto's encrypt and decrypt round-trip a non-ASCII string, that an altered
 * or foreign ciphertext or a destroyed key makes decrypt throw, and that prefs returns a single
 * shared instance whichever Context asks for it.
 */
package us.dralemex.caregiver.security

import android.app.Activity
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import us.dralemex.caregiver.stubs.CareTestRunner

@RunWith(CareTestRunner::class)
class KeyStoreCryptoTest {
    @Test fun sealsOpensAndRefusesAlteredText() {
        val sealed = KeyStoreCrypto.encrypt("pass wörd")
        assertNotEquals("pass wörd", sealed)
        assertEquals("pass wörd", KeyStoreCrypto.decrypt(sealed))

        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        // Flipping the lowest bit of the last byte must make decrypt throw, so a sealed value is
        // checked for tampering and not only decrypted.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        assertThrows(Exception::class.java) { KeyStoreCrypto.decrypt(Base64.encodeToString(bytes, Base64.NO_WRAP)) }
        // A Base64 string that encrypt did not produce must be refused as well.
        assertThrows(Exception::class.java) { KeyStoreCrypto.decrypt("bm90IHNlYWxlZA==") }

        KeyStoreCrypto.destroyKeyForFullWipe()
        // Once the key is destroyed, even the untouched sealed text can no longer be opened.
        assertThrows(Exception::class.java) { KeyStoreCrypto.decrypt(sealed) }
    }

    @Test fun oneStoreWhateverTheContext() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        KeyStoreCrypto.prefs(activity).edit().putString("k", "v").commit()
        // The same object is returned for an activity and for the application context, so a value
        // written through one is read back through the other.
        assertSame(KeyStoreCrypto.prefs(activity), KeyStoreCrypto.prefs(RuntimeEnvironment.getApplication()))
        assertEquals("v", KeyStoreCrypto.prefs(RuntimeEnvironment.getApplication()).getString("k", null))
    }
}
