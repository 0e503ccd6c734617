/*
 * Turns an encrypted recording back into a playable temporary file. The first 16 bytes of the
 * input are read as the CBC IV, and the rest is streamed through an AES/CBC/PKCS5 cipher under the
 * fixed KEY into a new file in the app's cache folder.
 */
package com.quatatro.nayan.utils;

import com.quatatro.nayan.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted recordings ("enc_" files) are AES/CBC/PKCS5 under KEY, with their 16-byte IV first.
 */
public class CryptoEngine {

    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    static final byte[] KEY = "N4y4nV1d3oK3y#16".getBytes();

    /**
     * Decrypts into a new temporary file in the cache folder, which the caller deletes.
     */
    public static File Decrypt(File file) throws Exception {
        File decrypted = File.createTempFile("dec_", ".mp4", App.getInstance().getCacheDir());
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(decrypted)) {
            byte[] iv = new byte[16];
            // A file shorter than 16 bytes stops here with an exception, before any cipher is
            // created.
            if (in.read(iv) != iv.length) throw new IllegalArgumentException("No IV in " + file);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            InputStream plain = new CipherInputStream(in, cipher);
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until the cipher stream reports its end; the padding is
            // stripped as the last block is read.
            for (int count; (count = plain.read(buffer)) != -1; ) out.write(buffer, 0, count);
        }
        return decrypted;
    }
}
