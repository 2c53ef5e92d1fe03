package com.dralelix.sdk.core;

/**
 * No encryption: data goes through unchanged.
 */
class NullCrypter implements Crypter {

    @Override
    public byte[] encrypt(byte[] data) {
        return data;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return data;
    }
}
