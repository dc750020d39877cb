package io.gitee.lglbc.easy.security.open;

import io.gitee.lglbc.easy.security.core.exception.TokenException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * 自定义返回结果处理类, 用户自定义返回结果, 常用于前后端分离
 */
public interface EasySecurityResultHandler {

    /**
     * 无权限访问处理
     * @param request   req
     * @param response  resp
     * @param accessDeniedException  异常
     */
    void noPermissionHandler(HttpServletRequest request, HttpServletResponse response,
                             AccessDeniedException accessDeniedException);

    /**
     * 认证异常时的无权限访问处理
     */
    void noPermissionHandler(HttpServletRequest request, HttpServletResponse response,
                                                 AuthenticationException authenticationException);

    /**
     * 登录失败
     * @param request req
     * @param response  resp
     * @param authenticationException  异常
     */
    void loginFailedHandler(HttpServletRequest request, HttpServletResponse response,
                             AuthenticationException authenticationException);

    /**
     * 登录成功
     * @param request req
     * @param response  resp
     * @param authentication  认证对象
     * @param token 获得token
     */
    void loginSuccessHandler(HttpServletRequest request, HttpServletResponse response,
                             Authentication authentication, String token);

    /**
     * token校验失败
     */
    void tokenVerifyFailed(HttpServletResponse response, TokenException tokenException);

}
