/*
 * Supplies the two beans the security setup depends on, and scans the core package so its
 * configuration and filters load. A result handler is registered only if the application has none.
 * The user lookup delegates to the application's EasyLogin bean and turns a null user into
 * UsernameNotFoundException, so Spring Security reports a failed login instead of working with a
 * null.
 */
package io.gitee.lglbc.easy.security.core.config;

import io.gitee.lglbc.easy.security.open.DefaultSecurityResultHandler;
import io.gitee.lglbc.easy.security.open.EasyLogin;
import io.gitee.lglbc.easy.security.open.EasySecurityResultHandler;
import io.gitee.lglbc.easy.security.open.SimpleUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

@ComponentScan("io.gitee.lglbc.easy.security.core")
public class EasySecurityAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(EasySecurityAutoConfiguration.class);

    public EasySecurityAutoConfiguration() {
        log.info("easy security start load ...");
    }

    /** 使用方未注册EasySecurityResultHandler时使用默认实现 */
    @Bean
    @ConditionalOnMissingBean(EasySecurityResultHandler.class)
    public EasySecurityResultHandler easySecurityResultHandler() {
        return new DefaultSecurityResultHandler();
    }

    /** 通过使用方的EasyLogin加载登录用户 */
    @Bean
    public UserDetailsService easyUserDetailsService(EasyLogin easyLogin) {
        // Called by the DAO authentication provider at login, and the returned SimpleUser supplies
        // the stored password and authorities it checks against.
        return username -> {
            SimpleUser user = easyLogin.loadUser(username);
            if (user == null) {
                throw new UsernameNotFoundException(username);
            }
            return user;
        };
    }
}
