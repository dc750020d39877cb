/*
 * Unchecked exception that carries a caller-facing error code next to its message.
 * DefaultSecurityResultHandler.tokenVerifyFailed writes both into JSON.
 */
package io.gitee.lglbc.easy.security.core.exception;

import lombok.Getter;

/**
 * token生成或校验失败, code为返回给调用方的错误码
 */
@Getter
public class TokenException extends RuntimeException {

    private final String code;

    public TokenException(String code, String message) {
        super(message);
        this.code = code;
    }
}
