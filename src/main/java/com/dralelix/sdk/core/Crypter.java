package com.dralelix.sdk.core;

/**
 * Encrypts what is sent to a unit and decrypts what it sends.
 */
interface Crypter {

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
