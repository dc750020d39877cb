/*
 * Issues and verifies JWTs. The signing choice is made once at startup: if RSA is enabled, the key
 * loaded from the keystore is used, otherwise the configured HMAC secret. generateToken fills the
 * standard claims on the caller's payload, serializes it to JSON and signs it. checkToken picks
 * the same algorithm by checking whether rsaKey is set.
 */
package io.gitee.lglbc.easy.security.core.token;

import com.alibaba.fastjson2.JSON;
import com.nimbusds.jose.jwk.RSAKey;

import io.gitee.lglbc.easy.security.core.config.EasyTokenProperties;
import io.gitee.lglbc.easy.security.core.util.JwtTokenUtil;

import jakarta.annotation.PostConstruct;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

/** token签发与校验, 按配置使用HMAC或RSA */
@Component
@EnableConfigurationProperties(EasyTokenProperties.class)
public class TokenService {

    @Autowired
    private EasyTokenProperties easyTokenProperties;

    /** 启用RSA时从jks文件读取一次的密钥 */
    private RSAKey rsaKey;

    /**
     * Runs after injection, so the properties are available here. A non-null rsaKey then switches
     * both generateToken and checkToken to RSA for the life of the bean.
     */
    @PostConstruct
    public void init() {
        if (easyTokenProperties.isEnableRSA()) {
            rsaKey = JwtTokenUtil.getRSAKey(easyTokenProperties.getJksPath(), easyTokenProperties.getJksSecret());
        }
    }

    /**
     * 填充标准载荷(sub, iat, exp, jti)后签发token
     * @param payload 载荷
     * @return java.lang.String
     */
    public String generateToken(EasyPayload payload) {
        // All time claims are in epoch milliseconds, not seconds.
        long now = System.currentTimeMillis();
        // Mutates the caller's payload object; the subject is always the username.
        payload.setSub(payload.getUsername());
        payload.setIat(now);
        // expireTime is in seconds and is widened to long before multiplying. For example, 2
        // becomes now + 2000 ms.
        payload.setExp(now + easyTokenProperties.getExpireTime() * 1000L);
        // A random jti makes two logins by the same user produce different tokens.
        payload.setJti(UUID.randomUUID().toString());
        // Serialized only after every claim is set, so the signed JSON contains sub, iat, exp and
        // jti.
        String payloadStr = JSON.toJSONString(payload);
        if (rsaKey != null) {
            return JwtTokenUtil.generateTokenByRSA(payloadStr, rsaKey);
        }
        return JwtTokenUtil.generateTokenByHMAC(payloadStr, easyTokenProperties.getSecret());
    }

    /**
     * 校验token, 通过则返回载荷, 否则抛出TokenException
     * @param token json web token
     * @return io.gitee.lglbc.easy.security.core.token.EasyPayload
     */
    public EasyPayload checkToken(String token) {
        if (rsaKey != null) {
            return JwtTokenUtil.checkTokenByRSA(token, rsaKey);
        }
        return JwtTokenUtil.checkTokenByHMAC(token, easyTokenProperties.getSecret());
    }
}
