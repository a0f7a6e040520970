/*
 * Encrypts text with AES in CBC mode and returns the ciphertext as a lowercase hex string. The
 * constructor builds the key and IV specs from the given strings and obtains the cipher once. Each
 * encrypt call re-initializes that cipher with the same key and IV, so equal inputs give equal
 * outputs. Because the cipher applies no padding of its own, the text is first padded with spaces
 * to a whole number of 16-byte blocks.
 */
package com.zentetec.earn.utils;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
    private Cipher cipher;
    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;

    private String iv;
    private String key;

    /**
     * The key and IV bytes come from String.getBytes() in the platform default charset. CBC needs
     * a 16-byte IV, and AES accepts only 16, 24 or 32 key bytes; other lengths make cipher.init
     * throw later, inside encrypt.
     */
    public AesEncryptor(String iv, String key){
        try{
            this.iv = iv;
            this.key = key;
            ivSpec = new IvParameterSpec(iv.getBytes());
            keySpec = new SecretKeySpec(key.getBytes(), "AES");

            try {
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
        }
        catch(Exception e){
        }
    }

    public String encrypt(String text) {
        String encryptedString = "";
        try {
            // Initializing on every call resets the CBC chain to the fixed IV, so each result
            // stands alone and does not depend on earlier calls.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            encryptedString = toHex(cipher.doFinal(padToBlock(text).getBytes(StandardCharsets.UTF_8)));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // Any failure, including a bad key or IV length, yields the empty string rather than an
        // exception.
        return encryptedString;
    }
    private static String padToBlock(String text){
        // This always adds between 1 and 16 spaces, so text already on a block boundary still
        // grows a full block. For example, 5 bytes gets 11 spaces to reach 16, while 16 bytes gets
        // 16 spaces to reach 32. Each space is one UTF-8 byte, so the padded byte length is always
        // a multiple of 16.
        int len = 16 - text.getBytes(StandardCharsets.UTF_8).length % 16;
        for(int i = 0; i < len; i++){
            text+=" ";
        }
        return text;
    }

    /**
     * Turns array of bytes into hex string
     *
     * @param buf	Array of bytes to convert to hex string
     * @return	Generated hex string
     */
    public static String toHex(byte buf[]) {
        String strbuf = null;

        if (buf == null)
            strbuf = null;
        else {
            int len = buf.length;

            strbuf = "";

            for (int i = 0; i < len; i++) {

                // Bytes below 16 get a leading zero so every byte maps to exactly two characters.
                // For example, 0x0A becomes "0a" and not "a".
                if ((buf[i] & 0xFF) < 16)
                    strbuf = strbuf + "0" + Integer.toHexString((buf[i] & 0xFF));

                else
                    strbuf = strbuf + Integer.toHexString((buf[i] & 0xFF));
            }
        }

        return strbuf;
    }
}
