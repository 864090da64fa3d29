/*
 * Holds the shared constants of the two-factor code, with no methods and no state of its own
 * beyond static final fields, so nothing here depends on call order. The values fall into a few
 * kinds: keys in the "lanvirio.twofactor." form for settings and per-user data; default texts with
 * $$name$$ placeholders; relative servlet paths; short tokens naming 2FA methods, flow steps,
 * actions and admin pages; and session attribute names. Other code works only if it passes exactly
 * these values. The String and int fields set from literals are compile-time constants that Java
 * inlines into the classes reading them, so a changed value reaches those classes only after they
 * are rebuilt.
 */
package com.lanvirio.twofactor.common;

/**
 * Every value in the "lanvirio.twofactor." form is a lookup key, not display text. Any lookup by
 * one of these strings matches the exact characters, so editing a value is not the same as
 * renaming the constant. Text saved under the old string would no longer be found.
 */
public class MoTwoFactorCommonPluginConstants {

    /**
     * In most keys here the text after the "lanvirio.twofactor." prefix repeats the constant name.
     * That lets a stored entry be traced back to the constant that reads or writes it.
     */
    public static final String MO2FA_WELCOME_PROMPT = "lanvirio.twofactor.MO2FA_WELCOME_PROMPT";

    /**
     * Starts a run of enable keys. This general one is followed by keys ending in a product or 2FA
     * method name (SOFTWARE, JSD, MOBILEAUTHN, YUBIKEY and so on). Each is its own key string, so
     * a value saved under one is not found by a lookup under another.
     */
    public static final String MO2FA_ENABLE_TWO_FACTOR = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE";

    /**
     * The JSD suffix is the same token as the JIRA_SERVICE_DESK value further down, but the two
     * strings are not interchangeable. This one is a full prefixed key, while that one is the bare
     * token "JSD".
     */
    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_JSD = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_JSD";

    /**
     * The three SELECTED_ACTION keys are separate keys for user, IP and audit management. Plain
     * action tokens such as "UserAction" and "WhitelistIpAction" are defined near the end of the
     * class.
     */
    public static final String MO2FA_USER_MANAGEMENT_SELECTED_ACTION = "lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION";

    public static final String MO2FA_IP_MANAGEMENT_SELECTED_ACTION = "lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION";

    public static final String MO2FA_AUDIT_MANAGEMENT_SELECTED_ACTION = "lanvirio.twofactor.MO2FA_AUDIT_MANAGEMENT_SELECTED_ACTION";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_MOBILEAUTHN = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_MOBILEAUTHN";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_YUBIKEY = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_YUBIKEY";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_DUOPUSH = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_DUOPUSH";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_SECURITYQUESTION = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SECURITYQUESTION";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVEREMAIL = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVEREMAIL";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVERSMS = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVERSMS";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_BACKUP = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_BACKUP";

    /**
     * This key is different from MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN above, so reading one does
     * not give the value of the other. It heads the WebAuthn option keys that follow: attestation
     * type, authenticator type, user verification, resident key and force.
     */
    public static final String MO2FA_ENABLE_WEBAUTHN = "lanvirio.twofactor.MO2FA_ENABLE_WEBAUTHN";

    public static final String MO2FA_ATTESTATION_TYPE = "lanvirio.twofactor.MO2FA_ATTESTATION_TYPE";

    public static final String MO2FA_AUTHENTICATOR_TYPE = "lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE";

    public static final String MO2FA_USER_VERIFICATION = "lanvirio.twofactor.MO2FA_USER_VERIFICATION";

    public static final String MO2FA_RESIDENT_KEY = "lanvirio.twofactor.MO2FA_RESIDENT_KEY";

    public static final String MO2FA_FORCE_WEBAUTHN = "lanvirio.twofactor.MO2FA_FORCE_WEBAUTHN";

    /**
     * Only this line is a lookup key. The four constants after it are bare product names without
     * the prefix, so they are text to store or display, not keys to look up.
     */
    public static final String MO2FA_APP_LABEL = "lanvirio.twofactor.MO2FA_APP_LABEL";
    public static final String MO2FA_APP_LABEL_CONFLUENCE_DEFAULT_VALUE = "Confluence";
    public static final String MO2FA_APP_LABEL_JIRA_DEFAULT_VALUE = "Jira";
    public static final String MO2FA_APP_LABEL_BITBUCKET_DEFAULT_VALUE = "Bitbucket";
    public static final String MO2FA_APP_LABEL_BAMBOO_DEFAULT_VALUE = "Bamboo";

    /**
     * The email template and subject are read under these keys. The built-in texts are separate
     * constants, EMAIL_TEMPLATE_DEFAULT_VALUE and EMAIL_SUBJECT_DEFAULT_VALUE, near the end of the
     * class.
     */
    public static final String MO2FA_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE";

    public static final String MO2FA_EMAIL_SUBJECT = "lanvirio.twofactor.MO2FA_EMAIL_SUBJECT";

    /**
     * Starts the SMS gateway keys. The customer key and API key at the next two lines are the
     * names of stored values, not the credentials themselves.
     */
    public static final String MO2FA_SMS_GATEWAY = "lanvirio.twofactor.MO2FA_SMS_GATEWAY";

    public static final String MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY = "lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY";

    public static final String MO2FA_LANVIRIO_GATEWAY_API_KEY = "lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY";

