/*
 * Binds token settings under easy.token: lifetime, signing secret, keystore path and password, and
 * an RSA switch.
 */
package io.gitee.lglbc.easy.security.core.config;

import java.security.SecureRandom;
import java.util.Base64;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "easy.token")
public class EasyTokenProperties {

    private int expireTime = 3600;

    private String jksSecret;

    private String jksPath;

    private boolean enableRSA;

    /**
     * Unless configured, 32 random bytes become a 43-character URL-safe Base64 secret, new for
     * each instance, so it differs between restarts and between nodes.
     */
    private String secret = randomSecret();

    private static String randomSecret() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
