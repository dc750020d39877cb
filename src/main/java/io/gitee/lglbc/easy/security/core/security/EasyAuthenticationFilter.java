/*
 * Servlet filter that turns a Bearer token into a Spring Security authentication for the current
 * request. It skips work when the context already holds an authentication, and lets requests
 * without a usable token pass on unauthenticated. On a TokenException it hands the response to the
 * result handler and stops the chain. For a valid token the user is reloaded through EasyLogin,
 * while the authorities come from the token payload.
 */
package io.gitee.lglbc.easy.security.core.security;

import io.gitee.lglbc.easy.security.core.exception.TokenException;
import io.gitee.lglbc.easy.security.core.token.EasyPayload;
import io.gitee.lglbc.easy.security.core.token.TokenService;
import io.gitee.lglbc.easy.security.open.EasyLogin;
import io.gitee.lglbc.easy.security.open.EasySecurityResultHandler;
import io.gitee.lglbc.easy.security.open.SimpleUser;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class EasyAuthenticationFilter implements Filter {

    @Autowired
    private TokenService tokenService;

    @Autowired
    private EasyLogin easyLogin;

    @Autowired
    private EasySecurityResultHandler easySecurityResultHandler;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // An earlier filter has already authenticated this request, so the token is not parsed
        // again.
        if (SecurityContextHolder.getContext().getAuthentication() != null) {
            filterChain.doFilter(request, response);
            return;
        }

        Authentication authentication = null;
        try {
            authentication = getAuthentication((HttpServletRequest) request, (HttpServletResponse) response);

            // No Bearer header or no payload: continue unauthenticated and let the authorization
            // rules decide.
            if (authentication == null) {
                filterChain.doFilter(request, response);
                return;
            }
        } catch (TokenException te) {
            // The handler writes the error response, and the chain is not continued, so the
            // request never reaches the controller.
            easySecurityResultHandler.tokenVerifyFailed((HttpServletResponse) response, te);
            return;
        }

        SecurityContextHolder.getContext().setAuthentication(authentication);
        filterChain.doFilter(request, response);
    }

    private Authentication getAuthentication(HttpServletRequest request, HttpServletResponse response) {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The prefix includes the space and is case-sensitive: "Bearer abc" yields token "abc",
        // while "bearer abc" is ignored.
        if (header != null && header.startsWith("Bearer ")) {
            return parseToken(header, request, response);
        }
        return null;
    }

    private UsernamePasswordAuthenticationToken parseToken(String header,
                                                           HttpServletRequest request,
                                                           HttpServletResponse response) {
        String token = header.substring("Bearer ".length());
        EasyPayload payloadDto = tokenService.checkToken(token);
        if (payloadDto == null) {
            return null;
        }
        SimpleUser simpleUser = easyLogin.loadUser(payloadDto.getUsername());
        List<SimpleGrantedAuthority> authorityList = new ArrayList<>();
        // Permissions come from the token, not from the freshly loaded user, so role changes apply
        // only to newly issued tokens.
        for (String permission : payloadDto.getAuthorities()) {
            authorityList.add(new SimpleGrantedAuthority(permission));
        }
        // The three-argument constructor marks the token authenticated, and credentials are null
        // since no password is involved here.
        return new UsernamePasswordAuthenticationToken(simpleUser, null, authorityList);
    }
}