    public static final String MO2FA_SMS_GATEWAY_URL = "lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL";

    public static final String MO2FA_SMS_TEMPLATE = "lanvirio.twofactor.MO2FA_SMS_TEMPLATE";
    /**
     * Holds $$username$$ and $$otp$$ as literal markers. If they are filled with String.replace,
     * "$$otp$$" replaced by "482913" gives "Your OTP is 482913." With String.replaceAll the target
     * is read as a regex, where "$" is an anchor, so the markers would not match unless quoted.
     */
    public static final String SMS_TEMPLATE_DEFAULT_VALUE = "Dear $$username$$, Your OTP is $$otp$$. Use this Passcode to complete your transaction. Thank you.";

    /**
     * These keys describe a custom gateway request: headers, HTTP method, auth method and body
     * with its body type. Basic-auth username and password, bearer token and API key each get
     * their own key, one per auth kind.
     */
    public static final String MO2FA_OTP_OVER_SMS_REQ_HEADERS = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_REQ_HEADERS";

    public static final String MO2FA_OTP_OVER_SMS_GATEWAY_METHOD = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_GATEWAY_METHOD";

    public static final String MO2FA_OTP_OVER_SMS_AUTH_METHOD = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_AUTH_METHOD";

    public static final String MO2FA_OTP_OVER_SMS_BASICAUTH_USERNAME = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_USERNAME";

    public static final String MO2FA_OTP_OVER_SMS_BASICAUTH_PASSWORD = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_PASSWORD";

    public static final String MO2FA_OTP_OVER_SMS_BEARER_TOKEN = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BEARER_TOKEN";

    public static final String MO2FA_OTP_OVER_SMS_API_KEY = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_API_KEY";

    public static final String MO2FA_OTP_OVER_SMS_BODY = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY";

    public static final String MO2FA_OTP_OVER_SMS_BODY_TYPE = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY_TYPE";

    /**
     * Key for the default country code used with SMS numbers. Its stored value is not defined in
     * this class.
     */
    public static final String MO2FA_DEFAULT_COUNTRY_CODE = "lanvirio.twofactor.MO2FA_DEFAULT_COUNTRY_CODE";

    /**
     * Key for the brute-force email text. Two built-in texts,
     * BRUTE_FORCE_EMAIL_TEMPLATE_DEFAULT_VALUE and its solo-admin variant, appear near the end of
     * the class.
     */
    public static final String MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE";

    /**
     * This key and the login URL key below it belong to SSO handling. The Crowd-specific keys
     * follow as a separate group.
     */
    public static final String MO2FA_IGNORE_2FA_AFTER_SSO = "lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO";

    public static final String MO2FA_SSO_LOGIN_URL = "lanvirio.twofactor.MO2FA_SSO_LOGIN_URL";

    public static final String MO2FA_CUSTOM_SCHEDULER_TIME = "lanvirio.twofactor.MO2FA_CUSTOM_SCHEDULER_TIME";

    /**
     * Crowd SSO keys. The enable flag, the secret key and the cookie-name settings are all stored
     * under prefixed keys.
     */
    public static final String MO2FA_CROWD_SSO_ENABLED = "lanvirio.twofactor.MO2FA_CROWD_SSO_ENABLED";

    public static final String MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO = "lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO";

    public static final String MO2FA_CROWD_SSO_COOKIE_NAME    = "lanvirio.twofactor.MO2FA_CROWD_SSO_COOKIE_NAME";

    public static final String MO2FA_CROWD_TOKEN_KEY_COOKIE    = "lanvirio.twofactor.MO2FA_CROWD_TOKEN_KEY_COOKIE";
    /**
     * Unlike the keys around it, these two values carry no "lanvirio.twofactor." prefix. They are
     * literal cookie names, matched against cookies in a request rather than looked up in
     * settings.
     */
    public static final String CROWD_TOKEN_KEY_COOKIE    = "crowd.token_key";
    public static final String MO2FA_CROWD_SSO_TOKEN_COOKIE = "crowd.saml.2fa_token";

    /**
     * Remember-me device keys: an on/off flag, a duration, and a flag allowing a duration per
     * user. The unit of the duration is not fixed in this class.
     */
    public static final String MO2FA_ENABLE_REMEMBER_ME_DEVICE = "lanvirio.twofactor.MO2FA_ENABLE_REMEMBER_ME_DEVICE";

    public static final String MO2FA_REMEMBER_ME_DEVICE_DURATION = "lanvirio.twofactor.MO2FA_REMEMBER_ME_DEVICE_DURATION";

    public static final String MO2FA_ALLOW_USER_SPECIFIC_REMEMBER_ME_DEVICE_DURATION = "lanvirio.twofactor.MO2FA_ALLOW_USER_SPECIFIC_REMEMBER_ME_DEVICE_DURATION";

    /**
     * A toggle key and the key holding the list of URLs exempt from 2FA. These are two separate
     * entries, so each is read on its own.
     */
    public static final String MO2FA_SKIP_2FA_URLS    = "lanvirio.twofactor.MO2FA_SKIP_2FA_URLS";

    public static final String MO2FA_LIST_OF_SKIP_2FA_URLS = "lanvirio.twofactor.MO2FA_LIST_OF_SKIP_2FA_URLS";

