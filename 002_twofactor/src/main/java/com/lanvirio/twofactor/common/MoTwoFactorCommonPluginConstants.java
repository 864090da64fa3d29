/*
 * Gathers the fixed values the two-factor code shares: lanvirio.twofactor.-prefixed keys,
 * root-relative servlet paths for enrolment and validation pages, short identifiers for each
 * second-factor method, default message templates with $$name$$ placeholders, audit-log labels and
 * unprefixed session names. The class has only public static final fields and no methods, so there
 * is no state to change and no call order to keep. Every String and int field is set from a
 * literal, which makes it a compile-time constant that javac copies into each class using it.
 * After changing a value, recompile those classes too, or they keep the old text.
 */
package com.lanvirio.twofactor.common;

/**
 * Contains all constants which are used in the plugin
 */
public class MoTwoFactorCommonPluginConstants {
    // Activate plugin constants
    public static final String MO2FA_WELCOME_PROMPT = "lanvirio.twofactor.MO2FA_WELCOME_PROMPT";


    // ======================== Storing Multiple Settings ==========================================================
    public static final String MO2FA_ENABLE_TWO_FACTOR = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR";
    /**
     * Every key in this class is matched by its quoted text, not by the Java field name. Renaming
     * a field is harmless as long as the text stays the same. Editing the text means anything
     * written under the old text is no longer found under the new one. The ENABLE_TWO_FACTOR_FOR_
     * keys that follow share one naming scheme, but nothing in this class ties them together, and
     * each is a separate string.
     */
    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE";
    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_JSD = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_JSD";
    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_WEBSUDO = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_WEBSUDO";
    public static final String MO2FA_USER_MANAGEMENT_SELECTED_ACTION = "lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION";
    public static final String MO2FA_IP_MANAGEMENT_SELECTED_ACTION = "lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION";
    public static final String MO2FA_AUDIT_MANAGEMENT_SELECTED_ACTION = "lanvirio.twofactor.MO2FA_AUDIT_MANAGEMENT_SELECTED_ACTION";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_MOBILEAUTHN = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_MOBILEAUTHN";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_YUBIKEY = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_YUBIKEY";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_DUOPUSH = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_DUOPUSH";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_SECURITYQUESTION = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SECURITYQUESTION";
    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVEREMAIL = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVEREMAIL";
    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_OUTOFBANDEMAIL = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OUTOFBANDEMAIL";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVERSMS = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_OTPOVERSMS";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_WEBAUTHN";

    public static final String MO2FA_ENABLE_TWO_FACTOR_FOR_BACKUP = "lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_BACKUP";

    public static final String MO2FA_ENABLE_WEBAUTHN = "lanvirio.twofactor.MO2FA_ENABLE_WEBAUTHN";
    public static final String MO2FA_ATTESTATION_TYPE = "lanvirio.twofactor.MO2FA_ATTESTATION_TYPE";
    public static final String MO2FA_AUTHENTICATOR_TYPE = "lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE";
    public static final String MO2FA_USER_VERIFICATION = "lanvirio.twofactor.MO2FA_USER_VERIFICATION";
    public static final String MO2FA_RESIDENT_KEY = "lanvirio.twofactor.MO2FA_RESIDENT_KEY";
    public static final String MO2FA_FORCE_WEBAUTHN = "lanvirio.twofactor.MO2FA_FORCE_WEBAUTHN";

    public static final String MO2FA_APP_LABEL = "lanvirio.twofactor.MO2FA_APP_LABEL";
    /**
     * Unlike MO2FA_APP_LABEL above, these four are plain label texts with no lanvirio.twofactor.
     * prefix and no placeholder. Passing one where a key is expected looks up a name that no key
     * here uses.
     */
    public static final String MO2FA_APP_LABEL_CONFLUENCE_DEFAULT_VALUE = "Confluence";
    public static final String MO2FA_APP_LABEL_JIRA_DEFAULT_VALUE = "Jira";
    public static final String MO2FA_APP_LABEL_BITBUCKET_DEFAULT_VALUE = "Bitbucket";

    public static final String MO2FA_APP_LABEL_BAMBOO_DEFAULT_VALUE = "Bamboo";

    public static final String MO2FA_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE";
    public static final String MO2FA_EMAIL_SUBJECT = "lanvirio.twofactor.MO2FA_EMAIL_SUBJECT";

    public static final String MO2FA_OUT_OF_BAND_EMAIL_SUBJECT = "lanvirio.twofactor.MO2FA_OUT_OF_BAND_EMAIL_SUBJECT";
    public static final String MO2FA_OUT_OF_BAND_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_OUT_OF_BAND_EMAIL_TEMPLATE";
    public static final String MO2FA_AUTHENTICATION_LINK_VALIDITY_DURATION = "lanvirio.twofactor.MO2FA_AUTHENTICATION_LINK_VALIDITY_DURATION";
    public static final String OUT_OF_BAND_EMAIL_SUBJECT_DEFAULT_VALUE = "2FA Verification";
    /**
     * HTML body with four placeholders: $$username$$, $$ip$$, $$approveURL$$ and $$denyURL$$. The
     * two URL tokens sit inside double-quoted href attributes, so a substituted URL must not
     * contain a raw double quote, or it ends the attribute early. The pieces are joined with + on
     * literals only, so javac folds them into one constant string. A placeholder that is never
     * replaced is sent as its literal $$...$$ text.
     */
    public static final String OUT_OF_BAND_EMAIL_TEMPLATE_DEFAULT_VALUE = "Dear $$username$$,<br><br>A 2FA authentication request was initiated for your Atlassian account from $$ip$$ IP address." +
            "<br><br>Click on APPROVE to verify and grant access. If this wasn't you, click on DENY to restrict access." +
            "<h3><a href=\"$$approveURL$$\" target=\"_self\">APPROVE</a> &nbsp; <a href=\"$$denyURL$$\" target=\"_self\">DENY</a></h3>" +
            "Thank you,<br>Example Support";



