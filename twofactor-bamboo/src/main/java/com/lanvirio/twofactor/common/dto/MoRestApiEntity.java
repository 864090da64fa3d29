/*
 * ActiveObjects table holding one row per user: a required, unique user id and an unlimited-length
 * text column for the encrypted IP map.
 */
package com.lanvirio.twofactor.common.dto;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Unique;

public interface MoRestApiEntity extends Entity {
    @NotNull
    @Unique
    String getUserId();
    void setUserId(String userId);
    
    @StringLength(StringLength.UNLIMITED)
    String getRestCallFingerprint();
    void setRestCallFingerprint(String fingerprintJson);
}
