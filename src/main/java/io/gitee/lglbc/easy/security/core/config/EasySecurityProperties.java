/*
 * Binds settings under easy.security: whether captcha is on, and URL patterns that bypass the
 * security filters entirely.
 */
package io.gitee.lglbc.easy.security.core.config;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "easy.security")
@EnableConfigurationProperties
public class EasySecurityProperties {

    private boolean captchaEnable;

    private List<String> ignoreUrls;
}
