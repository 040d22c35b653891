package com.elrobex.nightmode.bluelightfilter.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
    public static byte[] encrypt(String passwordText, String plainText) {
        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] dataBytes = padWithZeros(toHexString(plainText.getBytes("UTF-8"))).getBytes("UTF-8");
            SecretKeySpec skeySpec = new SecretKeySpec(passwordText.getBytes("UTF-8"), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(passwordText.getBytes("UTF-8")));
            encrypted = cipher.doFinal(dataBytes);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    private static String padWithZeros(String data) {
        int length = 16 - (data.length() % 16);
        for (int i = 0; i < length; i++) {
            data = data + "\u0000";
        }
        return data;
    }

    public static String toHexString(byte[] src) {
        char[] lookup = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] out = new char[(src.length * 2)];
        for (int i = 0; i < src.length; i++) {
            out[i * 2] = lookup[(src[i] & 240) >>> 4];
            out[(i * 2) + 1] = lookup[src[i] & 15];
        }
        return new String(out);
    }
}
