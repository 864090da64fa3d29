/*
 * Declares ten string constants for per-user two-factor settings; each value spells the name of a
 * field in MoTwoFactorCommonUserSettings, so code can name a setting without repeating the
 * literal.
 */
package com.lanvirio.twofactor.crowd.common;

/** @noinspection unused*/
public interface MoTwoFactorUserSettingsConstant {

    String ENABLE_2FA_FOR_USER = "enable2FaForUser";
    String TOTP_SECRET = "totpSecret";
    String USER_SALT = "userSalt";
    String CURRENT_2FA_METHOD = "current2FAMethod";
    String CONFIGURED_2FA_METHODS_BY_USER = "configured2FAMethodsByUser";
    String SECURITY_QUESTION_ANSWER = "securityQuestionAnswer";
    String REMEMBERME_DEVICE_DETAILS = "rememberMeDeviceDetails";
    String BACKUP_CODES = "backupCodes";
    String COUNTRY_CODE = "countryCode";
    String MOBILE_NUMBER = "mobileNumber";
}
