package com.installshield.wizard.platform.common.util;

import java.security.SecureRandom;

/**
 * The traditional Unix crypt(3) password hash, as kept in /etc/passwd or
 * /etc/shadow; the hashing itself is done by commons-codec.
 */
public class UnixCrypt {

    /**
     * 64 characters, so two picks give 64 * 64 = 4096 possible salts.
     */
    private static final String saltChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./";

    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns the 13-character hash of the password: the two salt characters
     * followed by the encrypted text.
     */
    public static String crypt(String salt, String password) {
        // Note the swapped order: this method takes the salt first, commons-codec takes the
        // password first.
        return org.apache.commons.codec.digest.UnixCrypt.crypt(password, salt);
    }

    /**
     * Returns two random characters from the set crypt accepts as salt.
     */
    public static String getRandomSalt() {
        StringBuffer salt = new StringBuffer();
        // The two characters are picked independently and may be equal.
        salt.append(saltChars.charAt(random.nextInt(saltChars.length())));
        salt.append(saltChars.charAt(random.nextInt(saltChars.length())));
        return salt.toString();
    }
}
