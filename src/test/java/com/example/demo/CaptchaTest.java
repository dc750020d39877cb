/*
 * Exercises the login flow with the captcha enabled. Login without a captcha fails. Fetching the
 * image yields a PNG and a code in the session. A wrong code fails, and the correct code, put back
 * into the same session, returns a token.
 */
package com.example.demo;

import io.gitee.lglbc.easy.security.core.captcha.CaptchaController;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Switches the captcha check on for this context only.
 */
@SpringBootTest(properties = "easy.security.captcha-enable=true")
@AutoConfigureMockMvc
class CaptchaTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void loginNeedsTheCaptchaKeptInTheSession() throws Exception {
        // No session exists yet, so EasyLoginFilter finds no code and answers 401.
        mvc.perform(post("/login").param("username", "admin").param("password", "admin123"))
                .andExpect(status().isUnauthorized());

        MvcResult captcha = mvc.perform(get("/security/captcha")).andExpect(status().isOk()).andReturn();
        MockHttpServletResponse image = captcha.getResponse();
        assertThat(image.getContentType()).isEqualTo("image/png");
        // Decoding the body as an image proves the bytes are a readable PNG, not just that the
        // header is right.
        assertThat(ImageIO.read(new ByteArrayInputStream(image.getContentAsByteArray()))).isNotNull();
        // The session is reused so later logins see the stored code.
        MockHttpSession session = (MockHttpSession) captcha.getRequest().getSession();
        String code = (String) session.getAttribute(CaptchaController.CAPTCHA_SESSION_KEY);

        mvc.perform(post("/login").session(session).param("username", "admin").param("password", "admin123")
                .param("captcha", "wrong")).andExpect(status().isUnauthorized());
        // The failed attempt already removed the code, so it is restored before trying the right
        // one.
        session.setAttribute(CaptchaController.CAPTCHA_SESSION_KEY, code);
        mvc.perform(post("/login").session(session).param("username", "admin").param("password", "admin123")
                .param("captcha", code)).andExpect(status().isOk()).andExpect(jsonPath("$.token").isNotEmpty());
    }
}
