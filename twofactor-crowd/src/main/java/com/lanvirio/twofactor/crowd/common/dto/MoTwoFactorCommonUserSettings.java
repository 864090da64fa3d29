/*
 * Carries one user's two-factor state as a plain mutable bean: the enable flag, TOTP secret and
 * salt, chosen and configured methods, security answers, remembered devices, backup codes,
 * WebAuthn and hardware-token data, phone details and a remember-me duration. The constructor and
 * the field initializers give every field a non-null empty, false or zero value, so a fresh
 * instance can be read without null checks. Getters hand out the live lists and maps rather than
 * copies, so callers that change them change this object. The single-method overload of the
 * configured-methods setter relies on that by editing the list in place.
 */
package com.lanvirio.twofactor.crowd.common.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class MoTwoFactorCommonUserSettings {        //Getters and setters
    /**
     * Initialised here rather than in the constructor, as are the TOTP secret, salt and security
     * answers; the two places together cover every field.
     */
    private Boolean enable2FaForUser = Boolean.FALSE;
    private String totpSecret = "";
    private String userSalt = "";
    private String current2FAMethod;
    private List<String> configured2FAMethodsByUser;
    private Map<String, String> securityQuestionAnswer = new HashMap<>();
    private List<String> rememberMeDeviceDetails;
    private List<String> backupCodes;
    private Boolean isWebAuthnConfigured;
    private String hardwareTokenKey;
    private Map<String,String> hardwareTokenU2FDeviceDetails;
    private String countryCode;
    private String mobileNumber;
    private String webAuthnRawId;
    private String hardwareTokeRawId;
    private Integer userSpecificRememberMeDeviceDuration;

    /**
     * Starts the configured-methods, remembered-device and backup-code lists empty and mutable,
     * which the single-method configured-methods setter needs since it removes from and adds to
     * the list it finds.
     */
    public MoTwoFactorCommonUserSettings() {
        this.configured2FAMethodsByUser = new ArrayList<>();
        this.current2FAMethod = "";
        this.rememberMeDeviceDetails = new ArrayList<>();
        this.backupCodes = new ArrayList<>();
        this.hardwareTokenKey="";
        this.hardwareTokenU2FDeviceDetails=new HashMap<>();
        this.countryCode="";
        this.mobileNumber="";
        this.webAuthnRawId = "";
        this.hardwareTokeRawId = "";
        this.isWebAuthnConfigured = Boolean.FALSE;
        // Zero is the default duration, and no other field records whether it was ever set, so
        // zero and unset look the same.
        this.userSpecificRememberMeDeviceDuration=NumberUtils.INTEGER_ZERO;
    }

    public Boolean getEnable2FaForUser() {
        return enable2FaForUser;
    }

    public void setEnable2FaForUser(Boolean enable2FaForUser) {
        this.enable2FaForUser = enable2FaForUser;
    }

    public String getTotpSecret() {
        return totpSecret;
    }

    public void setTotpSecret(String totpSecret) {
        this.totpSecret = totpSecret;
    }

    public String getUserSalt() {
        return userSalt;
    }

    public void setUserSalt(String userSalt) {
        this.userSalt = userSalt;
    }

    public Map<String, String> getSecurityQuestionAnswer() {
        return securityQuestionAnswer;
    }

    public void setSecurityQuestionAnswer(Map<String, String> securityQuestionAnswer) {
        this.securityQuestionAnswer = securityQuestionAnswer;
    }

    public List<String> getConfigured2FAMethodsByUser() {
        return configured2FAMethodsByUser;
    }

    public void setConfigured2FAMethodsByUser(List<String> configured2FAMethodsByUser) {
        this.configured2FAMethodsByUser = configured2FAMethodsByUser;
    }

    /**
     * Records one method as configured, keeping that value unrepeated and moving it to the end:
     * with [A, B, A] and argument A, removeAll leaves [B] and add gives [B, A].
     */
    public void setConfigured2FAMethodsByUser(String configured2FAMethodsByUser) {
        List<String> methodConfiguredByUser = getConfigured2FAMethodsByUser();
        // Removes every equal entry, not just the first, so repeats left by the list setter are
        // cleared too; if the list was set to null this throws NullPointerException, and a list
        // that cannot change makes this method throw UnsupportedOperationException.
        methodConfiguredByUser.removeAll(Collections.singleton(configured2FAMethodsByUser));
        methodConfiguredByUser.add(configured2FAMethodsByUser);
        // Passes back the very list it just edited, so the field keeps the same reference; the
        // change itself already happened in place.
        setConfigured2FAMethodsByUser(methodConfiguredByUser);
    }

    public String getCurrent2FAMethod() {
        return current2FAMethod;
    }

    public void setCurrent2FAMethod(String current2FAMethod) {
        this.current2FAMethod = current2FAMethod;
    }


    public List<String> getRememberMeDeviceDetails() {
        return rememberMeDeviceDetails;
    }

    public void setRememberMeDeviceDetails(List<String> rememberMeDeviceDetails) {
        this.rememberMeDeviceDetails = rememberMeDeviceDetails;
    }

    public List<String> getBackupCodes() {
        return backupCodes;
    }

    public void setBackupCodes(List<String> backupCodes) {
        this.backupCodes = backupCodes;
    }

    public String getHardwareTokenKey() {
        return hardwareTokenKey;
    }

    public void setHardwareTokenKey(String hardwareTokenKey) {
        this.hardwareTokenKey = hardwareTokenKey;
    }

    public Map<String, String> getHardwareTokenU2FDeviceDetails() {
        return hardwareTokenU2FDeviceDetails;
    }

    public void setHardwareTokenU2FDeviceDetails(Map<String, String> hardwareTokenU2FDeviceDetails) {
        this.hardwareTokenU2FDeviceDetails = hardwareTokenU2FDeviceDetails;
    }

    public Integer getUserSpecificRememberMeDeviceDuration() {
        return userSpecificRememberMeDeviceDuration;
    }

    public void setUserSpecificRememberMeDeviceDuration(Integer userSpecificRememberMeDeviceDuration) {
        this.userSpecificRememberMeDeviceDuration = userSpecificRememberMeDeviceDuration;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public Boolean getIsWebAuthnConfigured() {
        return isWebAuthnConfigured;
    }

    public void setIsWebAuthnConfigured(Boolean isWebAuthnConfigured) {
        this.isWebAuthnConfigured = isWebAuthnConfigured;
    }
    public String getWebAuthnRawId() {
        return webAuthnRawId;
    }

    public void setWebAuthnRawId(String webAuthnRawId) {
        this.webAuthnRawId = webAuthnRawId;
    }
    public String getHardwareTokeRawId() {
        return hardwareTokeRawId;
    }

    public void setHardwareTokeRawId(String hardwareTokeRawId) {
        this.hardwareTokeRawId = hardwareTokeRawId;
    }

    /**
     * Builds a multi-line dump with each field on its own line after a leading newline, covering
     * every field except userSpecificRememberMeDeviceDuration and printing hardwareTokeRawId under
     * the label hardwareTokenRawId.
     */
    @Override
    public String toString() {
        return "\n" +
                "enable2FaForUser : " + enable2FaForUser +
                ", \ntotpSecret : " + totpSecret +
                ", \nuserSalt : " + userSalt +
                ", \nsecurityQuestionAnswer : " + securityQuestionAnswer +
                ", \nconfigured2FAMethodsByUser : " + configured2FAMethodsByUser +
                ", \ncurrent2FAMethod : " + current2FAMethod +
                ", \nrememberMeDeviceDetails : " + rememberMeDeviceDetails +
                ", \nbackupCodes : " + backupCodes +
                ", \nisWebAuthnConfigured : " + isWebAuthnConfigured +
                ", \nhardwareTokenKey : " + hardwareTokenKey +
                ", \nhardwareTokenU2FDeviceDetails : " + hardwareTokenU2FDeviceDetails +
                ", \ncountryCode : " + countryCode +
                ", \nmobileNumber : " + mobileNumber +
                ", \nwebAuthnRawId : " + webAuthnRawId +
                ", \nhardwareTokenRawId : " + hardwareTokeRawId ;
    }
}
