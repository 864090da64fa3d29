/*
 * Holds one audit entry read back from JSON. With no setters, its fields are filled by reflection
 * when the JSON is parsed, and any field whose key is missing stays null.
 */
package com.lanvirio.twofactor.common.dto;

/**
 * One end-user audit entry as kept, in JSON, in the settings-held audit list. Gson fills the fields
 * by name; the date is text in the form "dd MMM yyyy HH:mm:ss z".
 */
public class MoTwoFactorCommonAuditLogDetails {

    private String username;
    private String loginDateWithTime;
    private String ipAddress;
    private String action;
    private String loginMethod;

    public String getUsername() {
        return username;
    }

    public String getLoginDateWithTime() {
        return loginDateWithTime;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getAction() {
        return action;
    }

    public String getLoginMethod() {
        return loginMethod;
    }
}