    public static final String MO2FA_SMS_GATEWAY = "lanvirio.twofactor.MO2FA_SMS_GATEWAY";
    public static final String MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY = "lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY";
    public static final String MO2FA_LANVIRIO_GATEWAY_API_KEY = "lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY";
    public static final String MO2FA_SMS_GATEWAY_URL = "lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL";
    public static final String MO2FA_SMS_TEMPLATE = "lanvirio.twofactor.MO2FA_SMS_TEMPLATE";
    /**
     * Plain text with no HTML tags, unlike the email templates, and two placeholders, $$username$$
     * and $$otp$$. Replacing them with user1 and 123456 gives a message that starts "Dear user1,
     * Your OTP is 123456."
     */
    public static final String SMS_TEMPLATE_DEFAULT_VALUE = "Dear $$username$$, Your OTP is $$otp$$. Use this Passcode to complete your transaction. Thank you.";
    public static final String MO2FA_OTP_OVER_SMS_REQ_HEADERS = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_REQ_HEADERS";
    public static final String MO2FA_OTP_OVER_SMS_GATEWAY_METHOD = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_GATEWAY_METHOD";
    public static final String MO2FA_OTP_OVER_SMS_AUTH_METHOD = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_AUTH_METHOD";
    public static final String MO2FA_OTP_OVER_SMS_BASICAUTH_USERNAME = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_USERNAME";
    public static final String MO2FA_OTP_OVER_SMS_BASICAUTH_PASSWORD = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BASICAUTH_PASSWORD";
    public static final String MO2FA_OTP_OVER_SMS_BEARER_TOKEN = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BEARER_TOKEN";
    public static final String MO2FA_OTP_OVER_SMS_API_KEY = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_API_KEY";
    public static final String MO2FA_OTP_OVER_SMS_BODY = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY";
    public static final String MO2FA_OTP_OVER_SMS_BODY_TYPE = "lanvirio.twofactor.MO2FA_OTP_OVER_SMS_BODY_TYPE";

    public static final String MO2FA_DEFAULT_COUNTRY_CODE = "lanvirio.twofactor.MO2FA_DEFAULT_COUNTRY_CODE";
    public static final String MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE";

    public static final String MO2FA_IGNORE_2FA_AFTER_SSO = "lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO";
    public static final String MO2FA_SSO_LOGIN_URL = "lanvirio.twofactor.MO2FA_SSO_LOGIN_URL";

    public static final String MO2FA_CUSTOM_SCHEDULER_TIME = "lanvirio.twofactor.MO2FA_CUSTOM_SCHEDULER_TIME";
    // Crowd SSO Constants
    public static final String MO2FA_CROWD_SSO_ENABLED = "lanvirio.twofactor.MO2FA_CROWD_SSO_ENABLED";
    public static final String MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO = "lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO";
    public static final String MO2FA_CROWD_SSO_COOKIE_NAME = "lanvirio.twofactor.MO2FA_CROWD_SSO_COOKIE_NAME";
    /**
     * A settings key, not a cookie name: it carries the lanvirio.twofactor. prefix, while
     * CROWD_TOKEN_KEY_COOKIE below holds the bare cookie text crowd.token_key. The two field names
     * differ only by the MO2FA_ prefix, so using the wrong one still compiles and quietly looks up
     * the wrong string.
     */
    public static final String MO2FA_CROWD_TOKEN_KEY_COOKIE = "lanvirio.twofactor.MO2FA_CROWD_TOKEN_KEY_COOKIE";
    /**
     * These two are cookie names, not settings keys, which is why they have no
     * lanvirio.twofactor. prefix. A cookie is found only by its exact name, so this text has to
     * match the name the cookie is set with.
     */
    public static final String CROWD_TOKEN_KEY_COOKIE = "crowd.token_key";
    public static final String MO2FA_CROWD_SSO_TOKEN_COOKIE = "crowd.saml.2fa_token";


    public static final String MO2FA_ENABLE_REMEMBER_ME_DEVICE = "lanvirio.twofactor.MO2FA_ENABLE_REMEMBER_ME_DEVICE";
    public static final String MO2FA_REMEMBER_ME_DEVICE_DURATION = "lanvirio.twofactor.MO2FA_REMEMBER_ME_DEVICE_DURATION";
    public static final String MO2FA_ALLOW_USER_SPECIFIC_REMEMBER_ME_DEVICE_DURATION = "lanvirio.twofactor.MO2FA_ALLOW_USER_SPECIFIC_REMEMBER_ME_DEVICE_DURATION";

    public static final String MO2FA_SKIP_2FA_URLS = "lanvirio.twofactor.MO2FA_SKIP_2FA_URLS";
    public static final String MO2FA_LIST_OF_SKIP_2FA_URLS = "lanvirio.twofactor.MO2FA_LIST_OF_SKIP_2FA_URLS";
    public static final String MO2FA_CLIENT_IP_REQUEST_HEADER = "lanvirio.twofactor.MO2FA_CLIENT_IP_REQUEST_HEADER";

    public static final String MO2FA_ENABLE_2FA_FOR_GIT_SCM_REQUEST = "lanvirio.twofactor.MO2FA_ENABLE_2FA_FOR_GIT_SCM_REQUEST";

    public static final String MO2FA_PRIMARY_METHOD_FOR_2FA_ON_GIT = "lanvirio.twofactor.MO2FA_PRIMARY_METHOD_FOR_2FA_ON_GIT";

    public static final String MO2FA_ENABLE_BACKUP_METHOD = "lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD";


    public static final String MO2FA_OTP_LENGTH = "lanvirio.twofactor.MO2FA_OTP_LENGTH";
    public static final String MO2FA_OTP_VALIDITY_DURATION = "lanvirio.twofactor.MO2FA_OTP_VALIDITY_DURATION";