    /**
     * Key under which the name of the request header that carries the client IP is stored.
     */
    public static final String MO2FA_CLIENT_IP_REQUEST_HEADER   = "lanvirio.twofactor.MO2FA_CLIENT_IP_REQUEST_HEADER";

    public static final String MO2FA_ENABLE_BACKUP_METHOD = "lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD";

    /**
     * OTP length and validity duration are stored settings. Their default numbers are not fixed in
     * this class.
     */
    public static final String MO2FA_OTP_LENGTH = "lanvirio.twofactor.MO2FA_OTP_LENGTH";

    public static final String MO2FA_OTP_VALIDITY_DURATION = "lanvirio.twofactor.MO2FA_OTP_VALIDITY_DURATION";

    /**
     * Breaks the upper-case naming pattern in both the constant and the value, but still uses the
     * prefixed key form. Lookups must use this exact lower-case text.
     */
    public static final String enable_google_2fa    = "lanvirio.twofactor.enable_google_2fa";

    public static final String GOOGLE_AUTH_CODE_URI_FORMAT    = "otpauth://totp/##issuerName##:%s?issuer=##issuerName##&secret=%s";

    /**
     * HmacSHA1 is a standard algorithm name accepted by javax.crypto.Mac.getInstance.
     */
    public static final String CODE_GENERATION_ALGORITHM = "HmacSHA1";

    /**
     * Plain int 30. Its unit is not stated in this class.
     */
    public static final int TOKEN_INTERVAL = 30;

    /**
     * A 10-byte secret is 80 bits.
     */
    public static final int NO_OF_BYTES_FOR_SECRET = 10;

    /**
     * Starts the per-user keys: enable flag, configured methods, current method, salt, TOTP
     * secret, and security question answers.
     */
    public static final String MO2FA_ENABLE_2FA_FOR_USER = "lanvirio.twofactor.MO2FA_ENABLE_2FA_FOR_USER";

    public static final String MO2FA_CONFIGURED_2FA_METHODS_BY_USER = "lanvirio.twofactor.MO2FA_CONFIGURED_2FA_METHODS_BY_USER";

    public static final String MO2FA_CONFIGURED_CURRENT_2FA_BY_USER = "lanvirio.twofactor.MO2FA_CONFIGURED_CURRENT_2FA_BY_USER";

    public static final String MO2FA_USER_SALT = "lanvirio.twofactor.MO2FA_USER_SALT";

    public static final String MO2FA_TOTP_SECRET = "lanvirio.twofactor.MO2FA_TOTP_SECRET";

    public static final String MO2FA_SECURITY_QUESTION_ANSWER_CONFIGURED_BY_USER = "lanvirio.twofactor.MO2FA_SECURITY_QUESTION_ANSWER_CONFIGURED_BY_USER";


    /**
     * License keys. Two flags suppress the expiring and expired warnings, followed by the offline
     * license key, user tier, expiry date, a validity flag and a customer token.
     */
    public static final String MO2FA_DISABLE_LICENSE_EXPIRING_WARNING = "lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRING_WARNING";

    public static final String MO2FA_DISABLE_LICENSE_EXPIRED_WARNING = "lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRED_WARNING";

    public static final String MO2FA_OFFLINE_LICENSE_KEY = "lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_KEY";

    public static final String MO2FA_OFFLINE_LICENSE_USER_TIER = "lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_USER_TIER";

    public static final String MO2FA_OFFLINE_LICENSE_EXPIRY_DATE = "lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_EXPIRY_DATE";

    public static final String MO2FA_VALID_OFFLINE_LICENSE_CONFIGURED = "lanvirio.twofactor.MO2FA_VALID_OFFLINE_LICENSE_CONFIGURED";

    public static final String MO2FA_MO_CUSTOMER_TOKEN = "lanvirio.twofactor.MO2FA_MO_CUSTOMER_TOKEN";

    /**
     * Keys for who must use 2FA: all users, listed groups, listed users, disabled users, and users
     * who have already configured 2FA.
     */
    public static final String MO2FA_ENABLE_2FA_FOL_ALL_USERS = "lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS";

    public static final String MO2FA_ENABLE_2FA_GROUPS_LIST = "lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST";

    public static final String MO2FA_ENABLE_2FA_USERS_LIST    = "lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST";

    public static final String MO2FA_DISABLE_2FA_USERS_LIST    = "lanvirio.twofactor.MO2FA_DISABLE_2FA_USERS_LIST";

    public static final String MO2FA_CONFIGURED_2FA_USERS_LIST    = "lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST";

    /**
     * Per-user lists of backup methods and 2FA methods are kept under two separate keys.
     */
    public static final String MO2FA_BACKUP_METHODS_FOR_USER = "lanvirio.twofactor.MO2FA_BACKUP_METHODS_FOR_USER";

    public static final String MO2FA_2FA_METHODS_FOR_USER = "lanvirio.twofactor.MO2FA_2FA_METHODS_FOR_USER";

    /**
     * Two separate keys, one global and one per user. A value stored under one is not found under
     * the other.
     */
    public static final String MO2FA_ENCRYPTION_KEY = "lanvirio.twofactor.MO2FA_ENCRYPTION_KEY";

    public static final String MO2FA_USER_ENCRYPTION_KEY = "lanvirio.twofactor.MO2FA_USER_ENCRYPTION_KEY";

