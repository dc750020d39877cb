/*
 * Login user handed to Spring Security. It stores the username, the password with its encoder
 * prefix, and plain authority strings that become granted authorities on each call.
 */
package io.gitee.lglbc.easy.security.open;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 登录用户, password为PasswordEncoder可识别的格式, 如{bcrypt}...或{noop}...
 */
@Getter
@AllArgsConstructor
public class SimpleUser implements UserDetails {

    private String username;

    private String password;

    /** 用户权限 */
    private List<String> authorities;

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Builds a new list on each call. For example, ["admin"] satisfies hasAuthority('admin').
        // The list must be non-null, and an empty list grants nothing.
        return authorities.stream().map(SimpleGrantedAuthority::new).toList();
    }
}
