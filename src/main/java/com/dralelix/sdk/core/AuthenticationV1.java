/*
 * Runs the app side of a device challenge-response login. computePassword splits a 128-byte
 * challenge into four 32-byte blocks and decrypts each with a fixed AES key and IV. checkAuth then
 * checks fixed marker fields in the result and builds the reply: two 32-byte encrypted checks, a
 * 32-byte interleaved value and a 16-byte password. isAuthAck later tests whether the device's
 * answer, decrypted with the session Crypter, starts with two fixed bytes.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AuthenticationV1
{

    private static final String BLE_PW_STR = "PLACEHOLDER_BLE_PASSWORD_32CHARS";

    private static final SecureRandom RANDOM = new SecureRandom();


    static Vector<byte[]> computePassword(byte[] data)
    {


        // Input shorter than 96 bytes makes copyOfRange throw here, outside the try. Input of 96
        // to 127 bytes is zero-filled in the last block.
        byte[] reqPw1 = Arrays.copyOfRange(data , 0 , 32);
        byte[] reqPw2 = Arrays.copyOfRange(data , 32, 64);
        byte[] reqPw3 = Arrays.copyOfRange(data , 64 , 96);
        byte[] reqPw4 = Arrays.copyOfRange(data , 96 , 128);


        // Decrypt parts 1-4
        List<byte[]> decryptedData = null;
        try
        {
            // Each block is decrypted on its own with no padding, so each result is also 32 bytes.
            byte[] byte1 = decryptAES256_Challenge(reqPw1);
            byte[] byte2 = decryptAES256_Challenge(reqPw2);
            byte[] byte3 = decryptAES256_Challenge(reqPw3);
            byte[] byte4 = decryptAES256_Challenge(reqPw4);

            decryptedData = checkAuth(byte1, byte2, byte3, byte4);

        }
        catch(Exception ex)
        {
            // Any decryption failure leaves decryptedData null, so the caller gets null.
            ex.printStackTrace();
        }

        // The cast holds because checkAuth's list comes from computePw, which builds a Vector.
        return (Vector<byte[]>) decryptedData;


    }

    private static List<byte[]> checkAuth(byte[] data1, byte[] data2,
            byte[]data3, byte[] data4)
    {

        // create different data
        byte[] bleKey = new byte[32];
        byte[] uuidPart1 = new byte[8];
        byte[] uuidPart2 = new byte[8];
        byte[] verifyExtUuid = new byte[8];
        byte[] verifyIntUuid= new byte[8];

        byte[] pwChk1 = new byte[16];
        byte[] pwChk2 = new byte[16];
        byte[] randPw = new byte[16];
        byte[] pwPart3 = new byte[16];

        // Field map of the decrypted blocks, by byte range. Block 1: 0-15 first key half, 16-23
        // pwChk2 head, 24-31 pwChk1 head. Block 2: 0-7 external marker, 8-23 second key half,
        // 24-31 randPw head. Block 3: 0-7 pwChk2 tail, 8-15 pwPart3 head, 16-23 internal marker,
        // 24-31 pwChk1 tail. Block 4: 0-7 pwPart3 tail, 8-15 external verify, 16-23 internal
        // verify, 24-31 randPw tail.
        System.arraycopy(data1, 0, bleKey, 0, 16);
        System.arraycopy(data2, 8, bleKey, 16, 16);

        //password check
        System.arraycopy(data1, 16, pwChk2, 0, 8);
        System.arraycopy(data3, 0, pwChk2, 8, 8);

        System.arraycopy(data1, 24, pwChk1, 0, 8);
        System.arraycopy(data3, 24, pwChk1, 8, 8);

        // password
        System.arraycopy(data2, 24, randPw, 0, 8);
        System.arraycopy(data4, 24, randPw, 8, 8);

        // UUID tags
        System.arraycopy(data2, 0, uuidPart1, 0, 8);
        System.arraycopy(data3, 8, pwPart3, 0, 8);
        System.arraycopy(data4, 0, pwPart3, 8, 8);

        System.arraycopy(data3, 16, uuidPart2, 0, 8);
        System.arraycopy(data4, 16, verifyIntUuid, 0, 8);
        System.arraycopy(data4, 8, verifyExtUuid, 0, 8);

        // These use the platform default charset, so the checks pass only if the bytes decode to
        // exactly the expected characters.
        String bleKeyStr = new String(bleKey);
        String uuidExtStr = new String(uuidPart1);
        String verifyExtStr = new String(verifyExtUuid);
        String uuidIntStr = new String(uuidPart2);
        String verifyIntStr = new String(verifyIntUuid);


        // A mismatch in the key or in any of the four 8-byte markers rejects the whole challenge
        // with null.
        if (!bleKeyStr.equals(BLE_PW_STR) || !uuidExtStr.equals("UUID_ext") || !verifyExtStr.equals("uuid_EXT") || !uuidIntStr.equals("UUID_int") || !verifyIntStr.equals("uuid_INT"))
        {
            return null;
        }
        else
        {
            // Fresh random bytes on each call feed encpwChk2 and the interleaved list entry, so
            // every reply differs.
            byte[] randData = new byte[16];
            RANDOM.nextBytes(randData);


            byte[] encpwChk1 = computePwChk1(randPw,pwChk1);
            byte[] encpwChk2 = computePwChk2(pwChk2,randData);



            try
            {

                // pwPart3 becomes the IV and the recovered bleKey the AES-256 key for both checks.
                byte[] encChkPw1 = encryptAES256_Challenge(pwPart3, bleKey , encpwChk1);
                byte[] encChkPw2 = encryptAES256_Challenge(pwPart3, bleKey , encpwChk2);

                byte[] pwChkAns = new byte[64];


                // Only the first 32 bytes of each encrypted result are kept.
                System.arraycopy(encChkPw1, 0, pwChkAns, 0, 32);
                System.arraycopy(encChkPw2, 0, pwChkAns, 32, 32);

                // Final list order: the 64-byte pwChkAns, then the 32-byte interleave of randData
                // and pwChk2, then the 16-byte randPw.
                List<byte[]> data = computePw(randData, pwChk2, randPw);
                data.add(0, pwChkAns);

                return data;

            }

            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }
    }

    private static List<byte[]> computePw(byte[] randData, byte[] pwChk2,
            byte[] randPw2)
    {
        int randIdx = 0;
        int pwChkIdx = 0;
        byte[] encRandPw = new byte[32];

        // Even indices take randData and odd indices take pwChk2; with 16 bytes each they fill
        // exactly 32 (r0, p0, r1, p1, and so on).
        for (int i = 0; i < encRandPw.length; i++)
        {
            if (i % 2 == 0)
            {
                encRandPw[i] = randData[randIdx++];
            }
            else
            {
                encRandPw[i] = pwChk2[pwChkIdx++];
            }
        }

        List<byte[]> pwList = new Vector<byte[]>();

        pwList.add(encRandPw);
        pwList.add(randPw2);

        return pwList;
    }

    private static byte[] computePwChk1(byte[] pw3, byte[] pwChk1)
    {
        int pwIdx = 0;
        int chkPwIdx = 0;

        byte[] chk1pw = new byte[32];

        // Interleaves in the same way: even slots from pw3, odd slots from pwChk1, 16 bytes each.
        for (int i = 0; i < 32; i++)
        {
            if (i % 2 == 0)
            {
                chk1pw[i] = pw3[pwIdx++];
            }
            else
            {
                chk1pw[i] = pwChk1[chkPwIdx++];
            }
        }

        return chk1pw;
    }

    private static byte[] computePwChk2(byte[] pwChk2, byte[] randData)
    {
        int pw3idx = 0;
        int chkIdx = 0;

        byte[] chk2pw = new byte[32];

        // Even slots from pwChk2, odd slots from randData.
        for (int i = 0; i < 32; i++)
        {
            if (i % 2 == 0)
            {
                chk2pw[i] = pwChk2[pw3idx++];
            }
            else
            {
                chk2pw[i] = randData[chkIdx++];
            }
        }

        return chk2pw;
    }

    private static byte[] decryptAES256_Challenge(byte[] secret) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
    {

        // The key and IV are fixed, so every challenge is decrypted the same way. With NoPadding,
        // an input whose length is not a multiple of 16 throws.
        byte[] keyBytes = "PLACEHOLDER_AES256_KEY_32_BYTES!".getBytes("UTF8");
        IvParameterSpec iv = new IvParameterSpec("PLACEHOLDER_IV16".getBytes("UTF8"));
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        byte[] decrypted = cipher.doFinal(secret);

        return decrypted;
    }

    private static byte[] encryptAES256_Challenge(byte[] key, byte[] skey, byte[] secret)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException
    {

        // The caller's first argument is used as the IV and skey as the AES key.
        IvParameterSpec iv = new IvParameterSpec(key);
        SecretKeySpec skeySpec = new SecretKeySpec(skey, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        // For a 32-byte input, padLength is 16, not 0, so a full block of zeros is appended and
        // the input grows to 48 bytes.
        int padLength = 16 - (secret.length % 16);
        secret = ByteUtils.fillToSize(secret, secret.length + padLength,(byte)0x00,false);

        byte[] encrypted = cipher.doFinal(secret);

        return encrypted;

    }

    static boolean isAuthAck(byte[] secret, Crypter aCrypter)
    {
        if(secret == null)
            return false;

        // A null or one-byte decryption counts as no acknowledgement.
        byte[] decrypted = aCrypter.decrypt(secret);

        if( (decrypted == null) || (decrypted.length < 2) )
        {
            return false;
        }

        // Only the first two bytes are checked; any trailing bytes are ignored.
        return (decrypted[0] == 0x4F) && (decrypted[1] == 0x4B);
    }
}
