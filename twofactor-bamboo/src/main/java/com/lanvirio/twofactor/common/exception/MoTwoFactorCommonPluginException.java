/*
 * Being unchecked, it can pass through methods that declare no throws clause up to whatever
 * catches it.
 */
package com.lanvirio.twofactor.common.exception;

/**
 * Unchecked error of the add-on's own logic, carrying a message for the page or the log.
 */
public class MoTwoFactorCommonPluginException extends RuntimeException {

    public MoTwoFactorCommonPluginException(String message) {
        super(message);
    }
}