    /**
     * Brute-force keys: locked user details, the on/off flag, the attempt count, and the time
     * interval with its custom interval and duration. Defaults for the interval are the string
     * constants near the end of the class.
     */
    public static final String MO2FA_LOCKED_USERS_DETAILS = "lanvirio.twofactor.MO2FA_LOCKED_USERS_DETAILS";

    public static final String MO2FA_ENABLE_BRUTE_FORCE_PROTECTION = "lanvirio.twofactor.MO2FA_ENABLE_BRUTE_FORCE_PROTECTION";

    /**
     * This prefixed key and the bare UPDATE_USER_GROUPS_AFTER_LOGIN near the end are different
     * strings. They do not read the same entry.
     */
    public static final String MO2FA_UPDATE_USER_GROUPS_AFTER_LOGIN = "lanvirio.twofactor.MO2FA_UPDATE_USER_GROUPS_AFTER_LOGIN";

    public static final String MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS";

    public static final String MO2FA_BRUTE_FORCE_TIME_INTERVAL = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_TIME_INTERVAL";

    public static final String MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL";

    public static final String MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION";

    /**
     * Flags for what users may do and see: reconfigure, enforce a method, show all methods,
     * primary method, app popup, share the secret key, excluded groups, and showing remaining
     * methods after inline registration.
     */
    public static final String MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD = "lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD";

    public static final String MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER = "lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER";

    public static final String MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER = "lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER";

    public static final String MO2FA_PRIMARY_2FA_METHOD_FOR_USER = "lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER";

    public static final String MO2FA_SHOW_SUPPORTED_APP_POPUP = "lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP";

    public static final String MO2FA_ENABLE_SHARE_SECRET_KEY = "lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY";

    public static final String MO2FA_EXCLUDE_2FA_FOR_GROUPS = "lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS";

    public static final String MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION = "lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION";

    /**
     * Flags for whether WebAuthn is configured and whether debug logging is on.
     */
    public static final String MO2FA_IS_WEBAUTHN_CONFIGURED = "lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED";

    public static final String MO2FA_IS_DEBUGLOGS_ENABLED = "lanvirio.twofactor.MO2FA_IS_DEBUGLOGS_ENABLED";

    /**
     * Base package name as a string. It is kept separate from the "lanvirio.twofactor." key
     * prefix, which does not contain "com.".
     */
    public static final String MO2FA_PACKAGE_NAME = "com.lanvirio.twofactor";

    /**
     * Bypass-after-Crowd-SSO keys: a flag, an allow flag, a domain, and a secret key for one-time
     * validation.
     */
    public static final String MO2FA_BYPASS_2FA_AFTER_CROWDSSO = "lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO";

    public static final String MO2FA_ALLOW_BYPASS_2FA_AFTER_CROWDSSO = "lanvirio.twofactor.MO2FA_ALLOW_BYPASS_2FA_AFTER_CROWDSSO";

    public static final String MO2FA_BYPASS_2FA_DOMAIN = "lanvirio.twofactor.MO2FA_BYPASS_2FA_DOMAIN";

    public static final String MO2FA_SECRET_KEY_FOR_ONE_TIME_2FA_VALIDATION = "lanvirio.twofactor.MO2FA_SECRET_KEY_FOR_ONE_TIME_2FA_VALIDATION";

	/**
	 * Custom mail server keys: protocol, host name, SMTP port, from address, username, password
	 * and TLS. Each is a separate entry.
	 */
	public static final String MO2FA_CUSTOM_MAIL_SERVER = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER";

    public static final String MO2FA_CUSTOM_MAIL_SERVER_PROTOCAL = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PROTOCAL";

    public static final String MO2FA_CUSTOM_MAIL_SERVER_HOSTNAME = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER__HOSTNAME";

    public static final String MO2FA_CUSTOM_MAIL_SERVER_SMTP_PORT = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_SMTP_PORT";

    public static final String MO2FA_CUSTOM_MAIL_SERVER_FROM_ADDRESS = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_FROM_ADDRESS";

    public static final String MO2FA_CUSTOM_MAIL_SERVER_USERNAME = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_USERNAME";

    public static final String MO2FA_CUSTOM_MAIL_SERVER_PASSWORD = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PASSWORD";

    public static final String MO2FA_CUSTOM_MAIL_SERVER_TLS = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_TLS";

    /**
     * Flags for multilingual support, base URL type, and enforcing 2FA on REST API calls.
     */
    public static final String MO2FA_MULTILINGUAL_SUPPORT_TOGGLE = "lanvirio.twofactor.MO2FA_MULTILINGUAL_SUPPORT_TOGGLE";

    public static final String MO2FA_BASE_URL_TYPE = "lanvirio.twofactor.MO2FA_BASE_URL_TYPE";

    public static final String ENFORCE_2FA_ON_REST_API_TOGGLE = "lanvirio.twofactor.ENFORCE_2FA_ON_REST_API_TOGGLE";

    /**
     * Key for stored audit logs. The lines that follow are the event labels written as entries.
     */
    public static final String MO2FA_AUDIT_LOGS = "lanvirio.twofactor.MO2FA_AUDIT_LOGS";

    /**
     * Unlike the keys above, these audit labels are readable text with spaces. Any filter that
     * matches them must use exactly this wording and case.
     */
    public static final String MO2FA_LOGIN_SUCCESSFUL = "Login Successful";

