/*
 * Holds a registration outcome: a success flag plus an error code and message for failures. It is
 * a bare getter/setter holder; status reads false and the strings read null until set.
 */
package com.dorrobex.alipush;

/**
 * 推送注册结果
 */
public class RegisterCallback {

    private boolean status;
    private String errorCode;
    private String errorMessage;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
