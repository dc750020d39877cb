/*
 * Wires a stateless security chain made of two filters: a login filter whose success handler
 * issues a token, and a token filter placed before UsernamePasswordAuthenticationFilter that
 * authenticates later requests. Login success and failure, as well as denied or unauthenticated
 * access, are delegated to the EasySecurityResultHandler. The configured ignore URLs plus the
 * captcha path are compiled into matchers in init, after injection, and the web customizer skips
 * the whole filter chain for them. Passwords are checked by a DAO provider over the
 * auto-configured UserDetailsService with a delegating encoder.
 */
package io.gitee.lglbc.easy.security.core.security;

import io.gitee.lglbc.easy.security.core.config.EasySecurityProperties;
import io.gitee.lglbc.easy.security.core.token.EasyPayload;
import io.gitee.lglbc.easy.security.core.token.TokenService;
import io.gitee.lglbc.easy.security.open.DefaultSecurityResultHandler;
import io.gitee.lglbc.easy.security.open.EasySecurityResultHandler;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.CollectionUtils;

@Configuration
@EnableMethodSecurity
@EnableConfigurationProperties(EasySecurityProperties.class)
public class EasySecurityConfig {

    @Autowired
    private EasySecurityProperties easySecurityProperties;

    @Autowired
    private UserDetailsService userDetailsService;

    @Autowired
    private EasySecurityResultHandler easySecurityResultHandler;

    @Autowired
    private TokenService tokenService;

    /**
     * Filled by init after injection and read on every request by the customizer, and it stays
     * null until init runs.
     */
    private List<RequestMatcher> requestMatchers;

    @Bean
    public WebSecurityCustomizer webSecurityCustomizer() {
        // Requests matched here bypass Spring Security entirely, so neither filter runs and no
        // authentication is available to them.
        return web -> web.ignoring().requestMatchers(request -> {
            for (RequestMatcher requestMatcher : requestMatchers) {
                if (requestMatcher.matches(request)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.authorizeHttpRequests(
                authorize -> authorize.requestMatchers("/security/captcha").permitAll()
                .anyRequest().authenticated())
                .formLogin(form -> form.permitAll())
                .addFilterBefore(easyAuthenticationFilter(), UsernamePasswordAuthenticationFilter.class)
                .addFilterBefore(easyLoginFilter(), EasyLoginFilter.class)
                .exceptionHandling(handle -> {
                    // Both an authenticated user lacking permission and a request with no
                    // authentication end in the same handler method.
                    handle.accessDeniedHandler((request, response, accessDeniedException) -> easySecurityResultHandler.noPermissionHandler(request, response, accessDeniedException));
                    handle.authenticationEntryPoint((request, response, authenticationException) -> easySecurityResultHandler.noPermissionHandler(request, response, authenticationException));
                })
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .csrf(csrf -> csrf.disable());
        return http.build();
    }

    @Bean
    public AuthenticationManager authenticationManager() {
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(userDetailsService);
        provider.setPasswordEncoder(passwordEncoder());
        return new ProviderManager(provider);
    }

    @Bean
    public EasyLoginFilter easyLoginFilter() {
        EasyLoginFilter easyLoginFilter = new EasyLoginFilter();
        // Calls within this @Configuration class go through the bean proxy, so this is the same
        // AuthenticationManager singleton, not a new one.
        easyLoginFilter.setAuthenticationManager(authenticationManager());
        easyLoginFilter.setAuthenticationSuccessHandler(getSuccessHandler());
        easyLoginFilter.setAuthenticationFailureHandler(getFailureHandler());
        return easyLoginFilter;
    }

    @Bean
    public EasyAuthenticationFilter easyAuthenticationFilter() {
        return new EasyAuthenticationFilter();
    }

    protected AuthenticationFailureHandler getFailureHandler() {
        return (request, response, exception) ->
                easySecurityResultHandler.loginFailedHandler(request, response, exception);
    }

    private AuthenticationSuccessHandler getSuccessHandler() {
        return (request, response, authentication) -> {
            // The token carries the login name and authority strings, and EasyAuthenticationFilter
            // later rebuilds authorities from exactly these.
            EasyPayload payloadDto = initPayload(authentication.getName(), authentication.getAuthorities());
            String token = tokenService.generateToken(payloadDto);
            easySecurityResultHandler.loginSuccessHandler(request, response, authentication, token);
        };
    }

    private EasyPayload initPayload(String user, Collection<? extends GrantedAuthority> authorities) {
        EasyPayload payloadDto = new EasyPayload();
        payloadDto.setUsername(user);
        // With no authorities, the payload's authority list is left unset.
        if (!CollectionUtils.isEmpty(authorities)) {
            payloadDto.setAuthorities(authorities.stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList()));
        }
        return payloadDto;
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Stored hashes need an id prefix such as {bcrypt} so the delegating encoder can pick the
        // matching algorithm, and new passwords are encoded with bcrypt.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    @PostConstruct
    public void init() {
        // When a list is configured it is used in place, so the captcha path is appended to the
        // properties object's own list.
        List<String> ignoreUrls = easySecurityProperties.getIgnoreUrls();
        if (CollectionUtils.isEmpty(ignoreUrls)) {
            ignoreUrls = new ArrayList<>();
        }

        // 添加验证码相关的路径到忽略列表
        ignoreUrls.add("/security/captcha");
        requestMatchers = new ArrayList<>();
        for (String pattern : ignoreUrls) {
            requestMatchers.add(new AntPathRequestMatcher(pattern, null));
        }

        // Fallback for the case where no handler was injected.
        if (easySecurityResultHandler == null) {
            easySecurityResultHandler = new DefaultSecurityResultHandler();
        }
    }
}
