/*
 * Serves the HTML templates used by the two-factor registration, validation and blocking pages,
 * and keeps the customer account and license state of the plugin. Each template getter asks the
 * shared common settings object for an administrator-stored template. When that is blank, it reads
 * a bundled default from the classpath and does not save it back; the template setters only
 * forward to that same object. Customer and license values live as strings in one global plugin
 * settings store under fixed keys. The verified flag, license type and expiry date are encrypted
 * with the stored customer token key, so the token key has to be in place before those are written
 * or read. The expiry, trial and user-count checks are derived from these stored values plus the
 * host's current licensed resource total, and removeCustomerAccount clears the account and license
 * keys in one pass.
 */
package com.lanvirio.twofactor.crowd;

import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.utility.MoEncryptionUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@code MoTwoFactorCrowdPluginSettings} - is responsible for fetching all the information from {@code MoTwoFactorCommonPluginSettings}
 * and encrypt the license informations
 *
 * Methods can be categorised based on its functionality:
 * 1. {@code Blocklist,Registration,Session and other template fetch methods.}
 * 2. {@code Licence verification encryption method.}
 * 3. {@code Getters & Setters}
 * 4. {@code Remove the all keys}
 */
public class MoTwoFactorCrowdPluginSettings {

    /**
     * Static logger shared by every instance; template load failures and license check exceptions
     * go out at error level, expiry and user-count results at debug level.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorCrowdPluginSettings.class);
    private PluginSettingsFactory pluginSettingsFactory;
    /**
     * Key-value store behind every customer and license key read or written in this class; values
     * go in and come out as strings, which is why counts and booleans are converted on each
     * access.
     */
    private PluginSettings pluginSettings;
    /**
     * Holds the page templates and the multilingual toggle; every template getter and setter
     * delegates to it, and setSettings can swap it at run time.
     */
    private MoTwoFactorCommonPluginSettings settings;
    /**
     * Supplies the fallback base URL when no BASE_URL value is stored.
     */
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private LicenseHandler licenseHandler;
    /**
     * Source of the host's licensed resource total, which isNoOfUserExceed compares against the
     * plugin's licensed user count.
     */
    private PropertyManager propertyManager;

