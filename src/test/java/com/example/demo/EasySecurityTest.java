/*
 * End-to-end checks of the default configuration through MockMvc. They cover wiring, form login,
 * bearer-token access, rejection of spliced and foreign-signed tokens, authority checks, and
 * ignored URLs. login and bearer are static so TokenOptionsTest can reuse them.
 */
package com.example.demo;

import com.alibaba.fastjson2.JSON;

import io.gitee.lglbc.easy.security.core.util.JwtTokenUtil;
import io.gitee.lglbc.easy.security.open.DefaultSecurityResultHandler;
import io.gitee.lglbc.easy.security.open.EasySecurityResultHandler;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class EasySecurityTest {

    @Autowired
    private MockMvc mvc;

    /**
     * Expects HTTP 200 and reads the "token" field from the JSON success body.
     */
    static String login(MockMvc mvc, String username, String password) throws Exception {
        String body = mvc.perform(post("/login").param("username", username).param("password", password))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JSON.parseObject(body).getString("token");
    }

    static MockHttpServletRequestBuilder bearer(String path, String token) {
        // Sends the token in the standard Bearer form of the Authorization header.
        return get(path).header("Authorization", "Bearer " + token);
    }

    @Test
    void startsWithTheStarterAutoConfigured(@Autowired ApplicationContext context) {
        // Exactly one filter chain is expected. The default result handler is expected because no
        // caller handler exists here.
        assertThat(context.getBeansOfType(SecurityFilterChain.class)).hasSize(1);
        assertThat(context.getBean(EasySecurityResultHandler.class)).isInstanceOf(DefaultSecurityResultHandler.class);
    }

    @Test
    void loginGivesATokenOnlyForRightCredentials() throws Exception {
        assertThat(login(mvc, "user", "user123")).isNotBlank();
        // A wrong password and an unknown user get the same 401 answer with code "401".
        mvc.perform(post("/login").param("username", "user").param("password", "wrong"))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("401"));
        mvc.perform(post("/login").param("username", "nobody").param("password", "user123"))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("401"));
    }

    @Test
    void bearerTokenAuthenticatesItsUser() throws Exception {
        mvc.perform(bearer("/hello", login(mvc, "guest", "guest123")))
                .andExpect(status().isOk()).andExpect(content().string("hello guest"));
        // Without a header the request is unauthenticated, so the AuthenticationException handler
        // answers.
        mvc.perform(get("/hello")).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("401"));
    }

    @Test
    void tamperedOrForeignTokensAreRefused() throws Exception {
        // A JWT splits on dots into header, payload and signature.
        String[] guest = login(mvc, "guest", "guest123").split("\\.");
        String[] admin = login(mvc, "admin", "admin123").split("\\.");
        // Grafts the admin payload onto guest's header and signature, so the signature no longer
        // covers the payload. The test expects status 401 with code "403", the status/code pairing
        // tokenVerifyFailed produces.
        mvc.perform(bearer("/admin", guest[0] + "." + admin[1] + "." + guest[2]))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("403"));
        // exp is in epoch milliseconds, as TokenService writes it, and lies one minute ahead. Only
        // the signing secret is wrong.
        String payload = "{\"username\":\"admin\",\"authorities\":[\"admin\"],\"exp\":" + (System.currentTimeMillis() + 60000) + "}";
        mvc.perform(bearer("/admin", JwtTokenUtil.generateTokenByHMAC(payload, "another-secret")))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("403"));
    }

    @Test
    void preAuthorizeNeedsTheAuthority() throws Exception {
        // A valid token without the admin authority gets 403, not 401.
        mvc.perform(bearer("/admin", login(mvc, "user", "user123")))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("403"));
        mvc.perform(bearer("/admin", login(mvc, "admin", "admin123"))).andExpect(status().isOk());
    }

    @Test
    void ignoredUrlsNeedNoToken() throws Exception {
        // Passes with no Authorization header at all.
        mvc.perform(get("/public/ping")).andExpect(status().isOk()).andExpect(content().string("pong"));
    }
}
