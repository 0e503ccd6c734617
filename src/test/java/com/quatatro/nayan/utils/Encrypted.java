/*
 * Encrypts bytes with CryptoEngine's transformation and key under a fresh random 16-byte IV, then
 * writes the IV followed by the ciphertext, creating parent folders first.
 */
package com.quatatro.nayan.utils;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: writes an "enc_" recording as CryptoEngine reads it.
 */
public final class Encrypted {

    public static void write(byte[] plain, File file) throws Exception {
        byte[] iv = new byte[16];
        new java.security.SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CryptoEngine.TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CryptoEngine.KEY, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        // The IV is stored in the clear ahead of the body, because the same IV is needed to
        // decrypt it.
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out);
    }
}
