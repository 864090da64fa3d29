/*
 * Defines an Active Objects entity for one user log row: user name, IP address, time, action and
 * login method, plus a lower-cased copy of the user name.
 */
package com.lanvirio.twofactor.crowd.common.entity;

import java.util.Date;

import net.java.ao.Entity;

public interface MoLogEntity extends Entity {
    String getUserName();

    void setUserName(String userName);

    String getIpAddress();

    void setIpAddress(String ipAddress);

    Date getDateAndTime();

    void setDateAndTime(Date dateAndTime);

    String getAction();

    void setAction(String action);

    String getLoginMethod();

    void setLoginMethod(String loginMethod);

    /**
     * Filled only by whoever writes the row, not derived from the user name.
     */
    String getLowerCaseUserName();

    void setLowerCaseUserName(String lowerCaseUserName);
}