    // Google authenticator  constants
    public static final String enable_google_2fa = "lanvirio.twofactor.enable_google_2fa";
    public static final String GOOGLE_AUTH_CODE_URI_FORMAT = "otpauth://totp/##issuerName##:%s?issuer=##issuerName##&secret=%s";
    /**
     * JCA algorithm name for the MAC that derives codes, in the form Mac.getInstance accepts.
     * otpauth URIs default to SHA1 when they carry no algorithm parameter, and the template above
     * carries none. Changing this value would therefore make server-side codes disagree with the
     * codes an authenticator app shows.
     */
    public static final String CODE_GENERATION_ALGORITHM = "HmacSHA1";
    /**
     * Time step in seconds. Under TOTP the moving counter is Unix time divided by this step and
     * rounded down, so t = 59 gives 1, t = 60 gives 2, and one code holds for a whole 30-second
     * window. The URI template has no period parameter, and otpauth URIs then default to 30, so
     * this value and the app stay in step only while it is 30.
     */
    public static final int TOKEN_INTERVAL = 30;
    /**
     * Secret length in bytes. Ten bytes is 80 bits, and Base32, the encoding otpauth URIs expect
     * for the secret= parameter, writes 5 bits per character. That gives exactly 16 characters
     * with no padding. A byte count that is not a multiple of 5 would make Base32 append =
     * padding.
     */
    public static final int NO_OF_BYTES_FOR_SECRET = 10;

    //Constant for attributes
    public static final String MO2FA_ENABLE_2FA_FOR_USER = "lanvirio.twofactor.MO2FA_ENABLE_2FA_FOR_USER";
    public static final String MO2FA_CONFIGURED_2FA_METHODS_BY_USER = "lanvirio.twofactor.MO2FA_CONFIGURED_2FA_METHODS_BY_USER";
    public static final String MO2FA_CONFIGURED_CURRENT_2FA_BY_USER = "lanvirio.twofactor.MO2FA_CONFIGURED_CURRENT_2FA_BY_USER";
    public static final String MO2FA_USER_SALT = "lanvirio.twofactor.MO2FA_USER_SALT";
    public static final String MO2FA_TOTP_SECRET = "lanvirio.twofactor.MO2FA_TOTP_SECRET";
    public static final String MO2FA_SECURITY_QUESTION_ANSWER_CONFIGURED_BY_USER = "lanvirio.twofactor.MO2FA_SECURITY_QUESTION_ANSWER_CONFIGURED_BY_USER";

    //License related constants
    public static final String MO2FA_DISABLE_LICENSE_EXPIRING_WARNING = "lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRING_WARNING";
    public static final String MO2FA_DISABLE_LICENSE_EXPIRED_WARNING = "lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRED_WARNING";
    public static final String MO2FA_DISABLE_SERVER_LICENSE_EXPIRED_WARNING = "lanvirio.twofactor.MO2FA_DISABLE_SERVER_LICENSE_EXPIRED_WARNING";
    public static final String MO2FA_SHOW_APP_LINKS_WARNING = "lanvirio.twofactor.MO2FA_SHOW_APP_LINKS_WARNING";

    //One Time 2FA
    public static final String MO2FA_ONE_TIME_2FA_INFO = "lanvirio.twofactor.MO2FA_ONE_TIME_2FA_INFO";

    //Offline License Key constants
    public static final String MO2FA_OFFLINE_LICENSE_KEY = "lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_KEY";
    public static final String MO2FA_OFFLINE_LICENSE_USER_TIER = "lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_USER_TIER";
    public static final String MO2FA_OFFLINE_LICENSE_EXPIRY_DATE = "lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_EXPIRY_DATE";
    public static final String MO2FA_VALID_OFFLINE_LICENSE_CONFIGURED = "lanvirio.twofactor.MO2FA_VALID_OFFLINE_LICENSE_CONFIGURED";
    public static final String MO2FA_MO_CUSTOMER_TOKEN = "lanvirio.twofactor.MO2FA_MO_CUSTOMER_TOKEN";

    //Enable 2FA for All Users Toggle Button
    public static final String MO2FA_ENABLE_2FA_FOL_ALL_USERS = "lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS";

    public static final String MO2FA_ENABLE_2FA_GROUPS_LIST = "lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST";
    public static final String MO2FA_ENABLE_2FA_USERS_LIST = "lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST";
    public static final String MO2FA_DISABLE_2FA_USERS_LIST = "lanvirio.twofactor.MO2FA_DISABLE_2FA_USERS_LIST";
    public static final String MO2FA_CONFIGURED_2FA_USERS_LIST = "lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST";
    public static final String MO2FA_BACKUP_METHODS_FOR_USER = "lanvirio.twofactor.MO2FA_BACKUP_METHODS_FOR_USER";
    public static final String MO2FA_2FA_METHODS_FOR_USER = "lanvirio.twofactor.MO2FA_2FA_METHODS_FOR_USER";

    public static final String MO2FA_ENCRYPTION_KEY = "lanvirio.twofactor.MO2FA_ENCRYPTION_KEY"; //Decrypt the Encrypted Data using encryption key
    public static final String MO2FA_USER_ENCRYPTION_KEY = "lanvirio.twofactor.MO2FA_USER_ENCRYPTION_KEY"; //Decrypt the Encrypted Data using encryption key

    public static final String MO2FA_LOCKED_USERS_DETAILS = "lanvirio.twofactor.MO2FA_LOCKED_USERS_DETAILS"; //Locked User Management

    public static final String MO2FA_ENABLE_BRUTE_FORCE_PROTECTION = "lanvirio.twofactor.MO2FA_ENABLE_BRUTE_FORCE_PROTECTION"; //Locked User Management
    public static final String MO2FA_UPDATE_USER_GROUPS_AFTER_LOGIN = "lanvirio.twofactor.MO2FA_UPDATE_USER_GROUPS_AFTER_LOGIN";

    public static final String MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS";
    public static final String MO2FA_BRUTE_FORCE_TIME_INTERVAL = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_TIME_INTERVAL";
    public static final String MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL";
    public static final String MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION = "lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION";
    public static final String MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD = "lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD";
    public static final String MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER = "lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER";
    public static final String MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER = "lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER";
    public static final String MO2FA_PRIMARY_2FA_METHOD_FOR_USER = "lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER";
    public static final String MO2FA_SHOW_SUPPORTED_APP_POPUP = "lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP";
    public static final String MO2FA_ENABLE_SHARE_SECRET_KEY = "lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY";
    public static final String MO2FA_EXCLUDE_2FA_FOR_GROUPS = "lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS";


