/*
 * Generates random Base64 salts and derives Base64 password hashes from them. The same password
 * and salt always give the same hash, so a password is checked by recomputing with the stored salt
 * and comparing.
 */
package ros;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes (PBKDF2 with HMAC-SHA256), stored with their salt in users.
 */
public class CPasswordHasher {

    public static String getSalt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    public static String createSaltedPassword(String password, String salt) {
        try {
            // Uses 10000 iterations and a 256-bit (32-byte) key. The salt must be Base64 text, as
            // produced by getSalt.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10000, 256);
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
