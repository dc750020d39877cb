/*
 * Sample application for the tests. It registers an in-memory EasyLogin with three users and
 * exposes one endpoint that needs a login, one that needs the admin authority, and one that needs
 * no token.
 */
package com.example.demo;

import io.gitee.lglbc.easy.security.open.EasyLogin;
import io.gitee.lglbc.easy.security.open.SimpleUser;

import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** Example caller of the starter: a few users and three endpoints. */
@SpringBootApplication
@RestController
public class DemoApplication {

    public static void main(String[] args) {
        SpringApplication.run(DemoApplication.class, args);
    }

    @Bean
    public EasyLogin easyLogin() {
        // Passwords carry encoder prefixes: {noop} is compared as plain text, and {bcrypt} is
        // checked as a hash. guest has no authorities.
        Map<String, SimpleUser> users = Map.of(
                "admin", new SimpleUser("admin", "{noop}admin123", List.of("admin")),
                "user", new SimpleUser("user", "{bcrypt}$2a$10$j.5jk64IEtsAKgR3iEabz.k7hpQrUf1xo7Bseq8dn5G0IL6i0Bkk6", List.of("user")),
                "guest", new SimpleUser("guest", "{noop}guest123", List.of()));
        // Map.get returns null for unknown names, which matches EasyLogin's contract for an absent
        // user.
        return users::get;
    }

    /** needs only a login */
    @GetMapping("/hello")
    public String hello(Authentication authentication) {
        // The name comes from the authenticated principal. For a guest token this yields "hello
        // guest".
        return "hello " + authentication.getName();
    }

    /**
     * Only principals holding the "admin" authority reach this method. Others get 403 through the
     * access-denied handler.
     */
    @PreAuthorize("hasAuthority('admin')")
    @GetMapping("/admin")
    public String admin() {
        return "admin only";
    }

    /** under easy.security.ignore-urls */
    @GetMapping("/public/ping")
    public String ping() {
        return "pong";
    }
}
