/*
 * Runs with RSA signing and a 2-second lifetime. It checks that login tokens carry the RS256
 * header and that a token is refused once its expiry has passed.
 */
package com.example.demo;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static com.example.demo.EasySecurityTest.bearer;
import static com.example.demo.EasySecurityTest.login;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The keystore path and password select the RSA key, and expire-time=2 gives exp = iat + 2000 ms.
 */
@SpringBootTest(properties = {"easy.token.enable-rsa=true", "easy.token.jks-path=src/test/resources/jwt.jks",
        "easy.token.jks-secret=easy123", "easy.token.expire-time=2"})
@AutoConfigureMockMvc
class TokenOptionsTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void rsaSignedTokenReachesTheEndpoint() throws Exception {
        String token = login(mvc, "admin", "admin123");
        // The first segment is base64url JSON, and its alg is expected to name RS256.
        assertThat(new String(Base64.getUrlDecoder().decode(token.split("\\.")[0]))).contains("RS256");
        mvc.perform(bearer("/admin", token)).andExpect(status().isOk());
    }

    @Test
    void tokenIsRefusedAfterItsExpireTime() throws Exception {
        String token = login(mvc, "admin", "admin123");
        // Waits 2100 ms, past the 2000 ms lifetime.
        Thread.sleep(2100);
        mvc.perform(bearer("/hello", token)).andExpect(status().isUnauthorized());
    }
}
