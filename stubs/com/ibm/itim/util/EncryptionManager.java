/*
 * Stand-in for the host product's EncryptionManager, which no registry serves. It decrypts
 * AES (ECB, PKCS5 padding) text given in Base64, under the hex key in the system property
 * encryption.key.
 */
package com.ibm.itim.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionManager
{
    public static EncryptionManager getInstance()
    {
        return new EncryptionManager();
    }

    public String decrypt(String encrypted)
    {
        String key = System.getProperty("encryption.key");
        if (key == null)
        {
            throw new IllegalStateException("System property encryption.key is not set");
        }
        try
        {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException ex)
        {
            throw new IllegalStateException("Unable to decrypt the password: " + ex.getMessage(), ex);
        }
    }
}
