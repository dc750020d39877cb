package io.gitee.lglbc.easy.security.open;

/**
 * 登录用户加载, 由使用方实现并注册为bean
 */
public interface EasyLogin {

    /**
     * 根据用户名加载用户
     * @param username 用户名
     * @return 用户, 不存在时返回null
     */
    SimpleUser loadUser(String username);
}
