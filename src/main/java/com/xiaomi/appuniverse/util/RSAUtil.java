/*
 * Wraps RSA with PKCS#1 v1.5 padding through the BouncyCastle provider, splitting data into blocks
 * sized for a 1024-bit key. It also loads keys from Base64 strings, PKCS#12 keystores and X.509
 * certificates. The static block registers the provider, which every Cipher.getInstance call here
 * requests by the name BC. The String overloads of encrypt and decrypt add an encoding step
 * through BouncyCastleReflectUtils around the byte-array versions. rsaEncode chains Base64 key
 * loading, block encryption and Base64 output, and rsaVerifyMd5 checks an MD5withRSA signature
 * given in Base64.
 */
package com.xiaomi.appuniverse.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;

public class RSAUtil {
    /**
     * Largest plaintext per block: a 1024-bit key gives 128 bytes, minus the 11 bytes that PKCS#1
     * v1.5 padding needs.
     */
    private static final int ENCRYPT_GROUP_SIZE = 117;
    /**
     * Ciphertext size of one block for a 1024-bit key, so decrypt cuts its input at this stride.
     */
    private static final int GROUP_SIZE = 128;
    public static final String KEY_ALGORITHM = "RSA/NONE/PKCS1Padding";
    private static final int KEY_SIZE = 1024;
    public static final String LOG_RSA_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDMhVRfgPaw4+q46GPDhUWXD3Dn0MuJKlqaFGbgQNnAK/N5YUC7JYeGkQV3lgxS954TsAhXagPAg6OitDSk6qy48E+OAg8C3AM5lJMYJAEzG6n/u0G34wfdKeGVd6J19kPAyjeh5CX/NkGAlJFpvTbrgiVH3RhxGHTCy5bxFUDFMwIDAQAB";
    public static final String TAG = "MarketRSAUtil";

    static {
        Provider bouncyCastleProvider = BouncyCastleReflectUtils.Companion.getBouncyCastleProvider();
        if (bouncyCastleProvider != null) {
            Security.addProvider(bouncyCastleProvider);
        }
    }

