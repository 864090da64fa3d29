/*
 * Resolves each page template of the Bamboo add-on in two steps that every getter shares: the text
 * held in the injected common settings wins when it has any non-whitespace character, and
 * otherwise storedOrBundled falls back to a file named by the getter's second argument. Nothing is
 * cached, so text saved through a setter shows on the next get with no restart. The settings
 * object is the only state, and this class keeps no copy of any template. Storing blank or null
 * text puts a template back on its bundled file.
 */
package com.lanvirio.twofactor.bamboo;

import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The page templates of the Bamboo add-on. Each getter gives the template text an admin stored in
 * the common settings or, when none is stored, the bundled
 * {@code /templates/com/lanvirio/twofactor/bamboo/<name>.vm} read as UTF-8 (not saved, so read
 * again on each call). A bundled file that cannot be read is logged and gives "". Setters store the
 * admin's text in the common settings.
 */
public class MoTwoFactorBambooPluginSettings {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorBambooPluginSettings.class);

    /**
     * Starts with a slash, so getResourceAsStream on the class resolves it from the classpath root
     * rather than from this class's package; it also ends with one, so storedOrBundled can append
     * the name and .vm directly.
     */
    private static final String TEMPLATES_PATH = "/templates/com/lanvirio/twofactor/bamboo/";

    /**
     * Set once by the constructor and never replaced; every getter and setter below goes through
     * it.
     */
    private MoTwoFactorCommonPluginSettings settings;

    public MoTwoFactorBambooPluginSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    /**
     * Each getter hands storedOrBundled the stored value first and a file name second. The name
     * must match the bundled file exactly, case included, since classpath lookups in a jar are
     * case-sensitive. The welcome message falls back to inlineregistration_showinfo, not to a file
     * named after welcome.
     */
    public String getWelcomeMessageTemplate() {
        return storedOrBundled(settings.getWelcomeMessageTemplate(), "inlineregistration_showinfo");
    }

    public void setWelcomeMessageTemplate(String template) {
        settings.setWelcomeMessageTemplate(template);
    }

    public String getInlineRegistration_2faMethodListTemplate() {
        return storedOrBundled(settings.getInlineRegistration_2faMethodListTemplate(), "inlineregistration_2famethodlist");
    }

    public void setInlineRegistration_2faMethodListTemplate(String template) {
        settings.setInlineRegistration_2faMethodListTemplate(template);
    }

    public String getValidate_2faMethodListTemplate() {
        return storedOrBundled(settings.getValidate_2faMethodListTemplate(), "validate_2famethodlist");
    }

    public void setValidate_2faMethodListTemplate(String template) {
        settings.setValidate_2faMethodListTemplate(template);
    }

    public String getInlineRegistration_backupMethodListTemplate() {
        return storedOrBundled(settings.getInlineRegistration_backupMethodListTemplate(), "inlineregistration_backupmethodlist");
    }

    public void setInlineRegistration_backupMethodListTemplate(String template) {
        settings.setInlineRegistration_backupMethodListTemplate(template);
    }

    public String getInlineRegistration_remaining2faMethodsListTemplate() {
        return storedOrBundled(settings.getInlineRegistration_remaining2faMethodsListTemplate(), "inlineregistration_remaining2famethods");
    }

    public void setInlineRegistration_remaining2faMethodsListTemplate(String template) {
        settings.setInlineRegistration_remaining2faMethodsListTemplate(template);
    }

    public String getConfigureGoogleAuthenticatorTemplate() {
        return storedOrBundled(settings.getConfigureGoogleAuthenticatorTemplate(), "inlineregistration_googleauthenticator");
    }

    public void setConfigureGoogleAuthenticatorTemplate(String template) {
        settings.setConfigureGoogleAuthenticatorTemplate(template);
    }

    /**
     * Validating Google Authenticator falls back to the generic validate_otp file rather than to
     * one named after the method.
     */
    public String getValidateGoogleAuthenticatorTemplate() {
        return storedOrBundled(settings.getValidateGoogleAuthenticatorTemplate(), "validate_otp");
    }

    public void setValidateGoogleAuthenticatorTemplate(String template) {
        settings.setValidateGoogleAuthenticatorTemplate(template);
    }

    public String getConfigureSecurityQuestionTemplate() {
        return storedOrBundled(settings.getConfigureSecurityQuestionTemplate(), "inlineregistration_securityquestion");
    }

    public void setConfigureSecurityQuestionTemplate(String template) {
        settings.setConfigureSecurityQuestionTemplate(template);
    }

    public String getValidateSecurityQuestionTemplate() {
        return storedOrBundled(settings.getValidateSecurityQuestionTemplate(), "validate_securityquestion");
    }

    public void setValidateSecurityQuestionTemplate(String template) {
        settings.setValidateSecurityQuestionTemplate(template);
    }

    public String getConfigureOtpOverEmailTemplate() {
        return storedOrBundled(settings.getConfigureOtpOverEmailTemplate(), "inlineregistration_otpoveremail");
    }

    public void setConfigureOtpOverEmailTemplate(String template) {
        settings.setConfigureOtpOverEmailTemplate(template);
    }

    public String getValidateOtpOverEmailTemplate() {
        return storedOrBundled(settings.getValidateOtpOverEmailTemplate(), "validate_otpoveremail");
    }

    public void setValidateOtpOverEmailTemplate(String template) {
        settings.setValidateOtpOverEmailTemplate(template);
    }

    public String getConfigureOtpOverSmsTemplate() {
        return storedOrBundled(settings.getConfigureOtpOverSmsTemplate(), "inlineregistration_otpoversms");
    }

    public void setConfigureOtpOverSmsTemplate(String template) {
        settings.setConfigureOtpOverSmsTemplate(template);
    }

    public String getValidateOtpOverSmsTemplate() {
        return storedOrBundled(settings.getValidateOtpOverSmsTemplate(), "validate_otpoversms");
    }

    public void setValidateOtpOverSmsTemplate(String template) {
        settings.setValidateOtpOverSmsTemplate(template);
    }

    public String getConfigureBackupCodeTemplate() {
        return storedOrBundled(settings.getConfigureBackupCodeTemplate(), "inlineregistration_backupcode");
    }

    public void setConfigureBackupCodeTemplate(String template) {
        settings.setConfigureBackupCodeTemplate(template);
    }

    public String getValidateBackupCodeTemplate() {
        return storedOrBundled(settings.getValidateBackupCodeTemplate(), "validate_backupcode");
    }

    public void setValidateBackupCodeTemplate(String template) {
        settings.setValidateBackupCodeTemplate(template);
    }

    /**
     * Reads its own stored value but falls back to the same bundled file as
     * getConfigureWebAuthnHardwareTokenTemplate, so with nothing stored the two give identical
     * text. This class has no setter for it.
     */
    public String getConfigureU2FHardwareTokenTemplate() {
        return storedOrBundled(settings.getConfigureU2FHardwareTokenTemplate(), "inlineregistration_webauthnhardwaretoken");
    }

    public String getConfigureWebAuthnHardwareTokenTemplate() {
        return storedOrBundled(settings.getConfigureWebAuthnHardwareTokenTemplate(), "inlineregistration_webauthnhardwaretoken");
    }

    public void setConfigureWebAuthnHardwareTokenTemplate(String template) {
        settings.setConfigureWebAuthnHardwareTokenTemplate(template);
    }

    /**
     * The bundled name ends in a capital T, unlike the other names; renaming the file without
     * matching that case would make this getter log an error and give an empty string.
     */
    public String getValidateWebAuthnHardwareTokenTemplate() {
        return storedOrBundled(settings.getValidateWebAuthnHardwareTokenTemplate(), "validate_webauthnhardwareToken");
    }

    public void setValidateWebAuthnHardwareTokenTemplate(String template) {
        settings.setValidateWebAuthnHardwareTokenTemplate(template);
    }

    public String getConfigureWebAuthnAs2faMethodTemplate() {
        return storedOrBundled(settings.getConfigureWebAuthnAs2faMethodTemplate(), "inlineregistration_webauthnas2famethod");
    }

    public void setConfigureWebAuthnAs2faMethodTemplate(String template) {
        settings.setConfigureWebAuthnAs2faMethodTemplate(template);
    }

    public String getValidateWebAuthnAs2faMethodTemplate() {
        return storedOrBundled(settings.getValidateWebAuthnAs2faMethodTemplate(), "validate_webauthnas2famethod");
    }

    public void setValidateWebAuthnAs2faMethodTemplate(String template) {
        settings.setValidateWebAuthnAs2faMethodTemplate(template);
    }

    public String getConfigureDuoPushNotificationTemplate() {
        return storedOrBundled(settings.getConfigureDuoPushNotificationTemplate(), "inlineregistration_duopushnotification");
    }

    public void setConfigureDuoPushNotificationTemplate(String template) {
        settings.setConfigureDuoPushNotificationTemplate(template);
    }

    public String getValidateDuoPushNotificationTemplate() {
        return storedOrBundled(settings.getValidateDuoPushNotificationTemplate(), "validate_duopushnotification");
    }

    public void setValidateDuoPushNotificationTemplate(String template) {
        settings.setValidateDuoPushNotificationTemplate(template);
    }

    public String getLockedUserTemplate() {
        return storedOrBundled(settings.getLockedUserTemplate(), "userlocked_showinfo");
    }

    public void setLockedUserTemplate(String template) {
        settings.setLockedUserTemplate(template);
    }

    /**
     * Blocked IP addresses fall back to the accessdenied file.
     */
    public String getBlocklistIpTemplate() {
        return storedOrBundled(settings.getBlocklistIpTemplate(), "accessdenied");
    }

    public void setBlocklistIpTemplate(String template) {
        settings.setBlocklistIpTemplate(template);
    }

    /**
     * isNotBlank treats null, empty and whitespace-only stored text alike, so a stored value of
     * three spaces still yields the bundled file. The path is TEMPLATES_PATH + name + .vm; for
     * example validate_otp becomes /templates/com/lanvirio/twofactor/bamboo/validate_otp.vm.
     */
    private String storedOrBundled(String template, String name) {
        if (StringUtils.isNotBlank(template)) {
            return template;
        }
        try {
            // When the file is missing, getResourceAsStream gives null and IOUtils.toString throws
            // on it; that exception, like any read error, lands in the catch below, so callers get
            // an empty string rather than an exception.
            return IOUtils.toString(MoTwoFactorBambooPluginSettings.class.getResourceAsStream(TEMPLATES_PATH + name + ".vm"), "UTF-8");
        } catch (Exception e) {
            LOGGER.error("Could not read the bundled template " + name, e);
            // Callers cannot tell an unreadable file from an empty template; only the error log
            // shows the difference.
            return "";
        }
    }
}