    public static final String MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION = "lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION";

    public static final String MO2FA_IS_WEBAUTHN_CONFIGURED = "lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED";
    public static final String MO2FA_IS_DEBUGLOGS_ENABLED = "lanvirio.twofactor.MO2FA_IS_DEBUGLOGS_ENABLED";

    /**
     * The only package-name value in this class. It equals this class's package without the
     * trailing .common. A startsWith test against it therefore matches this package, its sibling
     * packages, and also any name such as com.lanvirio.twofactorx that merely shares the
     * characters.
     */
    public static final String MO2FA_PACKAGE_NAME = "com.lanvirio.twofactor";
    public static final String MO2FA_BYPASS_2FA_AFTER_CROWDSSO = "lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO";
    public static final String MO2FA_BYPASS_2FA_FOR_GENERALIZED_APPS = "lanvirio.twofactor.MO2FA_BYPASS_2FA_FOR_GENERALIZED_APPS";
    public static final String MO2FA_SECRET_KEY_FOR_GENERALIZED_APPS = "lanvirio.twofactor.MO2FA_SECRET_KEY_FOR_GENERALIZED_APPS";
    public static final String MO2FA_BYPASS_2FA_FOR_GENERALIZED_DOMAIN = "lanvirio.twofactor.MO2FA_BYPASS_2FA_FOR_GENERALIZED_DOMAIN";
    public static final String MO2FA_ALLOW_BYPASS_2FA_AFTER_CROWDSSO = "lanvirio.twofactor.MO2FA_ALLOW_BYPASS_2FA_AFTER_CROWDSSO";
    public static final String MO2FA_BYPASS_2FA_DOMAIN = "lanvirio.twofactor.MO2FA_BYPASS_2FA_DOMAIN";
    public static final String MO2FA_SECRET_KEY_FOR_ONE_TIME_2FA_VALIDATION = "lanvirio.twofactor.MO2FA_SECRET_KEY_FOR_ONE_TIME_2FA_VALIDATION";

    //Custom Mail Server Constants
    public static final String MO2FA_CUSTOM_MAIL_SERVER = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER";
    public static final String MO2FA_CUSTOM_MAIL_SERVER_PROTOCAL = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PROTOCAL";
    public static final String MO2FA_CUSTOM_MAIL_SERVER_HOSTNAME = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER__HOSTNAME";
    public static final String MO2FA_CUSTOM_MAIL_SERVER_SMTP_PORT = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_SMTP_PORT";
    public static final String MO2FA_CUSTOM_MAIL_SERVER_FROM_ADDRESS = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_FROM_ADDRESS";
    public static final String MO2FA_CUSTOM_MAIL_SERVER_USERNAME = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_USERNAME";
    public static final String MO2FA_CUSTOM_MAIL_SERVER_PASSWORD = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_PASSWORD";
    public static final String MO2FA_CUSTOM_MAIL_SERVER_TLS = "lanvirio.twofactor.MO2FA_CUSTOM_MAIL_SERVER_TLS";

    //MULTILINGUAL SUPPORT
    public static final String MO2FA_MULTILINGUAL_SUPPORT_TOGGLE = "lanvirio.twofactor.MO2FA_MULTILINGUAL_SUPPORT_TOGGLE";

    public static final String MO2FA_BASE_URL_TYPE = "lanvirio.twofactor.MO2FA_BASE_URL_TYPE";

    // Fall Back Methods
    public static final String MO2FA_FALL_BACK_METHODS = "lanvirio.twofactor.MO2FA_FALL_BACK_METHODS";

    public static final String MO2FA_SEND_MAIL_AFTER_RESET_2FA = "lanvirio.twofactor.MO2FA_SEND_MAIL_AFTER_RESET_2FA";
    public static final String MO2FA_EMAIL_TEMPLATE_RESET_2FA = "lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE_RESET_2FA";
    public static final String MO2FA_SEND_MAIL_AFTER_RESET_2FA_INFO = "lanvirio.twofactor.MO2FA_SEND_MAIL_AFTER_RESET_2FA_INFO";

    // secure application endpoints Constants
    public static final String ENFORCE_2FA_ON_REST_API_TOGGLE = "lanvirio.twofactor.ENFORCE_2FA_ON_REST_API_TOGGLE";
    public static final String MO2FA_END_TO_END_SUPPORT = "lanvirio.twofactor.MO2FA_END_TO_END_SUPPORT";
    public static final String MO2FA_PRIMARY_METHOD_FOR_2FA_ON_REST_CALL = "lanvirio.twofactor.MO2FA_PRIMARY_METHOD_FOR_2FA_ON_REST_CALL";

    public static final String MO2FA_SKIP_SEND_DUO_NOTIFICATION_PAGE = "lanvirio.twofactor.MO2FA_SKIP_SEND_DUO_NOTIFICATION_PAGE";

