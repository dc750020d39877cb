/*
 * Boots the Spring application from this class, so component scanning and auto-configuration start
 * from this package.
 */
package io.gitee.lglbc.easy.security;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class EasySpringSecurityApplication {

    public static void main(String[] args) {
        SpringApplication.run(EasySpringSecurityApplication.class, args);
    }
}