    /**
     * Mode 2 is Cipher.DECRYPT_MODE. Input over one block is decrypted in 128-byte slices and the
     * plaintexts are concatenated, so 256 bytes becomes slices 0 to 127 and 128 to 255. doFinal
     * resets the cipher, so one instance serves every slice. A length that is not a multiple of
     * 128 leaves a short last slice.
     */
    public static byte[] decrypt(byte[] data, Key key) throws Exception {
        if (data.length > 128) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[GROUP_SIZE];
            Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, "BC");
            cipher.init(2, key);
            int i = 0;
            while (i < data.length) {
                int length = data.length - i;
                if (length > GROUP_SIZE) {
                    length = GROUP_SIZE;
                }
                System.arraycopy(data, i, buffer, 0, length);
                byteArrayOutputStream.write(cipher.doFinal(buffer, 0, length));
                i += GROUP_SIZE;
            }
            return byteArrayOutputStream.toByteArray();
        }
        Cipher cipher2 = Cipher.getInstance(KEY_ALGORITHM, "BC");
        cipher2.init(2, key);
        return cipher2.doFinal(data);
    }

    /**
     * Mode 1 is Cipher.ENCRYPT_MODE. Input over 117 bytes is cut into 117-byte slices, and each
     * slice produces a 128-byte block. For example, 300 bytes becomes 117, 117 and 66, giving 384
     * bytes of ciphertext, which decrypt splits at 128.
     */
    public static byte[] encrypt(byte[] data, Key key) throws Exception {
        if (data.length > 117) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[117];
            Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, "BC");
            cipher.init(1, key);
            int i = 0;
            while (i < data.length) {
                int length = data.length - i;
                if (length > 117) {
                    length = 117;
                }
                System.arraycopy(data, i, buffer, 0, length);
                byteArrayOutputStream.write(cipher.doFinal(buffer, 0, length));
                i += 117;
            }
            return byteArrayOutputStream.toByteArray();
        }
        Cipher cipher2 = Cipher.getInstance(KEY_ALGORITHM, "BC");
        cipher2.init(1, key);
        return cipher2.doFinal(data);
    }

    public static PrivateKey getPrivateKeyByPKCS12(String path, String password) throws Exception {
        return getPrivateKeyByPKCS12(new FileInputStream(path), password);
    }

    public static PublicKey getPublicKeyByX509Cer(String path) throws Exception {
        return getPublicKeyByX509Cer(new FileInputStream(path));
    }

    /**
     * Expects a Base64 PKCS#8 key. Algorithm and key-spec errors come back as a plain Exception
     * with a fixed message, without the original exception as cause.
     */
    public static PrivateKey loadPrivateKey(String key) throws Exception {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Coder.decodeBase64Bytes(key)));
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e2) {
            throw new Exception("私钥非法");
        }
    }

    public static PublicKey loadPublicKey(String key) throws Exception {
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Coder.decodeBase64Bytes(key)));
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e2) {
            throw new Exception("公钥非法");
        }
    }

    /**
     * Encrypts the text's bytes in the platform default charset with a fixed Base64 public key and
     * returns Base64. If anything throws, the stack trace is printed and encrypted stays the
     * zero-length array, which still goes on to encodeBase64.
     */
    public static String rsaEncode(String text) {
        byte[] encrypted = new byte[0];
        try {
            encrypted = encrypt(text.getBytes(), loadPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDMhVRfgPaw4+q46GPDhUWXD3Dn0MuJKlqaFGbgQNnAK/N5YUC7JYeGkQV3lgxS954TsAhXagPAg6OitDSk6qy48E+OAg8C3AM5lJMYJAEzG6n/u0G34wfdKeGVd6J19kPAyjeh5CX/NkGAlJFpvTbrgiVH3RhxGHTCy5bxFUDFMwIDAQAB"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (encrypted == null) {
            return null;
        }
        return Coder.encodeBase64(encrypted);
    }

    /**
     * A null sign returns false without touching the key. The content is hashed as UTF-8 and the
     * sign is Base64-decoded before verification. Algorithm and key errors are rethrown as
     * RuntimeException.
     */
    public static boolean rsaVerifyMd5(String content, PublicKey publicKey, String sign) throws Exception {
        if (sign == null) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("MD5withRSA");
            signature.initVerify(publicKey);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Coder.decodeBase64Bytes(sign));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("无此算法");
        } catch (InvalidKeyException e2) {
            throw new RuntimeException("私钥非法");
        }
    }

    /**
     * A null or blank password loads the store with a null password, and only the first alias is
     * read. The stream is closed in every case, and a close failure is logged rather than thrown.
     */
    public static PrivateKey getPrivateKeyByPKCS12(InputStream inputStream, String password) throws Exception {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            char[] charArray = null;
            String alias = null;
            if (password != null && !password.trim().equals("")) {
                charArray = password.toCharArray();
            }
            keyStore.load(inputStream, charArray);
            Enumeration<String> aliases = keyStore.aliases();
            if (aliases.hasMoreElements()) {
                alias = aliases.nextElement();
            }
            return (PrivateKey) keyStore.getKey(alias, charArray);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "get private key failed : " + e.toString());
                }
            }
        }
    }

    /**
     * Parses one certificate from the stream and returns its public key; the stream is closed
     * afterwards, with close errors only logged.
     */
    public static PublicKey getPublicKeyByX509Cer(InputStream inputStream) throws Exception {
        try {
            return ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputStream)).getPublicKey();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "get public key failed : " + e.toString());
                }
            }
        }
    }

    /**
     * Decodes the text with BouncyCastleReflectUtils before block decryption; a null decode result
     * throws NullPointerException.
     */
    public static byte[] decrypt(String text, Key key) throws Exception {
        byte[] data = BouncyCastleReflectUtils.Companion.decode(text);
        if (data != null) {
            return decrypt(data, key);
        }
        throw new NullPointerException("decrypt data is null");
    }

    /**
     * Encrypts the platform-charset bytes first and then encodes the ciphertext, so the result is
     * the encoded form rather than raw ciphertext. A null encode result throws
     * NullPointerException.
     */
    public static byte[] encrypt(String text, Key key) throws Exception {
        byte[] data = BouncyCastleReflectUtils.Companion.encode(encrypt(text.getBytes(), key));
        if (data != null) {
            return data;
        }
        throw new NullPointerException("encrypt data is null");
    }
}
