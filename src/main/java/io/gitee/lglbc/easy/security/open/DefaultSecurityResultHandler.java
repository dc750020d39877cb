/*
 * Default answers for security events. Each handler turns an event into a JSON body with code and
 * msg, plus token on a successful login, and sets the matching HTTP status. EasySecurityTest shows
 * it is the bean in use when the caller registers no handler of its own. ResultHandlerTest shows a
 * caller's handler replacing it.
 */
package io.gitee.lglbc.easy.security.open;

import com.alibaba.fastjson2.JSON;

import io.gitee.lglbc.easy.security.core.exception.TokenException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * 默认返回结果处理, 以JSON返回code和msg; 使用方注册自己的EasySecurityResultHandler时不再使用
 */
public class DefaultSecurityResultHandler implements EasySecurityResultHandler {

    /**
     * Access denied to a logged-in user gives status 403 with code "403".
     */
    @Override
    public void noPermissionHandler(HttpServletRequest request, HttpServletResponse response,
                                    AccessDeniedException accessDeniedException) {
        write(response, HttpServletResponse.SC_FORBIDDEN, "403", "no permission", null);
    }

    /**
     * This overload handles requests with no authentication and answers 401 with code "401",
     * unlike the AccessDeniedException overload above.
     */
    @Override
    public void noPermissionHandler(HttpServletRequest request, HttpServletResponse response,
                                    AuthenticationException authenticationException) {
        write(response, HttpServletResponse.SC_UNAUTHORIZED, "401", "not logged in", null);
    }

    @Override
    public void loginFailedHandler(HttpServletRequest request, HttpServletResponse response,
                                   AuthenticationException authenticationException) {
        // Adds the exception message to the text. A captcha failure, for example, reads "login
        // failed: captcha is wrong".
        write(response, HttpServletResponse.SC_UNAUTHORIZED, "401",
                "login failed: " + authenticationException.getMessage(), null);
    }

    @Override
    public void loginSuccessHandler(HttpServletRequest request, HttpServletResponse response,
                                    Authentication authentication, String token) {
        write(response, HttpServletResponse.SC_OK, "200", "login success", token);
    }

    @Override
    public void tokenVerifyFailed(HttpServletResponse response, TokenException tokenException) {
        // The status is always 401, but the code comes from the exception. So the JSON code can
        // differ from the HTTP status.
        write(response, HttpServletResponse.SC_UNAUTHORIZED, tokenException.getCode(), tokenException.getMessage(), null);
    }

    /**
     * SneakyThrows lets an IOException from getWriter escape without a throws clause.
     */
    @SneakyThrows
    private void write(HttpServletResponse response, int status, String code, String msg, String token) {
        // LinkedHashMap keeps the JSON key order as code, msg, token.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        // Only loginSuccessHandler passes a token. Every other response omits the key entirely.
        if (token != null) {
            body.put("token", token);
        }
        response.setStatus(status);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // Must be set before getWriter is called, because the servlet API ignores the character
        // encoding once the writer is obtained.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(JSON.toJSONString(body));
    }
}