    //AUDIT LOGS Constants
    public static final String MO2FA_AUDIT_LOGS = "lanvirio.twofactor.MO2FA_AUDIT_LOGS";
    /**
     * From here down, the values are readable labels, not keys, and their spaces, capitals and
     * parentheses are part of the text. Any filter or count that compares recorded entries with
     * these strings by equality depends on that exact spelling. Editing one label splits old and
     * new entries into two different texts.
     */
    public static final String MO2FA_LOGIN_SUCCESSFUL = "Login Successful";
    /**
     * The field name says logout, but the text it holds reads "Aborted 2FA Authentication". That
     * text, not the name, is what any entry built from this field contains.
     */
    public static final String MO2FA_LOGOUT = "Aborted 2FA Authentication";
    public static final String MO2FA_LOGIN_FAILED = "Login Failed";
    public static final String MO2FA_WEBSUDO_SUCCESSFUL = "Admin Access Validation Successful";
    public static final String MO2FA_WEBSUDO_FAILED = "Admin Access Validation Failed";
    public static final String MO2FA_SUCCESSFUL_CONFIGURATION = "2FA Configuration Successful";
    public static final String MO2FA_FAILED_CONFIGURATION = "2FA Configuration Failed";
    public static final String MO2FA_REMEMBER_ME_LOGIN = "Skipped 2FA (Remembered Device)";
    public static final String MO2FA_TEMPORARY_LOCKED_USER = "Temporarily Locked";
    /**
     * Seven labels start with "Skipped 2FA (": remembered device, group, whitelisted IP, the two
     * SSO labels and the two one-time labels. A single startsWith test on that prefix catches all
     * seven.
     */
    public static final String MO2FA_SKIPPED_2FA = "Skipped 2FA (Based on group)";
    public static final String MO2FA_SKIPPED_2FA_WHITELISTED_IP = "Skipped 2FA (Whitelisted IP)";
    public static final String MO2FA_SKIPPED_2FA_ON_SSO = "Skipped 2FA (on SSO)";
    public static final String MO2FA_SKIPPED_2FA_ON_CROWD_SSO = "Skipped 2FA (on Crowd SSO)";
    /**
     * Both one-time labels begin "Skipped 2FA (One time", and this one adds "crowd". An exact
     * match tells them apart, but a prefix match on "(One time" does not.
     */
    public static final String MO2FA_SKIPPED_2FA_ON_ONE_TIME_2FA = "Skipped 2FA (One time crowd 2FA)";
    public static final String MO2FA_REST_CALL_VERIFIED = "Rest API Call Verified";
    public static final String MO2FA_REST_CALL_FAILED = "Rest API Call Verification Failed";
    public static final String MO2FA_SKIPPED_2FA_ON_GENERALIZE_2FA = "Skipped 2FA (One time 2FA)";


    public static final String MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS = "lanvirio.twofactor.MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS";
    public static final String MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS = "lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS";
    public static final String MO2FA_NUMBER_OF_LOGS_TO_BE_RETAINED = "lanvirio.twofactor.MO2FA_NUMBER_OF_LOGS_TO_BE_RETAINED";
    public static final String MO2FA_RECORD_AUDIT_LOG_FILTER = "lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_FILTER";
    public static final String MO2FA_RECORD_AUDIT_LOG_TOGGLE_BUTTON = "lanvirio.twofactor.MO2FA_RECORD_AUDIT_LOG_TOGGLE_BUTTON";


    //IP RESTRICTION CONSTANTS
    public static final String MO2FA_WHITELIST_IP_ADDRESSES = "lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES";
    public static final String MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP = "lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP";
    public static final String MO2FA_BLACKLIST_IP_ADDRESSES = "lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES";
    public static final String MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP = "lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP";
    public static final String MO2FA_BLACKLIST_USER_MESSAGE = "lanvirio.twofactor.MO2FA_BLACKLIST_USER_MESSAGE";
    public static final String MO2FA_APPLINKS_WHITELIST_BASEDON_AUTHHEADER = "lanvirio.twofactor.MO2FA_APPLINKS_WHITELIST_BASEDON_AUTHHEADER";

    /**
     * Root-relative path, like the servlet paths below: it starts with / and holds no host or
     * context path. A redirect built from it alone resolves against the server root, so a
     * deployment under a context path needs that path prepended.
     */
    public static final String JIRA_DASHBOARD_URL = "/secure/Dashboard.jspa";

    // ========================= MFA FLOW CONSTANTS =================================
    // INLINE REGISTRATION URLS
    public static final String MO2FA_INLINE_REGISTRATION_SHOW_INFO_URL = "/plugins/servlet/twofactor/inlineregistration_2faenabledinfo";
    public static final String MO2FA_INLINE_REGISTRATION_GOOGLE_AUTHENTICATION_URL = "/plugins/servlet/twofactor/inlineregistration_googleauthenticator";
    public static final String MO2FA_INLINE_REGISTRATION_SECURITY_QUESTION_URL = "/plugins/servlet/twofactor/inlineregistration_securityquestion";
    public static final String MO2FA_INLINE_REGISTRATION_BACKUP_CODE_URL = "/plugins/servlet/twofactor/inlineregistration_backupcode";
    public static final String MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_URL = "/plugins/servlet/twofactor/inlineregistration_2famethodlist";
    public static final String MO2FA_INLINE_REGISTRATION_OTP_OVER_EMAIL_URL = "/plugins/servlet/twofactor/inlineregistration_otpoveremail";
    public static final String MO2FA_INLINE_REGISTRATION_OUT_OF_BAND_EMAIL_URL = "/plugins/servlet/twofactor/inlineregistration_outofbandemail";
    public static final String MO2FA_INLINE_REGISTRATION_OTP_OVER_SMS_URL = "/plugins/servlet/twofactor/inlineregistration_otpoversms";
    public static final String MO2FA_INLINE_REGISTRATION_U2F_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/inlineregistration_u2fhardwaretoken";
    public static final String MO2FA_INLINE_REGISTRATION_WEBAUTHN_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken";
    public static final String MO2FA_INLINE_REGISTRATION_WEBAUTHN_2FA_URL = "/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod";
    public static final String MO2FA_INLINE_REGISTRATION_2FA_BACKUP_METHOD_LIST_URL = "/plugins/servlet/twofactor/inlineregistration_backupmethodlist";
    public static final String MO2FA_INLINE_REGISTRATION_SHOW_REMAINING_2FA_METHODS_URL = "/plugins/servlet/twofactor/inlineregistration_remaining2famethods";
    public static final String MO2FA_INLINE_REGISTRATION_DUO_PUSH_NOTIFICATION_URL = "/plugins/servlet/twofactor/inlineregistration_duopushnotification";

