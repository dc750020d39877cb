/*
 * Creates and checks compact JWS tokens. They are signed either with HS256, keyed by a salted MD5
 * of a shared secret, or with RS256, keyed by an RSA pair loaded from a JKS keystore. Callers pass
 * an already serialized JSON payload to a generate method and get back the compact token. The
 * matching check method verifies the signature, parses the payload into EasyPayload with fastjson2
 * and rejects it once its exp has passed. A token must be checked with the same algorithm and the
 * same secret or key that made it, and failures surface as TokenException with a string code.
 */
package io.gitee.lglbc.easy.security.core.util;

import com.alibaba.fastjson2.JSON;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;

import io.gitee.lglbc.easy.security.core.exception.TokenException;
import io.gitee.lglbc.easy.security.core.token.EasyPayload;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.springframework.core.io.FileSystemResource;
import org.springframework.security.rsa.crypto.KeyStoreKeyFactory;
import org.springframework.util.DigestUtils;

/** token工具 */
public class JwtTokenUtil {

    /** 加盐 */
    private static final String SALT = "dafa#$%^&*()VBNM<>)(*&^%$%^&*()";

    /**
     * 通过HMAC算法生成token
     * @param payloadStr 载荷
     * @param secret     密钥
     * @return java.lang.String
     */
    public static String generateTokenByHMAC(String payloadStr, String secret) {
        // Declared outside the try so the signed object is still in scope for serialization after
        // the block.
        JWSObject jwsObject = null;
        // The secret goes through md5 first, so the HMAC key is always a 32-character hex string,
        // 256 bits as text, which meets the HS256 minimum whatever the secret's length;
        // checkTokenByHMAC derives the key the same way so both sides agree.
        try {
            //创建JWS头，设置签名算法和类型
            JWSHeader jwsHeader = new JWSHeader.Builder(JWSAlgorithm.HS256)
                    .type(JOSEObjectType.JWT).build();
            //将负载信息封装到Payload中
            Payload payload = new Payload(payloadStr);
            //创建JWS对象
            jwsObject = new JWSObject(jwsHeader, payload);
            //创建HMAC签名器
            JWSSigner jwsSigner = new MACSigner(md5(secret));
            //签名
            jwsObject.sign(jwsSigner);
        } catch (JOSEException e) {
            // Any signing failure, such as a key the signer rejects, is reported here with code
            // 400.
            throw new TokenException("400", "token生成失败!");
        }
        //生成JWT
        return jwsObject.serialize();
    }

    /**
     * 通过HMAC算法校验token, 通过则返回载荷
     * @param token  json web token
     * @param secret 密钥
     * @return io.gitee.lglbc.easy.security.core.token.EasyPayload
     */
    public static EasyPayload checkTokenByHMAC(String token, String secret) {
        try {
            //从token中解析JWS对象
            JWSObject jwsObject = JWSObject.parse(token);
            //创建HMAC验证器
            JWSVerifier jwsVerifier = new MACVerifier(md5(secret));
            // verify returns false rather than throwing when the signature does not match the
            // derived key.
            if (!jwsObject.verify(jwsVerifier)) {
                throw new TokenException("401", "token签名不合法!");
            }
            String payload = jwsObject.getPayload().toString();
            // The payload text is the JSON string originally passed to generateTokenByHMAC, mapped
            // here onto EasyPayload's fields.
            EasyPayload payloadDto = JSON.parseObject(payload, EasyPayload.class);
            // exp is compared with the current time in milliseconds, so it must be an
            // epoch-millisecond value; for example exp 1000 against now 1500 is rejected, while
            // exp equal to now still passes.
            if (payloadDto.getExp() < new Date().getTime()) {
                throw new TokenException("402", "token已过期!");
            }
            return payloadDto;
        } catch (Exception e) {
            // 登录校验失败统一返回
            throw new TokenException("403", "token校验失败!");
        }
    }

    /**
     * 通过RSA算法生成token
     * @param payloadStr 载荷
     * @param rsaKey RSA密钥
     * @return java.lang.String
     */
    public static String generateTokenByRSA(String payloadStr, RSAKey rsaKey) {
        JWSObject jwsObject = null;
        // The true flag given to RSASSASigner allows RSA keys shorter than 2048 bits; rsaKey must
        // carry the private part to sign.
        try {
            //创建JWS头，设置签名算法和类型
            JWSHeader jwsHeader = new JWSHeader.Builder(JWSAlgorithm.RS256)
                    .type(JOSEObjectType.JWT).build();
            //将负载信息封装到Payload中
            Payload payload = new Payload(payloadStr);
            //创建JWS对象
            jwsObject = new JWSObject(jwsHeader, payload);
            //创建RSA签名器
            JWSSigner jwsSigner = new RSASSASigner(rsaKey, true);
            //签名
            jwsObject.sign(jwsSigner);
        } catch (JOSEException e) {
            throw new TokenException("400", "token verify failed");
        }
        //生成JWT
        return jwsObject.serialize();
    }

    /**
     * 通过RSA算法校验token, 通过则返回载荷
     * @param token  json web token
     * @param rsaKey RSA密钥
     * @return io.gitee.lglbc.easy.security.core.token.EasyPayload
     */
    public static EasyPayload checkTokenByRSA(String token, RSAKey rsaKey) {
        try {
            //从token中解析JWS对象
            JWSObject jwsObject = JWSObject.parse(token);
            //使用公钥创建RSA验证器
            RSAKey publicRsaKey = rsaKey.toPublicJWK();
            // Only the public half is used to verify, so the key from getRSAKey, which holds both
            // halves, can be passed in directly.
            JWSVerifier jwsVerifier = new RSASSAVerifier(publicRsaKey);
            if (!jwsObject.verify(jwsVerifier)) {
                throw new TokenException("401", "token key is invalid");
            }
            String payload = jwsObject.getPayload().toString();
            EasyPayload payloadDto = JSON.parseObject(payload, EasyPayload.class);
            // Same epoch-millisecond expiry rule as checkTokenByHMAC.
            if (payloadDto.getExp() < new Date().getTime()) {
                throw new TokenException("402", "token expire");
            }
            return payloadDto;
        } catch (Exception e) {
            // 登录校验失败统一返回
            throw new TokenException("403", "token verify failed");
        }
    }

    /**
     * 获取jks文件内密钥
     * @param jksPath jks文件路径
     * @param jksSecret jks秘钥
     * @return com.nimbusds.jose.jwk.RSAKey
     */
    public static RSAKey getRSAKey(String jksPath, String jksSecret) {
        // Opens the keystore from a filesystem path, using jksSecret as the store password and,
        // below, as the entry password too.
        KeyStoreKeyFactory keyStoreKeyFactory = new KeyStoreKeyFactory(new FileSystemResource(jksPath), jksSecret.toCharArray());
        // The key pair must be stored under the alias "jwt".
        KeyPair keyPair = keyStoreKeyFactory.getKeyPair("jwt", jksSecret.toCharArray());
        // The cast requires that entry to hold an RSA key pair.
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();
        // The built key holds both halves, so it serves generateTokenByRSA and checkTokenByRSA
        // alike.
        return new RSAKey.Builder(publicKey).privateKey(privateKey).build();
    }

    /**
     * 加盐后计算md5
     * @param str 原始字符串
     * @return java.lang.String
     */
    public static String md5(String str) {
        // For example, "abc" becomes "abc/" followed by SALT before hashing.
        String base = str + "/" + SALT;
        // The result is always 32 lowercase hex characters and is the same for the same input.
        return DigestUtils.md5DigestAsHex(base.getBytes());
    }

}
