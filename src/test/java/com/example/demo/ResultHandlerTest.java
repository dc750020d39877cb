/*
 * Shows that a caller-registered EasySecurityResultHandler takes the place of the default one. Its
 * unauthenticated response carries status 499.
 */
package com.example.demo;

import io.gitee.lglbc.easy.security.open.DefaultSecurityResultHandler;
import io.gitee.lglbc.easy.security.open.EasySecurityResultHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.AuthenticationException;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class ResultHandlerTest {

    /**
     * Adds this bean to the Spring Boot test context, so the caller's handler is present.
     */
    @TestConfiguration
    static class CallerHandler {
        @Bean
        EasySecurityResultHandler callerResultHandler() {
            // Subclassing the default keeps every other response unchanged.
            return new DefaultSecurityResultHandler() {
                @Override
                public void noPermissionHandler(HttpServletRequest request, HttpServletResponse response,
                                                AuthenticationException authenticationException) {
                    // Sets only the status and writes no body.
                    response.setStatus(499);
                }
            };
        }
    }

    @Test
    void callersOwnHandlerAnswers(@Autowired MockMvc mvc) throws Exception {
        // /hello without a token reaches the overridden handler, so 499 proves the replacement is
        // active.
        mvc.perform(get("/hello")).andExpect(status().is(499));
    }
}