    //VALIDATION URLS
    public static final String MO2FA_VALIDATE_OTP_URL = "/plugins/servlet/twofactor/validate_otp";
    public static final String MO2FA_VALIDATE_SECURITY_QUESTION_URL = "/plugins/servlet/twofactor/validate_securityquestion";
    public static final String MO2FA_VALIDATE_BACKUP_CODE_URL = "/plugins/servlet/twofactor/validate_backupcode";
    public static final String MO2FA_VALIDATE_ENABLED_BACKUP_METHOD_LIST_URL = "/plugins/servlet/twofactor/validate_enabledbackupmethodlist";
    public static final String MO2FA_VALIDATE_ENABLED_2FA_METHOD_LIST_URL = "/plugins/servlet/twofactor/validate_2famethodlist";
    public static final String MO2FA_VALIDATE_OTP_OVER_EMAIL_URL = "/plugins/servlet/twofactor/validate_otpoveremail";
    public static final String MO2FA_VALIDATE_OUT_OF_BAND_EMAIL_URL = "/plugins/servlet/twofactor/validate_outofbandemail";
    public static final String MO2FA_VALIDATE_OTP_OVER_SMS_URL = "/plugins/servlet/twofactor/validate_otpoversms";
    public static final String MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/validate_u2fhardwaretoken";
    public static final String MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_URL = "/plugins/servlet/twofactor/validate_webauthnhardwaretoken";
    public static final String MO2FA_VALIDATE_WEBAUTHN_AS_2FA_URL = "/plugins/servlet/twofactor/validate_webauthnas2famethod";
    public static final String MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_URL = "/plugins/servlet/twofactor/validate_duopushnotification";
    public static final String MO2FA_ACCESS_DENIED_URL = "/plugins/servlet/twofactor/access_denied";
    public static final String MO2FA_USER_LOCKED_URL = "/plugins/servlet/twofactor/user_locked";
    public static final String MO2FA_PERFORM_BROWSER_LOGIN = "/plugins/servlet/twofactor/performbrowserlogin";

    /**
     * Short CamelCase identifiers, one per second-factor method. String.equals is case-sensitive,
     * so code holding a user's methods as these strings must keep the exact case: otpOverEmail
     * does not match OtpOverEmail.
     */
    public static final String MO2FA_SECURITY_QUESTION = "SecurityQuestion";
    public static final String MO2FA_GOOGLE_AUTHENTICATOR = "GoogleAuthenticator";
    public static final String MO2FA_OTP_OVER_EMAIL = "OtpOverEmail";
    public static final String MO2FA_OUT_OF_BAND_EMAIL = "OutOfBandEmail";
    public static final String MO2FA_OTP_OVER_SMS = "OtpOverSms";
    public static final String MO2FA_BACKUP_CODE = "BackupCode";
    /**
     * Both hardware-token ids end in AsU2F, while the matching INLINE_REGISTRATION_ and VALIDATE_
     * names below use U2FHardwareToken. Those names cannot be built by gluing a prefix onto these
     * ids.
     */
    public static final String MO2FA_YUBIKEY_HARDWARE_TOKEN_AS_U2F = "YubikeyHardwareTokenAsU2F";
    public static final String MO2FA_WEBAUTHN = "WebAuthn";
    public static final String MO2FA_WEBAUTHN_HARDWARE_TOKEN_AS_U2F = "WebauthnHardwareTokenAsU2F";
    public static final String MO2FA_DUO_PUSH_NOTIFICATION = "DuoPushNotification";
    /**
     * Declared as Integer rather than int, so unlike the String and int fields these are not
     * compile-time constants. Other classes read them at run time instead of having them copied
     * in, and they unbox to int when used in arithmetic.
     */
    public static final Integer MO2FA_SECURITY_QUESTION_COUNT = 3;
    public static final Integer MO2FA_SECURITY_CUSTOM_QUESTION_COUNT = 1;
    /**
     * Page size for user listings. With 20 per page, 45 users fill pages of 20, 20 and 5.
     */
    public static final Integer MO2FA_NUMBER_OF_USER_PER_PAGE = 20;
    public static final String MO2FA_CONFIGURE_SECURITY_QUESTION = "ConfigureSecurityQuestion";
    public static final String MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR = "ConfigureGoogleAuthenticator";
    public static final String MO2FA_SECURITY_QUESTION_SELECT = "Select Security Question";
    /**
     * The ten question texts are literal English sentences; the select prompt above is not one of
     * them. Any comparison by equality with a stored question text sees exactly these characters,
     * so editing one text changes what matches.
     */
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
     * For most methods, this name is InlineRegistration_ followed by the method id above, for
     * example InlineRegistration_ plus OtpOverEmail. The pattern breaks for U2F (U2FHardwareToken
     * versus YubikeyHardwareTokenAsU2F) and for WebAuthn (WebAuthnAs2faMethod versus WebAuthn).
     * Use these fields by name rather than building the strings.
     */
    public static final String INLINE_REGISTRATION_GOOGLE_AUTHENTICATOR = "InlineRegistration_GoogleAuthenticator";
    public static final String INLINE_REGISTRATION_SECURITY_QUESTION = "InlineRegistration_SecurityQuestion";
    public static final String INLINE_REGISTRATION_BACKUP_CODE = "InlineRegistration_BackupCode";
    public static final String INLINE_REGISTRATION_OTP_OVER_EMAIL = "InlineRegistration_OtpOverEmail";
    public static final String INLINE_REGISTRATION_OUT_OF_BAND_EMAIL = "InlineRegistration_OutOfBandEmail";
    public static final String INLINE_REGISTRATION_OTP_OVER_SMS = "InlineRegistration_OtpOverSms";
    public static final String INLINE_REGISTRATION_U2F_HARDWARE_TOKEN = "InlineRegistration_U2FHardwareToken";
    public static final String INLINE_REGISTRATION_WEBAUTHN_AS_2FA_METHOD = "InlineRegistration_WebAuthnAs2faMethod";
    public static final String INLINE_REGISTRATION_DUO_PUSH_NOTIFICATION = "InlineRegistration_DuoPushNotification";
    /**
     * Validate_Otp has no matching method id, because no id above is just Otp. The rest of this
     * block mostly follows Validate_ plus a method id, with the same U2F and WebAuthn exceptions.
     * VALIDATE_BACKUP_METHOD_LIST names a list rather than a method.
     */
    public static final String VALIDATE_OTP = "Validate_Otp";
    public static final String VALIDATE_SECURITY_QUESTION = "Validate_SecurityQuestion";
    public static final String VALIDATE_DUO_PUSH_NOTIFICATION = "Validate_DuoPushNotification";
    public static final String VALIDATE_BACKUP_CODE = "Validate_BackupCode";
    public static final String VALIDATE_BACKUP_METHOD_LIST = "Validate_BackupMethodList";
    public static final String VALIDATE_OTP_OVER_EMAIL = "Validate_OtpOverEmail";
    public static final String VALIDATE_OUT_OF_BAND_EMAIL = "Validate_OutOfBandEmail";
    public static final String VALIDATE_OTP_OVER_SMS = "Validate_OtpOverSms";
    public static final String VALIDATE_U2F_HARDWARE_TOKEN = "Validate_U2FHardwareToken";
    public static final String VALIDATE_WEBAUTHN_AS_2FA = "Validate_WebAuthnAs2faMethod";

