// Stand-in for the vendor's native EncDec (not served): the encrypted text is the hex form of an
// NdtHelper cipher text (same key derivation and AES blocks), written into or read from the buffers.
package com.ndt.ppcs_api;

public class EncDec {

    /** Writes the hex text of the encrypted input into output, as far as len bytes allow. */
    public void encrypt(byte[] key, byte[] input, byte[] output, int len) {
        byte[] cipherText = new byte[Math.min((input.length + 15) / 16, Math.min(len, output.length) / 32) * 16];
        new NdtHelper().encrypt(key, input, cipherText, cipherText.length);
        for (int i = 0; i < cipherText.length; i++) {
            output[2 * i] = (byte) Character.forDigit((cipherText[i] >> 4) & 15, 16);
            output[2 * i + 1] = (byte) Character.forDigit(cipherText[i] & 15, 16);
        }
    }

    /** Decrypts the hex text in input with the key into output; text that is not hex gives garbage. */
    public void decrypt(byte[] key, byte[] input, byte[] output, int len) {
        byte[] cipherText = new byte[input.length / 2];
        for (int i = 0; i < cipherText.length; i++)
            cipherText[i] = (byte) (Character.digit(input[2 * i], 16) * 16 + Character.digit(input[2 * i + 1], 16));
        new NdtHelper().decrypt(key, cipherText, output, len);
    }
}