    public MoTwoFactorCrowdPluginSettings(PluginSettingsFactory pluginSettingsFactory, PluginSettings pluginSettings, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, LicenseHandler licenseHandler, PropertyManager propertyManager) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        // The store always comes from the factory as global settings, so every key below is shared
        // across the whole application rather than scoped per user.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.licenseHandler = licenseHandler;
        this.propertyManager = propertyManager;
    }

    //Registration flow templates

    public String getWelcomeMessageTemplate () {
        // Every template getter in this class uses this lookup: take the stored template, and only
        // when it is null, empty or whitespace-only load the bundled default. The default is
        // returned but never written back, so the stored value stays blank until a setter is
        // called.
        String template = settings.getWelcomeMessageTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_showinfo.vm";
                // The leading slash makes the lookup start at the classpath root, and the text is
                // decoded as UTF-8; a missing resource or a read error ends in the catch block.
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                // Any load failure yields an empty string rather than null or an exception, so
                // callers always get a non-null template.
                return "";
            }

        }
        return template;
    }

    //DUO Push notification template
    public void setConfigureDuoPushNotificationTemplate (String duoPushNotificationTemplate) {
        // Stored as given; saving a blank value makes the matching getter fall back to the bundled
        // default again.
        settings.setConfigureDuoPushNotificationTemplate(duoPushNotificationTemplate);
    }

    public String getConfigureDuoPushNotificationTemplate () {
        // Registration side of the push-notification flow; the validation side has its own stored
        // value and its own default file, so editing one page leaves the other unchanged.
        String template = settings.getConfigureDuoPushNotificationTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_duopushnotification.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setWelcomeMessageTemplate(String welcomeMessageTemplate) {
        settings.setWelcomeMessageTemplate(welcomeMessageTemplate);
    }

    //Method templates

    public String getInlineRegistration_2faMethodListTemplate () {
        // Fallback is the method-list page of inline registration, which is a separate default
        // from the validation method list below.
        String template = settings.getInlineRegistration_2faMethodListTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_2famethodlist.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setInlineRegistration_2faMethodListTemplate(String inlineRegistration_2faMethodListTemplate) {
        settings.setInlineRegistration_2faMethodListTemplate(inlineRegistration_2faMethodListTemplate);
    }

    public String getValidate_2faMethodListTemplate () {
        // Validation counterpart of the method list; its stored value is independent of the inline
        // registration list above.
        String template = settings.getValidate_2faMethodListTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/validate_2famethodlist.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setValidate_2faMethodListTemplate(String validate_2faMethodListTemplate) {
        settings.setValidate_2faMethodListTemplate(validate_2faMethodListTemplate);
    }


    public String getInlineRegistration_backupMethodListTemplate () {
        // Fallback is the backup-method list page for inline registration.
        String template = settings.getInlineRegistration_backupMethodListTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_backupmethodlist.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setInlineRegistration_backupMethodListTemplate(String inlineRegistration_backupMethodListTemplate) {
        settings.setInlineRegistration_backupMethodListTemplate(inlineRegistration_backupMethodListTemplate);
    }


    public String getInlineRegistration_remaining2faMethodsListTemplate () {
        // Fallback is the page listing the methods still open to the user during inline
        // registration.
        String template = settings.getInlineRegistration_remaining2faMethodsListTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_remaining2famethods.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setInlineRegistration_remaining2faMethodsListTemplate(String inlineRegistration_remaining2faMethodsListTemplate) {
        settings.setInlineRegistration_remaining2faMethodsListTemplate(inlineRegistration_remaining2faMethodsListTemplate);
    }

    public void setValidateDuoPushNotificationTemplate (String duoPushNotificationTemplate) {
        settings.setValidateDuoPushNotificationTemplate(duoPushNotificationTemplate);
    }

    public String getValidateDuoPushNotificationTemplate () {
        // Validation side of the push-notification flow, read from its own stored key.
        String template = settings.getValidateDuoPushNotificationTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/validate_duopushnotification.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    // Google Authenticator templates
    public String getConfigureGoogleAuthenticatorTemplate() {
        // Registration page for the authenticator-app method; its validation page is a separate
        // key and file.
        String template = settings.getConfigureGoogleAuthenticatorTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_googleauthenticator.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setConfigureGoogleAuthenticatorTemplate(String googleAuthenticatorTemplate) {
        settings.setConfigureGoogleAuthenticatorTemplate(googleAuthenticatorTemplate);
    }

    public String getValidateGoogleAuthenticatorTemplate() {
        // The bundled default here is the generic OTP validation page, not a file named after this
        // method.
        String template = settings.getValidateGoogleAuthenticatorTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/validate_otp.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setValidateGoogleAuthenticatorTemplate(String googleAuthenticatorTemplate) {
        settings.setValidateGoogleAuthenticatorTemplate(googleAuthenticatorTemplate);
    }

    // Security Question Template
    public String getConfigureSecurityQuestionTemplate() {
        // Registration page for security questions, with its own stored key.
        String template = settings.getConfigureSecurityQuestionTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_securityquestion.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setConfigureSecurityQuestionTemplate(String securityQuestionTemplate) {
        settings.setConfigureSecurityQuestionTemplate(securityQuestionTemplate);
    }

    public String getValidateSecurityQuestionTemplate() {
        // Validation page for security questions; blank storage falls back to its own default
        // file.
        String template = settings.getValidateSecurityQuestionTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/validate_securityquestion.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setValidateSecurityQuestionTemplate(String securityQuestionTemplate) {
        settings.setValidateSecurityQuestionTemplate(securityQuestionTemplate);
    }

    //Web Authn
    public String getConfigureU2FHardwareTokenTemplate() {
        // Loads the same default file as getConfigureWebAuthnHardwareTokenTemplate, but reads a
        // separate stored override, so the two pages can differ once either one is set.
        String template = settings.getConfigureU2FHardwareTokenTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_webauthnhardwaretoken.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setConfigureU2FHardwareTokenTemplate(String configureU2FHardwareTokenTemplate) {
        settings.setConfigureU2FHardwareTokenTemplate(configureU2FHardwareTokenTemplate);
    }

    //Web Authn Hardware Token templates
    public String getConfigureWebAuthnHardwareTokenTemplate() {
        // Same default file as getConfigureU2FHardwareTokenTemplate; only the stored key differs.
        String template = settings.getConfigureWebAuthnHardwareTokenTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_webauthnhardwaretoken.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setConfigureWebAuthnHardwareTokenTemplate(String configureWebAuthnHardwareTokenTemplate) {
        settings.setConfigureWebAuthnHardwareTokenTemplate(configureWebAuthnHardwareTokenTemplate);
    }

    public String getValidateWebAuthnHardwareTokenTemplate() {
        // Validation page for hardware tokens; its default file name contains an upper-case T, and
        // classpath lookups are case-sensitive inside a jar.
        String template = settings.getValidateWebAuthnHardwareTokenTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/validate_webauthnhardwareToken.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setValidateWebAuthnHardwareTokenTemplate(String validateWebAuthnHardwareTokenTemplate) {
        settings.setValidateWebAuthnHardwareTokenTemplate(validateWebAuthnHardwareTokenTemplate);
    }

    //Web Authn As a 2fa Method Templates

    public void setConfigureWebAuthnAs2faMethodTemplate(String configureWebAuthnAs2faMethodTemplate) {
        settings.setConfigureWebAuthnAs2faMethodTemplate(configureWebAuthnAs2faMethodTemplate);
    }


    public String getConfigureWebAuthnAs2faMethodTemplate() {
        // Registration page for using a WebAuthn credential as the second factor, separate from
        // the hardware-token pages.
        String template = settings.getConfigureWebAuthnAs2faMethodTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_webauthnas2famethod.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }

    public void setValidateWebAuthnAs2faMethodTemplate(String validateWebAuthnAs2faMethodTemplate) {
        settings.setValidateWebAuthnAs2faMethodTemplate(validateWebAuthnAs2faMethodTemplate);
    }

    public String getValidateWebAuthnAs2faMethodTemplate() {
        // Validation counterpart of the WebAuthn second-factor page.
        String template = settings.getValidateWebAuthnAs2faMethodTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/validate_webauthnas2famethod.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        return template;
    }


    //Otp Over Email templates
    public String getConfigureOtpOverEmailTemplate() {
        // Registration page for email OTP, with its own stored key and default file.
        String template = settings.getConfigureOtpOverEmailTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_otpoveremail.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setConfigureOtpOverEmailTemplate(String otpOverEmailTemplate) {
        settings.setConfigureOtpOverEmailTemplate(otpOverEmailTemplate);
    }

    public String getValidateOtpOverEmailTemplate() {
        // Validation page for email OTP.
        String template = settings.getValidateOtpOverEmailTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/validate_otpoveremail.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setValidateOtpOverEmailTemplate(String otpOverEmailTemplate) {
        settings.setValidateOtpOverEmailTemplate(otpOverEmailTemplate);
    }

    //Otp Over SMS templates

    public String getConfigureOtpOverSmsTemplate() {
        // Only getter here that post-processes the template after the usual lookup, whether it
        // came from storage or from the bundled default.
        String template = settings.getConfigureOtpOverSmsTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_otpoversms.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }
        }
        // Older stored templates lack the hidden token field; insert it after the OTP code input
        if (!template.contains("minio_token")) {
            // Splitting on newline drops trailing empty lines, and each kept line is re-emitted
            // with one newline, so the result always ends with exactly one newline. Example: three
            // lines where only the second contains otp-Code become four lines, with the hidden
            // input third.
            String[] htmlList = template.split("\n");
            List<String> linesList = Arrays.asList(htmlList);
            String finalTemplate = "";
            for (String line : linesList) {
                finalTemplate = finalTemplate + line + "\n";
                // Case-sensitive substring test on each line, so every matching line gets its own
                // hidden input; two lines containing otp-Code yield two inserted inputs.
                if (StringUtils.contains(line, "otp-Code")) {
                    finalTemplate += "<input type=\"hidden\" name=\"minio_token\" id=\"minio_token\" value=\"$minio_token\"/>\n";
                }
            }
            // The rewritten template is only returned, never stored, so the insertion is redone on
            // every call until a template already holding the token name is saved.
            return finalTemplate;
        }
        // Templates that already mention the token name are returned as they came.
        return template;
    }

    public void setConfigureOtpOverSmsTemplate(String otpOverSmsTemplate) {
        settings.setConfigureOtpOverSmsTemplate(otpOverSmsTemplate);
    }

    public String getValidateOtpOverSmsTemplate() {
        // Validation page for SMS OTP; unlike the registration page, nothing is inserted here.
        String template = settings.getValidateOtpOverSmsTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/validate_otpoversms.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setValidateOtpOverSmsTemplate(String otpOverSmsTemplate) {
        settings.setValidateOtpOverSmsTemplate(otpOverSmsTemplate);
    }

    //Backup code templates
    public String getConfigureBackupCodeTemplate() {
        // Registration page for backup codes.
        String template = settings.getConfigureBackupCodeTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/inlineregistration_backupcode.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setConfigureBackupCodeTemplate(String backupCodeTemplate) {
        settings.setConfigureBackupCodeTemplate(backupCodeTemplate);
    }

    public String getValidateBackupCodeTemplate() {
        // Validation page for backup codes.
        String template = settings.getValidateBackupCodeTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/validate_backupcode.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setValidateBackupCodeTemplate(String backupCodeTemplate) {
        settings.setValidateBackupCodeTemplate(backupCodeTemplate);
    }

    //Blocklist Template
    public String getLockedUserTemplate () {
        // Page shown to a locked-out user; blank storage loads its own default.
        String template = settings.getLockedUserTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/userlocked_showinfo.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setLockedUserTemplate(String lockedUserTemplate) {
        settings.setLockedUserTemplate(lockedUserTemplate);
    }

    public String getBlocklistIpTemplate () {
        // Page shown when access is denied for a blocklisted IP.
        String template = settings.getBlocklistIpTemplate();
        if (StringUtils.isBlank(template)) {
            try {
                String templatePath = "/templates/com/lanvirio/twofactor/crowd/accessdenied.vm";
                template = IOUtils.toString(MoTwoFactorCrowdPluginSettings.class.getResourceAsStream(templatePath), "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e);
                return "";
            }

        }
        return template;
    }

    public void setBlocklistIpTemplate(String blocklistIpTemplate) {
        settings.setBlocklistIpTemplate(blocklistIpTemplate);
    }


    // Getters and Setters for settings
    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        // Replaces the delegate for all later template calls; the reference is kept as given.
        this.settings = settings;
    }

    public String getCustomerID() {
        // A missing key becomes an empty string before trimming, so this never returns null;
        // whitespace stored by setCustomerId is removed only here, on read.
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.CUSTOMER_ID")).trim();
    }

    public void setCustomerId(String customerId) {
        // Stored exactly as passed, with no trimming.
        pluginSettings.put("lanvirio.twofactor.CUSTOMER_ID", customerId);
    }

    public String getCustomerEmail() {
        // Not trimmed on read, because setCustomerEmail already trims on write.
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.CUSTOMER_EMAIL"));
    }

    public void setCustomerEmail(String email) {
        // trimToEmpty turns null into an empty string, so this key holds a string after any call.
        pluginSettings.put("lanvirio.twofactor.CUSTOMER_EMAIL", StringUtils.trimToEmpty(email));
    }

    public String getCustomerAPIKey() {
        // Trimmed on read like the customer ID; a missing key returns an empty string.
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.CUSTOMER_API_KEY")).trim();
    }

    public void setCustomerAPIKey(String customerId) {
        pluginSettings.put("lanvirio.twofactor.CUSTOMER_API_KEY", customerId);
    }

    public String getCustomerTokenKey() {
        // Besides its own use, this value is the key for encrypting and decrypting the verified
        // flag, license type and expiry date; it is an empty string when nothing is stored.
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.CUSTOMER_TOKEN_KEY"));
    }


    public void setCustomerTokenKey(String customerId) {
        pluginSettings.put("lanvirio.twofactor.CUSTOMER_TOKEN_KEY", customerId);
    }

    public Boolean isCustomerRegistered() {
        // All four of ID, email, API key and token key must be non-blank; a missing or
        // whitespace-only value in any one makes the customer count as unregistered.
        if (!StringUtils.isBlank(getCustomerID()) && !StringUtils.isBlank(getCustomerEmail()) && !StringUtils.isBlank(getCustomerAPIKey())
                && !StringUtils.isBlank(getCustomerTokenKey())) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }


    public Integer getLicencedUsers() {
        try {
            // A missing key gives null, and Integer.valueOf then throws NumberFormatException just
            // as it does for text like abc, so both map to -1; a stored 500 returns 500.
            String licencedUsers = (String) pluginSettings.get("lanvirio.twofactor.LICENCED_USERS");
            return Integer.valueOf(licencedUsers);
        } catch(NumberFormatException e){
            return -1;
        }
    }

    public void setLicencedUsers(Integer userCount) {
        // userCount must not be null, since toString is called on it directly; the count is stored
        // as decimal text.
        String licencedUsers = userCount.toString();
        pluginSettings.put("lanvirio.twofactor.LICENCED_USERS", licencedUsers);
    }

    public String getCustomerLicenseKey () {
        // Returns an empty string rather than null when no license key is stored.
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.CUSTOMER_LICENSE_KEY"));
    }

    public void setCustomerLicenseKey(String licenseKey) {
        // Trimmed on write, with null stored as an empty string.
        pluginSettings.put("lanvirio.twofactor.CUSTOMER_LICENSE_KEY", StringUtils.trimToEmpty(licenseKey));
    }

    public Boolean getMailSent() {
        // BooleanUtils.toBoolean accepts true, yes, on, y or t in any case; a missing key or any
        // other text gives false.
        return BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MAIL_SENT"));
    }

    public void setMailSent(Boolean mailSent) {
        // Null is stored as false, so the stored flag is always one of the two words.
        pluginSettings.put("lanvirio.twofactor.MAIL_SENT", BooleanUtils.toString(mailSent, "true","false","false"));
    }

    public void setLicenseVerified(Boolean licenseVerified) {
        // Encrypted with the current token key, so the token key must be stored before this call;
        // a null argument is written as encrypted false.
        String value = MoEncryptionUtils.encrypt(getCustomerTokenKey(), BooleanUtils.toString(licenseVerified, "true","false","false"));
        pluginSettings.put("lanvirio.twofactor.LICENSE_VERIFIED", value);
    }

    public Boolean getLicenseVerified() {
        String value = StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.LICENSE_VERIFIED"));
        // An empty stored value gives false without decrypting; otherwise the decrypted text goes
        // through BooleanUtils.toBoolean, so only a true-like word counts as verified.
        return StringUtils.isNotBlank(value) ? BooleanUtils.toBoolean(MoEncryptionUtils.decrypt(getCustomerTokenKey(), value)) : false;
    }

    public String getLicenseType() {
        // A missing value reaches decrypt as an empty string; the result is whatever decrypt
        // returns, and isTrialLicense compares it ignoring case.
        String licenseTypeValue = MoEncryptionUtils.decrypt(getCustomerTokenKey(), (StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.IS_TRIAL_LICENSE"))));
        return licenseTypeValue;
    }

    public void setLicenseType(String licenseType) {
        // Encrypted with the token key current at the time of the call, so changing the token key
        // later means reading back with a different key.
        String licenseTypeValue = MoEncryptionUtils.encrypt(getCustomerTokenKey(), licenseType);
        pluginSettings.put("lanvirio.twofactor.IS_TRIAL_LICENSE", licenseTypeValue);
    }

    public String getLicenseExpireDate() {
        // The decrypted text must follow the yyyy-MM-dd HH:mm:ss.SSS pattern used by both expiry
        // checks and getDaysLeftToExpire, or those checks take their exception paths.
        String licenseExpireDateValue = MoEncryptionUtils.decrypt(getCustomerTokenKey(), (StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.LICENSE_EXPIRE_DATE"))));
        return licenseExpireDateValue;
    }

    public String getLicenseVerifiedWithoutDefaultValue() {
        // Returns the stored ciphertext without decrypting, or an empty string when absent. This
        // lets callers tell never set apart from set to false, which getLicenseVerified reports as
        // false in both cases.
        return (String) (StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.LICENSE_VERIFIED")));
    }


    public void setLicenseExpireDate(String licenseExpireDate) {
        // Same encryption rule as the license type: the token key must be stored before the date.
        String licenseExpireDateValue = MoEncryptionUtils.encrypt(getCustomerTokenKey(), licenseExpireDate);
        pluginSettings.put("lanvirio.twofactor.LICENSE_EXPIRE_DATE", licenseExpireDateValue);
    }

    public Boolean isNoOfUserExceed () {
        try {
            // A count above 20000 is treated as unlimited and never reported as exceeded. A
            // missing count reads as -1, so any host total above -1 then counts as exceeded.
            Integer licencedUsers = getLicencedUsers();
            if (licencedUsers > 20000) {
                return Boolean.FALSE;
            }
            // The comparison is strict: a host total of 500 against 500 licensed stays within
            // limits, while 501 exceeds. Any exception in this block is logged and reported as not
            // exceeded.
            Integer crowdUserTier = propertyManager.getCurrentLicenseResourceTotal();
            if(crowdUserTier > licencedUsers) {
                LOGGER.debug("No of Crowd user exceeded");
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while licensed user check ", e);
        }
        return Boolean.FALSE;
    }

    /*
     * this function 'll check if the license is expired or not
     * */
    public Boolean isLicenseExpired() {
        try {
            String licenseExpireDateString = getLicenseExpireDate();
            // A new SimpleDateFormat is built on each call, so no formatter state is shared
            // between threads. A stored date that does not parse ends in the catch block, which
            // reports not expired.
            Date licenseExpireDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS").parse(licenseExpireDateString);
            Date currentDate = new Date();
            // Expired once now is at or after the expiry instant. The check also rewrites the
            // verified flag as encrypted false, so calling it changes what getLicenseVerified
            // returns.
            if (!currentDate.before(licenseExpireDate)) {
                LOGGER.debug("License is expired");
                setLicenseVerified(Boolean.FALSE);
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            LOGGER.error("An exception occurs while verifying the license", e);
        }
        return Boolean.FALSE;
    }

    public Boolean isLicenseExpired(String licenseExpireDateString) {
        try {
            // Same rules as the no-argument version, but checks the given string instead of the
            // stored date; it still clears the stored verified flag when that string is past.
            Date licenseExpireDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS").parse(licenseExpireDateString);
            Date currentDate = new Date();
            if (!currentDate.before(licenseExpireDate)) {
                LOGGER.debug("License is expired");
                setLicenseVerified(Boolean.FALSE);
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            LOGGER.error("An exception occurs while verifying the license", e);
        }
        return Boolean.FALSE;
    }

    public Integer getDaysLeftToExpire() {
        try {
            String licenseExpireDateString = getLicenseExpireDate();
            Date licenseExpireDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS").parse(licenseExpireDateString);
            Date currentDate = new Date();
            // Milliseconds become days by integer division, truncating toward zero: 36 hours left
            // gives 129,600,000 / 86,400,000 = 1. A date 12 hours past also gives 0, so it is
            // returned as 0 days left.
            Integer daysLeft = (int) ((licenseExpireDate.getTime() - currentDate.getTime()) / (1000 * 60 * 60 * 24));
            if (daysLeft >= 0) {
                LOGGER.debug("Days Left to Expire : " + daysLeft);
                return daysLeft;
            }
            LOGGER.debug("License Expired.");
            // -2 is reached only when the expiry is at least one full day past; -1 below marks a
            // date that could not be read or parsed.
            return -2;
        } catch (Exception e) {
            LOGGER.error("An exception occurs while calculating days left to expire", e);
        }
        return -1;
    }

    public Boolean isTrialLicense() {
        String licenseType = getLicenseType();
        // equalsIgnoreCase accepts null, so a null or empty decrypted type simply gives false.
        if (StringUtils.equalsIgnoreCase(licenseType,"TRIAL")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public void removeCustomerAccount() {
        // The verified flag is rewritten first because encrypting it needs the token key removed a
        // few lines later; in the reverse order it would be encrypted with the empty default key.
        // The flag is kept, while the account and license keys below are removed.
        pluginSettings.put("lanvirio.twofactor.LICENSE_VERIFIED", MoEncryptionUtils.encrypt(getCustomerTokenKey(), "false"));
        pluginSettings.remove("lanvirio.twofactor.CUSTOMER_ID");
        pluginSettings.remove("lanvirio.twofactor.CUSTOMER_EMAIL");
        pluginSettings.remove("lanvirio.twofactor.CUSTOMER_API_KEY");
        pluginSettings.remove("lanvirio.twofactor.CUSTOMER_TOKEN_KEY");
        pluginSettings.remove("lanvirio.twofactor.CUSTOMER_LICENSE_KEY");
        pluginSettings.remove("lanvirio.twofactor.ACTIVE_USERS");
        pluginSettings.remove("lanvirio.twofactor.LICENCED_USERS");
        pluginSettings.remove("lanvirio.twofactor.LICENSE_EXPIRE_DATE");
        pluginSettings.remove("lanvirio.twofactor.IS_TRIAL_LICENSE");
    }

    public Boolean getMultiLingualSupportToggle () {
        // Read straight from the common settings, with no default applied here.
        return settings.getMultiLingualSupportToggle();
    }

    public String getBaseUrl() {
        // A blank or missing stored BASE_URL falls back to the configured base URL.
        return (String)StringUtils.defaultIfBlank((String)this.pluginSettings.get("lanvirio.twofactor.BASE_URL"), this.pluginConfiguration.getBaseUrl());
    }

    public String getExportAuditLogsUrl() {
        // The result is the base URL followed directly by the export servlet path, so it inherits
        // the same stored-or-configured choice.
        return this.getBaseUrl().concat("/plugins/servlet/twofactor/exportAuditLogs");
    }
}
