/*
 * Declares the operations on admin log rows: add one, list all, count or fetch an offset page
 * filtered by action, target, actor, date and details, and delete them; the date filter arrives as
 * text.
 */
package com.lanvirio.twofactor.crowd.common.service;

import com.lanvirio.twofactor.crowd.common.entity.MoAdminsLogEntity;

import jakarta.transaction.Transactional;

import java.util.Date;
import java.util.List;

@Transactional
public interface MoAdminsAuditService {
    void add(String performedOn, String performedBy, Date dateTime, String action, String details);

    List<MoAdminsLogEntity> all();

    Integer getSize(String action,String performed_on, String performed_by, String date, String details);

    List<MoAdminsLogEntity> getLogs(Integer offset,String action,String performed_on, String performed_by, String date, String details,Integer all_Logs);

    void deleteLogs();
}
