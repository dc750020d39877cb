/*
 * Puts a one-time captcha check in front of Spring's username/password login when the captcha
 * option is enabled. It reads the code that CaptchaController stored in the session and compares
 * it with the "captcha" request parameter. Only if they match does the normal credential check
 * run.
 */
package io.gitee.lglbc.easy.security.core.security;

import io.gitee.lglbc.easy.security.core.captcha.CaptchaController;
import io.gitee.lglbc.easy.security.core.config.EasySecurityProperties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/** 登录: POST /login, 表单字段username, password; 开启验证码时先校验captcha */
public class EasyLoginFilter extends UsernamePasswordAuthenticationFilter {

    @Autowired
    private EasySecurityProperties easySecurityProperties;

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {
        if (easySecurityProperties.isCaptchaEnable()) {
            // getSession(false) never creates a session. A request that never fetched a captcha
            // therefore has a null code and is rejected.
            HttpSession session = request.getSession(false);
            Object code = null;
            if (session != null) {
                // The code is removed before the comparison. A wrong guess still uses it up, and
                // the client must fetch a new image.
                code = session.getAttribute(CaptchaController.CAPTCHA_SESSION_KEY);
                // 验证码只能使用一次
                session.removeAttribute(CaptchaController.CAPTCHA_SESSION_KEY);
            }
            // The comparison ignores case, so "ab3k" matches a stored "AB3K". A missing captcha
            // parameter passes null to equalsIgnoreCase, which returns false.
            if (code == null || !code.toString().equalsIgnoreCase(request.getParameter("captcha"))) {
                throw new BadCredentialsException("captcha is wrong");
            }
        }
        // Username and password are checked only after the captcha passes. A captcha failure
        // surfaces as a BadCredentialsException with the message "captcha is wrong".
        return super.attemptAuthentication(request, response);
    }
}
