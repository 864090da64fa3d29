/*
 * Defines an Active Objects entity for one admin log row: who acted, on whom, when, which action
 * and free-text details, plus lower-cased copies of the actor, target and details.
 */
package com.lanvirio.twofactor.crowd.common.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface MoAdminsLogEntity extends Entity {
    String getPerformedOn();

    void setPerformedOn(String performedOn);

    @StringLength(StringLength.UNLIMITED)
    String getMoreDetails();

    void setMoreDetails(String moreDetails);

    Date getDateAndTime();

    void setDateAndTime(Date dateAndTime);

    String getAction();

    void setAction(String action);

    String getPerformedBy();

    void setPerformedBy(String performedBy);

    /**
     * Nothing here derives the lower-case copies; code that writes a row must set them alongside
     * the originals.
     */
    String getLowerCasePerformedBy();

    void setLowerCasePerformedBy(String lowerCasePerformedBy);

    String getLowerCasePerformedOn();

    void setLowerCasePerformedOn(String lowerCasePerformedOn);

    String getLowerCaseMoreDetails();

    @StringLength(StringLength.UNLIMITED)
    void setLowerCaseMoreDetails(String lowerCaseMoreDetails);
}