    // =============================== APPLICATION DETAILS ===================================================
    public static final String JIRA_SOFTWARE = "JiraSoftware";
    public static final String JIRA_SERVICE_DESK = "JSD";
    public static final String JIRA_SOFTWARE_WEBSUDO = "JiraSoftwareWebSudo";

    // ========================= MO TABS CONSTANTS =================================
    //MO TABS
    public static final String MO2FA_USER_ACTION = "UserAction";
    public static final String MO2FA_GROUP_ACTION = "GroupAction";
    public static final String MO2FA_LOCKED_USER_ACTION = "LockedUserAction";
    public static final String MO2FA_END_USER_AUDIT_LOG_ACTION = "EndUserAuditLogAction";
    public static final String MO2FA_ADMINS_AUDIT_LOG_ACTION = "AdminsAuditLogAction";
    public static final String MO2FA_WHITELIST_IP_ACTION = "WhitelistIpAction";
    public static final String MO2FA_BLACKLIST_IP_ACTION = "BlacklistIpAction";


    // ========================= OTHER CONSTANTS =================================

    public static final String MO2FA_BACKUP_CODE_MESSAGE_DEFAULT = "These are emergency one time backup codes that you can use to get access to your account. It can be used when you are not able to login using two factor. \n" +
            "You are advised to use one backup code at a time." +
            "\n\n";
    /**
     * The default interval is one string holding both a number and a unit, while the custom
     * default holds only the unit word. Code reading either must split or parse the text. A number
     * parse of the whole string fails: Integer.parseInt("30 minutes") throws
     * NumberFormatException.
     */
    public static final String MO2FA_BRUTE_FORCE_TIME_INTERVAL_DEFAULT_VALUE = "30 minutes";
    public static final String MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL_DEFAULT_VALUE = "minutes";
    /**
     * Uses the token $$ipaddress$$, not the $$ip$$ of the out-of-band template. The text
     * $$ipaddress$$ does not contain $$ip$$ as a substring, so replacing $$ip$$ here changes
     * nothing, and each template needs its own replace call.
     */
    public static final String BRUTE_FORCE_EMAIL_TEMPLATE_DEFAULT_VALUE = "Due to several failed attempts from <b>$$ipaddress$$</b>, your account is temporarily locked.<br> If it is not you then please contact your administrator and change your password as soon as possible.";
    /**
     * Carries both $$username$$ and $$ipaddress$$, whereas the template above has only
     * $$ipaddress$$. A caller that fills in only the address leaves $$username$$ in the text.
     */
    public static final String BRUTE_FORCE_EMAIL_TEMPLATE_DEFAULT_VALUE_FOR_SOLO_ADMIN = "Dear $$username$$,\n\n" +
            "Your organization has introduced Two-factor Authentication(2FA) in your system to increase the security of your account.\n \n" +
            "Several failed 2FA attempts were observed from <b>$$ipaddress$$</b> address. <br>" +
            "If it is not you then it is likely that your account has been hacked. " +
            "Please change your credentials as soon as possible to ensure security.\n\n" +
            "Best Regards!";

    /**
     * Contains no placeholders, so it needs no substitution. Its line breaks are newline
     * characters rather than <br> tags.
     */
    public static final String RESET_2FA_EMAIL_TEMPLATE_DEFAULT_VALUE = "We want to inform you that your Two-Factor Authentication" +
            " (2FA) settings have been reset by our system administrator.\n\n" +
            "To continue accessing service, please configure your second factor again.";

    /**
     * HTML body for the emailed code, with $$username$$ and $$otp$$ as tokens; the code itself
     * sits inside a bold font element. The default subject on the next line differs from the
     * out-of-band default "2FA Verification", so the two mails can be told apart by subject.
     */
    public static final String EMAIL_TEMPLATE_DEFAULT_VALUE = "Dear $$username$$, <br><br>Your OTP is <b><font size=\"3\" face=\"verdana\" color=\"blue\">$$otp$$</font></b>. <br>Use this passcode to complete your action. <br><br>Thank you.";
    public static final String EMAIL_SUBJECT_DEFAULT_VALUE = "OTP Verification";
    /**
     * Five equals signs used as a delimiter. The = character has no special meaning in a regular
     * expression, so String.split with this value splits literally: "a=====b" gives a and b. A
     * joined value that itself contains ===== would split into extra pieces.
     */
    public static final String MO2FA_SEPARATOR = "=====";

    //SESSION CONSTANTS
    public static final String SESSION_2FA_VERIFICATION = "2fa_verification";
    /**
     * Session names, unlike the settings keys, carry no lanvirio.twofactor. prefix. Reads and
     * writes must use these exact texts.
     */
    public static final String SESSION_EXECUTING_2FA_FLOW = "executing_2fa_flow";
    public static final String IS_2FA_ENABLED = "is_2fa_enabled";
    public static final String SESSION_2FA_QRCODE = "2fa_qrcode";
    public static final String SESSION_2FA_SECRET = "2fa_secret";
    public static final String SESSION_INVALID_VALIDATION_ATTEMPTS = "2fa_invalid_validation_attempt_count";
    public static final String SESSION_SHOW_REMAINING_METHODS = "2fa_show_remaining_methods";
    public static final String SESSION_REFERER = "2fa_referer";
    public static final String CONSIDERING_BACKUP_METHOD = "considering_backup_method";

