package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session encryption agreed in AuthenticationV1: AES-256 in CBC mode, no padding (data is
 * filled with zeros to whole 16-byte blocks), with the 32-byte key and 16-byte IV computed there.
 */
class DraleLixBLECrypter implements Crypter {

    private static final String TAG = "DraleLixBLECrypter";

    private final byte[] key;
    private final byte[] iv;

    DraleLixBLECrypter(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        int padLength = (16 - data.length % 16) % 16;
        return run(Cipher.ENCRYPT_MODE, ByteUtils.fillToSize(data, data.length + padLength, (byte) 0x00, false));
    }

    @Override
    public byte[] decrypt(byte[] data) {
        if (data == null || data.length % 16 != 0) {
            return null;
        }
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            DQLog.e(TAG, "AES failed: {}", e.getMessage());
            return null;
        }
    }
}