    public static final String MO2FA_LOGIN_FAILED = "Login Failed";

    public static final String MO2FA_SUCCESSFUL_CONFIGURATION = "2FA Configuration Successful";

    public static final String MO2FA_FAILED_CONFIGURATION = "2FA Configuration Failed";

    public static final String MO2FA_REMEMBER_ME_LOGIN = "Skipped 2FA (Remembered Device)";

    public static final String MO2FA_TEMPORARY_LOCKED_USER = "Temporarily Locked";

    public static final String MO2FA_SKIPPED_2FA = "Skipped 2FA (Based on group)";

    public static final String MO2FA_SKIPPED_2FA_WHITELISTED_IP = "Skipped 2FA (Whitelisted IP)";

    public static final String MO2FA_SKIPPED_2FA_ON_SSO = "Skipped 2FA (on SSO)";

    public static final String MO2FA_SKIPPED_2FA_ON_CROWD_SSO = "Skipped 2FA (on Crowd SSO)";

    public static final String MO2FA_SKIPPED_2FA_ON_ONE_TIME_2FA = "Skipped 2FA (One time 2FA)";

    /**
     * Audit log retention keys: an auto-delete flag, the number of days, the number of logs kept,
     * a record filter and a record toggle.
     */
    public static final String MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS = "lanvirio.twofactor.MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS";

    public static final String MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS = "lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS";

    public static final String MO2FA_NUMBER_OF_LOGS_TO_BE_RETAINED = "lanvirio.twofactor.MO2FA_NUMBER_OF_LOGS_TO_BE_RETAINED";

    public static final String MO2FA_RECORD_AUDIT_LOG_FILTER = "lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_FILTER";

    public static final String MO2FA_RECORD_AUDIT_LOG_TOGGLE_BUTTON  = "lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_TOGGLE_BUTTON";

    /**
     * Each IP list has a plain key and a separate key for the map form of addresses with their
     * messages. Updating one does not change the other.
     */
    public static final String MO2FA_WHITELIST_IP_ADDRESSES = "lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES";

    public static final String MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP = "lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP";

    public static final String MO2FA_BLACKLIST_IP_ADDRESSES = "lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES";

    public static final String MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP = "lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP";

    public static final String MO2FA_BLACKLIST_USER_MESSAGE = "lanvirio.twofactor.MO2FA_BLACKLIST_USER_MESSAGE";

    /**
     * A relative path outside the /plugins/servlet/twofactor prefix that the other paths share.
     */
    public static final String JIRA_DASHBOARD_URL = "/secure/Dashboard.jspa";

    /**
     * Relative servlet paths for each inline registration step. The last segment of each path is a
     * lower-case form of the step name.
     */
    public static final String MO2FA_INLINE_REGISTRATION_SHOW_INFO_URL = "/plugins/servlet/twofactor/inlineregistration_2faenabledinfo";

    public static final String MO2FA_INLINE_REGISTRATION_GOOGLE_AUTHENTICATION_URL ="/plugins/servlet/twofactor/inlineregistration_googleauthenticator";

    public static final String MO2FA_INLINE_REGISTRATION_SECURITY_QUESTION_URL ="/plugins/servlet/twofactor/inlineregistration_securityquestion";

    public static final String MO2FA_INLINE_REGISTRATION_BACKUP_CODE_URL ="/plugins/servlet/twofactor/inlineregistration_backupcode";

    public static final String MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_URL = "/plugins/servlet/twofactor/inlineregistration_2famethodlist";

    public static final String MO2FA_INLINE_REGISTRATION_OTP_OVER_EMAIL_URL = "/plugins/servlet/twofactor/inlineregistration_otpoveremail";

    public static final String MO2FA_INLINE_REGISTRATION_OTP_OVER_SMS_URL = "/plugins/servlet/twofactor/inlineregistration_otpoversms";

    public static final String MO2FA_INLINE_REGISTRATION_U2F_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/inlineregistration_u2fhardwaretoken";

    public static final String MO2FA_INLINE_REGISTRATION_WEBAUTHN_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken";

    public static final String MO2FA_INLINE_REGISTRATION_WEBAUTHN_2FA_URL = "/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod";

    public static final String MO2FA_INLINE_REGISTRATION_2FA_BACKUP_METHOD_LIST_URL = "/plugins/servlet/twofactor/inlineregistration_backupmethodlist";

    public static final String MO2FA_INLINE_REGISTRATION_SHOW_REMAINING_2FA_METHODS_URL = "/plugins/servlet/twofactor/inlineregistration_remaining2famethods";

    public static final String MO2FA_INLINE_REGISTRATION_DUO_PUSH_NOTIFICATION_URL = "/plugins/servlet/twofactor/inlineregistration_duopushnotification";

    /**
     * Validation paths, parallel to the inline registration paths above, covering OTP, security
     * question, backup code, method lists, email, SMS, U2F, WebAuthn and Duo.
     */
    public static final String MO2FA_VALIDATE_OTP_URL = "/plugins/servlet/twofactor/validate_otp";

    public static final String MO2FA_VALIDATE_SECURITY_QUESTION_URL = "/plugins/servlet/twofactor/validate_securityquestion";

    public static final String MO2FA_VALIDATE_BACKUP_CODE_URL = "/plugins/servlet/twofactor/validate_backupcode";

