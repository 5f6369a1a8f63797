/*
 * Exception for service failures that passes a non-null SDK error constant and a non-null message
 * to its base class, plus an optional lower-level code. Every constructor funnels into the
 * three-argument one, which applies the null defaults.
 */
package com.calnovex.pns.service;

import com.calnovex.pns.PnSSdkException;
import com.calnovex.pns.enums.PnSErr;

/**
 * {@link PnSService} 方法失败时抛出，携带 SDK 级错误枚举（为 null 时取 UNKNOWN）、
 * 消息文本（为 null 时取空串）以及底层错误码。
 */
public class PnSServiceException extends PnSSdkException {
    private final int serverErrorCode;

    public PnSServiceException(PnSErr err, String message) {
        this(err, message, 0);
    }

    public PnSServiceException(PnSErr err, String message, int serverErrorCode) {
        super(err != null ? err : PnSErr.UNKNOWN, message == null ? "" : message);
        this.serverErrorCode = serverErrorCode;
    }

    public PnSServiceException(String message) {
        this(PnSErr.UNKNOWN, message, 0);
    }

    /**
     * With no error constant the exception reports UNKNOWN; e.g. a message with code 7 yields err
     * UNKNOWN and serverErrorCode 7.
     */
    public PnSServiceException(String message, int serverErrorCode) {
        this(PnSErr.UNKNOWN, message, serverErrorCode);
    }

    /** 底层错误码；未提供时为 0。 */
    public int serverErrorCode() { return serverErrorCode; }
}
