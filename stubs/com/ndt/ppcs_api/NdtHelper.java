// Stand-in for the vendor's native NdtHelper (not served): AES through javax.crypto. The AES key is
// the SHA-256 of the key bytes the code passes; the text sits zero-padded in whole 16-byte blocks
// (AES/ECB/NoPadding), so a buffer encrypted here decrypts to the text followed by zero bytes.
package com.ndt.ppcs_api;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NdtHelper {

    /** Encrypts input into the first len bytes of output (rounded down to whole blocks). */
    public void encrypt(byte[] key, byte[] input, byte[] output, int len) {
        int n = Math.min(len, output.length) / 16 * 16;
        byte[] plain = new byte[n];
        System.arraycopy(input, 0, plain, 0, Math.min(input.length, n));
        run(Cipher.ENCRYPT_MODE, key, plain, n, output);
    }

    /** Decrypts the first len bytes of input (rounded down to whole blocks) into output. */
    public void decrypt(byte[] key, byte[] input, byte[] output, int len) {
        run(Cipher.DECRYPT_MODE, key, input, Math.min(len, Math.min(input.length, output.length)) / 16 * 16, output);
    }

    private static void run(int mode, byte[] key, byte[] input, int n, byte[] output) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES"));
            cipher.doFinal(input, 0, n, output, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