    public static final String MO2FA_VALIDATE_ENABLED_BACKUP_METHOD_LIST_URL = "/plugins/servlet/twofactor/validate_enabledbackupmethodlist";

    public static final String MO2FA_VALIDATE_ENABLED_2FA_METHOD_LIST_URL ="/plugins/servlet/twofactor/validate_2famethodlist";

    public static final String MO2FA_VALIDATE_OTP_OVER_EMAIL_URL = "/plugins/servlet/twofactor/validate_otpoveremail";

    public static final String MO2FA_VALIDATE_OTP_OVER_SMS_URL = "/plugins/servlet/twofactor/validate_otpoversms";

    public static final String MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/validate_u2fhardwaretoken";

    public static final String MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/validate_webauthnhardwaretoken";

    public static final String MO2FA_VALIDATE_WEBAUTHN_AS_2FA_URL = "/plugins/servlet/twofactor/validate_webauthnas2famethod";

    public static final String MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_URL = "/plugins/servlet/twofactor/validate_duopushnotification";

    /**
     * Access-denied, user-locked and browser-login paths share the same servlet prefix.
     */
    public static final String MO2FA_ACCESS_DENIED_URL = "/plugins/servlet/twofactor/access_denied";

    public static final String MO2FA_USER_LOCKED_URL = "/plugins/servlet/twofactor/user_locked";

    public static final String MO2FA_PERFORM_BROWSER_LOGIN = "/plugins/servlet/twofactor/performbrowserlogin";


    /**
     * Short method identifiers without the key prefix. They are compared as exact strings, so
     * "OtpOverSms" and "OtpOverSMS" would not match.
     */
    public static final String MO2FA_SECURITY_QUESTION = "SecurityQuestion";

    public static final String MO2FA_GOOGLE_AUTHENTICATOR = "GoogleAuthenticator";

    public static final String MO2FA_OTP_OVER_EMAIL = "OtpOverEmail";

    public static final String MO2FA_OTP_OVER_SMS = "OtpOverSms";

    public static final String MO2FA_BACKUP_CODE ="BackupCode";

    public static final String MO2FA_YUBIKEY_HARDWARE_TOKEN_AS_U2F = "YubikeyHardwareTokenAsU2F";

    public static final String MO2FA_WEBAUTHN = "WebAuthn";

    public static final String MO2FA_WEBAUTHN_HARDWARE_TOKEN_AS_U2F = "WebauthnHardwareTokenAsU2F";

    public static final String MO2FA_DUO_PUSH_NOTIFICATION = "DuoPushNotification";

    /**
     * These are Integer objects, not int. Comparing two Integers with == tests identity, so equals
     * or intValue is the reliable way to compare them.
     */
    public static final Integer MO2FA_SECURITY_QUESTION_COUNT  = 3;

    public static final Integer MO2FA_SECURITY_CUSTOM_QUESTION_COUNT = 1;

    /**
     * Page size 20 for user lists. For example, 45 users would fill two full pages and leave 5 on
     * a third.
     */
    public static final Integer MO2FA_NUMBER_OF_USER_PER_PAGE = 20;

    /**
     * Identifiers for the configure steps of two methods, separate from the InlineRegistration_
     * tokens below.
     */
    public static final String MO2FA_CONFIGURE_SECURITY_QUESTION = "ConfigureSecurityQuestion";

    public static final String MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR = "ConfigureGoogleAuthenticator";

    /**
     * The first entry is a prompt, not a question. It is followed by ten fixed question texts,
     * numbered 1 to 10.
     */
    public static final String MO2FA_SECURITY_QUESTION_SELECT = "Select Security Question";

    public static final String MO2FA_SECURITY_QUESTION_1 = "What is your first company name?";

    public static final String MO2FA_SECURITY_QUESTION_2 = "What was your childhood nickname?";

    public static final String MO2FA_SECURITY_QUESTION_3 = "In what city did you meet your spouse/significant other?";

    public static final String MO2FA_SECURITY_QUESTION_4 = "What is the name of your favorite childhood friend?";

    public static final String MO2FA_SECURITY_QUESTION_5 = "What school did you attend for sixth grade?";

    public static final String MO2FA_SECURITY_QUESTION_6 = "In what city or town was your first job?";

    public static final String MO2FA_SECURITY_QUESTION_7 = "What is your favourite sport?";

	public static final String MO2FA_SECURITY_QUESTION_8 = "Who is your favourite sports player?";

	public static final String MO2FA_SECURITY_QUESTION_9 = "What is your grandmother's maiden name?";

	public static final String MO2FA_SECURITY_QUESTION_10 = "What was your first vehicle's registration number?";

	/**
	 * Flow-step tokens in the form "InlineRegistration_<method>" and "Validate_<method>". They are
	 * different strings from the servlet paths above, even where the method matches.
	 */
	public static final String INLINE_REGISTRATION_GOOGLE_AUTHENTICATOR = "InlineRegistration_GoogleAuthenticator";

    public static final String INLINE_REGISTRATION_SECURITY_QUESTION = "InlineRegistration_SecurityQuestion";

    public static final String INLINE_REGISTRATION_BACKUP_CODE = "InlineRegistration_BackupCode";

    public static final String INLINE_REGISTRATION_OTP_OVER_EMAIL = "InlineRegistration_OtpOverEmail";

    public static final String INLINE_REGISTRATION_OTP_OVER_SMS = "InlineRegistration_OtpOverSms";

