/*
 * Declares the operations on user log rows: add one, list all, count or fetch an offset page
 * filtered by action, IP, date and user name, and trim the stored rows.
 */
package com.lanvirio.twofactor.crowd.common.service;

import com.lanvirio.twofactor.crowd.common.entity.MoLogEntity;

import jakarta.transaction.Transactional;

import java.util.Date;
import java.util.List;

@Transactional
public interface MoLogEntityService {
    void add(String userName, String ipAddress, Date dateTime, String action, String loginMethod);

    List<MoLogEntity> all();

    Integer getSize(String action, String ip, String date, String userName);

    List<MoLogEntity> getLogs(Integer offset, String action, String ip, String date, String userName, Integer all_Logs);

    /**
     * Takes a number of rows to delete, unlike deleteExcessLogs, which takes a ceiling on the rows
     * kept.
     */
    void delete(Integer numberDeleteLogs);

    void deleteExcessLogs(Integer maximumLogs);
}