    //COMMON CONSTANTS
    public static final String ENABLE_DISABLE_LIST_UPDATE_INITIATED = "ENABLE_DISABLE_LIST_UPDATE_INITIATED";
    /**
     * This unprefixed text differs from the prefixed MO2FA_UPDATE_USER_GROUPS_AFTER_LOGIN key, so
     * the two do not refer to the same entry.
     */
    public static final String UPDATE_USER_GROUPS_AFTER_LOGIN = "UPDATE_USER_GROUPS_AFTER_LOGIN";


    /**
     * Keys ending in _MIGRATED are matched by text like every other key here. A mark stored under
     * one of them is found only while its text stays unchanged.
     */
    public static final String MO2FA_REMEMBER_ME_MIGRATED = "lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED";
    public static final String MO2FA_INITIALIZED_MEM_FOR_OUT_OF_BAND_EMAIL = "lanvirio.twofactor.MO2FA_INITIALIZED_MEM_FOR_OUT_OF_BAND_EMAIL";
    public static final String MO2FA_WEB_AUTHENTICATION_DETAILS_MIGRATED = "lanvirio.twofactor.MO2FA_WEB_AUTHENTICATION_DETAILS_MIGRATED";
    public static final String MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED = "lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED";
    public static final String MO2FA_REVERSE_AUDIT_LOGS_MIGRATED = "minioarnge.twofactor.MO2FA_REVERSE_AUDIT_LOGS_MIGRATED";
    public static final String MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED = "minioarnge.twofactor.MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED";
    public static final String MO2FA_ADVANCE_SETTINGS_MIGRATED = "lanvirio.twofactor.MO2FA_ADVANCE_SETTINGS_MIGRATED";

    public static final String MO2FA_ADMIN_PAGE_ACCESS = "lanvirio.twofactor.MO2FA_ADMIN_PAGE_ACCESS";
    public static final String MFA_METHODS_BASED_ON_GROUPS_MAP = "lanvirio.twofactor.MFA_METHODS_BASED_ON_GROUPS_MAP";
    public static final String MO2FA_USERNAME_PREFIX_MIGRATED = "lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED";
    public static final String MO2FA_USERNAME_PREFIX = "lanvirio.twofactor.MO2FA_USERNAME_PREFIX";
    public static final String MO2FA_CONFIGURE_MIGRATED = "lanvirio.twofactor.MO2FA_CONFIGURE_MIGRATED";
    public static final String MO2FA_2FA_ON_REST_CALLS_CHECKBOX_MIGRATED = "lanvirio.twofactor.MO2FA_2FA_ON_REST_CALLS_CHECKBOX_MIGRATED";
    public static final String MO2FA_DISABLED_USERS_LIST_MIGRATED = "lanvirio.twofactor.MO2FA_DISABLED_USERS_LIST_MIGRATED";
    public static final String MO2FA_ONE_TIME_2FA_LOGS_CHECKBOX_MIGRATED = "lanvirio.twofactor.MO2FA_ONE_TIME_2FA_LOGS_CHECKBOX_MIGRATED";
    public static final String MO2FA_2FA_ON_WEBSUDO_CHECKBOX_MIGRATED = "lanvirio.twofactor.MO2FA_2FA_ON_WEBSUDO_MIGRATED";
    public static final String MO2FA_2FA_ON_LOGOUT_CHECKBOX_MIGRATED = "lanvirio.twofactor.MO2FA_2FA_ON_LOGOUT_MIGRATED";

    // ================== Template constants =============================================================
    public static final String MO2FA_WELCOME_MESSAGE_TEMPLATE = "lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE";

    public static final String MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE = "lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE";

    public static final String MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE";

    public static final String MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE = "lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE";

    public static final String MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE = "lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE";

    public static final String MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE";

    public static final String MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE";

    public static final String MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE";

    /**
     * The field name and the key text differ here: the text ends in SECURITY_QUESTIONS_LIST,
     * without the MO2FA_ that the field name has. A key rebuilt from the field name would not
     * match.
     */
    public static final String MO2FA_SECURITY_QUESTIONS_LIST = "lanvirio.twofactor.SECURITY_QUESTIONS_LIST";

    public static final String MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE";

    public static final String MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE";

    public static final String MO2FA_CONFIGURE_OUT_OF_BAND_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_CONFIGURE_OUT_OF_BAND_EMAIL_TEMPLATE";

    public static final String MO2FA_VALIDATE_OUT_OF_BAND_EMAIL_TEMPLATE = "lanvirio.twofactor.MO2FA_VALIDATE_OUT_OF_BAND_EMAIL_TEMPLATE";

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

    //DuoPush Notification Constants
    public static final String MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY = "lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY";
    public static final String MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY = "lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY";
    public static final String MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME = "lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME";


    /**
     * Page names mostly use underscores between words. LookAndFeel and TroubleShooting are single
     * CamelCase words, so each must be matched exactly as written.
     */
    public static final String MO2FA_AUDIT_LOGS_PAGE = "Audit_Logs";
    public static final String MO2FA_IP_RESTRICTION_PAGE = "IP_Restriction";
    public static final String MO2FA_BASIC_CONFIGURATION_PAGE = "Basic_Configuration";
    public static final String MO2FA_ADVANCED_SETTINGS_PAGE = "Advanced_Settings";
    public static final String MO2FA_USER_MANAGEMENT_PAGE = "User_Management";
    public static final String MO2FA_LOOKANDFEEL_PAGE = "LookAndFeel";
    public static final String MO2FA_TROUBLESHOOTING_PAGE = "TroubleShooting";

    /**
     * Pairs a migration mark with the data key on the next line; the two texts differ only by the
     * _MIGRATED suffix.
     */
    public static final String MO2FA_CONFIGURED_MOBILE_NUMBERS_MIGRATED = "lanvirio.twofactor.MO2FA_CONFIGURED_MOBILE_NUMBERS_MIGRATED";
    public static final String MO2FA_CONFIGURED_MOBILE_NUMBERS = "lanvirio.twofactor.MO2FA_CONFIGURED_MOBILE_NUMBERS";

    public static final String MO2FA_AUDIT_LOGS_TO_LOWER_CASE_MIGRATED = "lanvirio.twofactor.MO2FA_AUDIT_LOGS_TO_LOWER_CASE_MIGRATED";
}
