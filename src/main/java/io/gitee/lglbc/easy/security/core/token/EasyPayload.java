package io.gitee.lglbc.easy.security.core.token;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description: token载荷, 扩展jwt标准载荷
 **/
@Data
@ToString
@EqualsAndHashCode
public class EasyPayload {
    /**
     * iss：签发者
     * sub：面向的用户
     * aud：接收方
     * exp：过期时间戳
     * nbf：该时间之前不接收处理该Token
     * iat：签发时间
     * jti：Token唯一身份标识，主要用来作为一次性Token，从而回避重放攻击
     */

    /** token面向的用户 */
    private String sub;
    /** token签发时间戳 */
    private Long iat;
    /** token过期时间戳 */
    private Long exp;
    /** token唯一身份标识 */
    private String jti;

    /**
     * The token utilities check only exp among these fields. They compare it with the current time
     * in milliseconds, so exp must be epoch millis, not JWT seconds.
     */
    private String username;

    /**
     * 用户权限
     */
    private List<String> authorities = List.of();

    /**
     * 其他的扩展信息
     */
    private Map<String, String> extInfo;

}