    public static final String INLINE_REGISTRATION_U2F_HARDWARE_TOKEN  = "InlineRegistration_U2FHardwareToken";

    public static final String INLINE_REGISTRATION_WEBAUTHN_AS_2FA_METHOD = "InlineRegistration_WebAuthnAs2faMethod";

    public static final String INLINE_REGISTRATION_DUO_PUSH_NOTIFICATION = "InlineRegistration_DuoPushNotification";

    public static final String VALIDATE_OTP = "Validate_Otp";

    public static final String VALIDATE_SECURITY_QUESTION = "Validate_SecurityQuestion";

    public static final String VALIDATE_DUO_PUSH_NOTIFICATION = "Validate_DuoPushNotification";

    public static final String VALIDATE_BACKUP_CODE = "Validate_BackupCode";

    public static final String VALIDATE_BACKUP_METHOD_LIST = "Validate_BackupMethodList";

    public static final String VALIDATE_OTP_OVER_EMAIL = "Validate_OtpOverEmail";

    public static final String VALIDATE_OTP_OVER_SMS = "Validate_OtpOverSms";

    public static final String VALIDATE_U2F_HARDWARE_TOKEN = "Validate_U2FHardwareToken";

    public static final String VALIDATE_WEBAUTHN_AS_2FA = "Validate_WebAuthnAs2faMethod";

    /**
     * Bare product tokens. JIRA_SERVICE_DESK is the abbreviation "JSD".
     */
    public static final String JIRA_SOFTWARE = "JiraSoftware";

    public static final String JIRA_SERVICE_DESK = "JSD";

    /**
     * Action tokens for user, group, locked-user, audit log and IP list management screens.
     */
    public static final String MO2FA_USER_ACTION = "UserAction";

    public static final String MO2FA_GROUP_ACTION = "GroupAction";

    public static final String MO2FA_LOCKED_USER_ACTION = "LockedUserAction";

    public static final String MO2FA_END_USER_AUDIT_LOG_ACTION = "EndUserAuditLogAction";

    public static final String MO2FA_ADMINS_AUDIT_LOG_ACTION = "AdminsAuditLogAction";

    public static final String MO2FA_WHITELIST_IP_ACTION = "WhitelistIpAction";

    public static final String MO2FA_BLACKLIST_IP_ACTION = "BlacklistIpAction";

    /**
     * Ends with "\n\n", so any text appended to it, such as the codes, starts after a blank line.
     */
    public static final String MO2FA_BACKUP_CODE_MESSAGE_DEFAULT = "These are emergency one time backup codes that you can use to get access to your account. It can be used when you are not able to login using two factor. \nYou are advised to use one backup code at a time.\n\n";

    /**
     * The default interval holds both number and unit in one string, "30 minutes". The custom
     * default holds only the unit "minutes", so code reading it needs the number from another
     * source.
     */
    public static final String MO2FA_BRUTE_FORCE_TIME_INTERVAL_DEFAULT_VALUE = "30 minutes";

    public static final String MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL_DEFAULT_VALUE = "minutes";

    /**
     * Mixes HTML tags with the $$ipaddress$$ marker, so it reads correctly only where HTML is
     * rendered.
     */
    public static final String BRUTE_FORCE_EMAIL_TEMPLATE_DEFAULT_VALUE = "Due to several failed attempts from <b>$$ipaddress$$</b>, your account is temporarily locked.<br> If it is not you then please contact your administrator and change your password as soon as possible.";

    /**
     * Built from four concatenated pieces and holds the $$username$$ and $$ipaddress$$ markers. It
     * mixes "\n" line breaks with HTML tags such as <br> and <b>.
     */
    public static final String BRUTE_FORCE_EMAIL_TEMPLATE_DEFAULT_VALUE_FOR_SOLO_ADMIN = "Dear $$username$$,\n\nYour organization has introduced Two-factor Authentication(2FA) in your system to increase the security of your account.\n " +
        "\nSeveral failed 2FA attempts were observed from <b>$$ipaddress$$</b> address. " +
        "<br>If it is not you then it is likely that your account has been hacked. Please change your credentials as soon as possible to ensure security.\n" +
        "\nBest Regards!";

    /**
     * HTML email body with the $$username$$ and $$otp$$ markers. The same
     * replace-versus-replaceAll point made for the SMS template applies here.
     */
    public static final String EMAIL_TEMPLATE_DEFAULT_VALUE = "Dear $$username$$, <br><br>Your OTP is <b><font size=\"3\" face=\"verdana\" color=\"blue\">$$otp$$</font></b>. <br>Use this passcode to complete your action. <br><br>Thank you.";

    public static final String EMAIL_SUBJECT_DEFAULT_VALUE = "OTP Verification";

    /**
     * Five equals signs. String.split treats its argument as a regex, but "=" has no special
     * meaning there, so it splits on the literal text.
     */
    public static final String MO2FA_SEPARATOR ="=====";

    /**
     * Session attribute names. They carry no key prefix and are looked up by exact name within the
     * session.
     */
    public static final String SESSION_2FA_VERIFICATION = "2fa_verification";

    public static final String SESSION_EXECUTING_2FA_FLOW = "executing_2fa_flow";

    public static final String IS_2FA_ENABLED = "is_2fa_enabled";

