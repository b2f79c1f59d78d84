/*
 * Generates a fresh 1024-bit RSA key pair per instance, so the key changes on each server start;
 * encrypt applies the public exponent directly with modPow, so m must lie below the modulus for
 * the private key to recover it.
 */
package jaldero;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

/**服务器的RSA密钥, 启动时生成
 *
 */
public class RSA {
    KeyPair keys;

    public RSA() throws NoSuchAlgorithmException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        keys = gen.generateKeyPair();
    }
    /**用公钥加密
     */
    public BigInteger encrypt(BigInteger m) {
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        return m.modPow(key.getPublicExponent(), key.getModulus());
    }
}