    public static final String SESSION_2FA_QRCODE = "2fa_qrcode";

    public static final String SESSION_2FA_SECRET = "2fa_secret";

    public static final String SESSION_INVALID_VALIDATION_ATTEMPTS = "2fa_invalid_validation_attempt_count";

    public static final String SESSION_SHOW_REMAINING_METHODS = "2fa_show_remaining_methods";

    public static final String SESSION_REFERER = "2fa_referer";

    public static final String CONSIDERING_BACKUP_METHOD = "considering_backup_method";

    /**
     * Unlike most keys here, these values carry no "lanvirio.twofactor." prefix and equal their
     * own constant names.
     */
    public static final String ENABLE_DISABLE_LIST_UPDATE_INITIATED = "ENABLE_DISABLE_LIST_UPDATE_INITIATED";

    public static final String UPDATE_USER_GROUPS_AFTER_LOGIN = "UPDATE_USER_GROUPS_AFTER_LOGIN";

    /**
     * Migration flag keys, one per data migration.
     */
    public static final String MO2FA_REMEMBER_ME_MIGRATED = "lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED";

    public static final String MO2FA_WEB_AUTHENTICATION_DETAILS_MIGRATED = "lanvirio.twofactor.MO2FA_WEB_AUTHENTICATION_DETAILS_MIGRATED";

    public static final String MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED = "lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED";

    public static final String MO2FA_REVERSE_AUDIT_LOGS_MIGRATED = "minioarnge.twofactor.MO2FA_REVERSE_AUDIT_LOGS_MIGRATED";

    public static final String MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED = "minioarnge.twofactor.MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED";

    public static final String MO2FA_ADVANCE_SETTINGS_MIGRATED = "lanvirio.twofactor.MO2FA_ADVANCE_SETTINGS_MIGRATED";

    public static final String MO2FA_ADMIN_PAGE_ACCESS = "lanvirio.twofactor.MO2FA_ADMIN_PAGE_ACCESS";

    public static final String MO2FA_USERNAME_PREFIX_MIGRATED = "lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED";

    /**
     * The username prefix setting. It is a separate key from its migration flag just above.
     */
    public static final String MO2FA_USERNAME_PREFIX = "lanvirio.twofactor.MO2FA_USERNAME_PREFIX";

    public static final String MO2FA_CONFIGURE_MIGRATED = "lanvirio.twofactor.MO2FA_CONFIGURE_MIGRATED";

    public static final String MO2FA_DISABLED_USERS_LIST_MIGRATED = "lanvirio.twofactor.MO2FA_DISABLED_USERS_LIST_MIGRATED";

    /**
     * The key text ends in ONE_TIME_2FA_MIGRATED without "CHECKBOX". Anything that searches stored
     * keys must use this value, not the constant's name.
     */
    public static final String MO2FA_ONE_TIME_2FA_CHECKBOX_MIGRATED = "lanvirio.twofactor.MO2FA_ONE_TIME_2FA_MIGRATED";

    /**
     * Keys for editable page templates, one per configure or validate screen. The
     * SECURITY_QUESTIONS_LIST key between them drops the "MO2FA_" part after the prefix.
     */
    public static final String MO2FA_WELCOME_MESSAGE_TEMPLATE = "lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE";

    public static final String MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE  = "lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE";

    public static final String MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE";

    public static final String MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE = "lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE";

    public static final String MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE = "lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE";

    public static final String MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE";

    public static final String MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE";

    public static final String MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE";

    public static final String MO2FA_SECURITY_QUESTIONS_LIST = "lanvirio.twofactor.SECURITY_QUESTIONS_LIST";

    public static final String MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE";

    public static final String MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE";

    public static final String MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE";

    public static final String MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE";

    public static final String MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE";

    public static final String MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE";

    public static final String MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE";

    public static final String MO2FA_LOCKED_USER_TEMPLATE = "lanvirio.twofactor.MO2FA_LOCKED_USER_TEMPLATE";

    public static final String MO2FA_BLOCKLIST_IP_TEMPLATE = "lanvirio.twofactor.MO2FA_BLOCKLIST_IP_TEMPLATE";

    public static final String MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE";

    public static final String MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE";

    public static final String MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE";

    public static final String MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE";

    public static final String MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE";

    public static final String MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE";

    public static final String MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE";

    public static final String MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE";

    /**
     * Duo push settings: integration key, secret key and host name, each stored under its own key.
     */
    public static final String MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY = "lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY";

    public static final String MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY = "lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY";

    public static final String MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME = "lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME";

	/**
	 * Admin page names. Most use underscores, while LookAndFeel and TroubleShooting use
	 * run-together words, so they must be matched exactly as written.
	 */
	public static final String MO2FA_AUDIT_LOGS_PAGE = "Audit_Logs";

    public static final String MO2FA_IP_RESTRICTION_PAGE = "IP_Restriction";

    public static final String MO2FA_BASIC_CONFIGURATION_PAGE = "Basic_Configuration";

    public static final String MO2FA_ADVANCED_SETTINGS_PAGE = "Advanced_Settings";

    public static final String MO2FA_USER_MANAGEMENT_PAGE = "User_Management";

    public static final String MO2FA_LOOKANDFEEL_PAGE = "LookAndFeel";

    public static final String MO2FA_TROUBLESHOOTING_PAGE = "TroubleShooting";
}
