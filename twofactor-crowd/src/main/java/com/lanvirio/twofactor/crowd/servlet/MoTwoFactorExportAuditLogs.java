/*
 * Serves audit-log exports to users whose "Audit_Logs" page access contains "read"; all other
 * users are redirected. The sanitized logtype parameter chooses the output. "old" parses the
 * stored old logs, filtered by user, IP, action and period, from JSON into objects and writes them
 * as a CSV. "bothLogs" asks the plugin handler for the configuration and authentication CSVs and
 * zips them in memory. "adminsAuditLogs" returns only the configuration CSV, and any other value,
 * including a missing one, returns only the authentication CSV. Every branch sets the same
 * no-cache headers before writing the body.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.google.gson.Gson;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonAuditLogDetails;
import com.lanvirio.twofactor.crowd.common.service.MoAdminsAuditService;
import com.lanvirio.twofactor.crowd.common.service.MoLogEntityService;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorExportAuditLogs extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorExportAuditLogs.class);
    private MoTwoFactorCommonPluginSettings settings;
    private MoLogEntityService service;
    private MoAdminsAuditService moAdminsAuditService;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public MoTwoFactorExportAuditLogs(final MoTwoFactorCommonPluginSettings settings, final MoLogEntityService service, MoAdminsAuditService moAdminsAuditService, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorCrowdPluginSettings pluginSettings) {
        LOGGER.debug("MoTwoFactorExportAuditLogs constructor called...");
        this.settings = settings;
        this.service = service;
        this.moAdminsAuditService = moAdminsAuditService;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        LOGGER.debug("MoTwoFactorExportAuditLogs doGet() called...");
        // The access value is checked with contains, so any string holding "read", such as
        // "read,write", grants the export.
        final String pageAccess = pluginHandler.getPageAccessForCurrentUser("Audit_Logs");
        if (pageAccess.contains("read")) {
            LOGGER.debug("Valid Admin user found");
            // The filter values go through sanitizeText before they reach the handler's filter and
            // export methods.
            final String username = MoTwoFactorUtility.sanitizeText(request.getParameter("user_name"));
            final String ip = MoTwoFactorUtility.sanitizeText(request.getParameter("ip_"));
            final String action = MoTwoFactorUtility.sanitizeText(request.getParameter("action_"));
            final String period = MoTwoFactorUtility.sanitizeText(request.getParameter("period_"));
            String type = MoTwoFactorUtility.sanitizeText(request.getParameter("logtype"));
            String clearLogs = MoTwoFactorUtility.sanitizeText(request.getParameter("clearLogs"));
            LOGGER.debug("type :" + type);

            // These lists start empty and are passed to the handler's export methods together with
            // the filters.
            List<HashMap> filteredAuditLogsList = new ArrayList<HashMap>();
            List<String> filteredOldAuditLogsList = new ArrayList<String>();
            List<HashMap> filteredAdminsAuditLogsList = new ArrayList<HashMap>();
            List<MoTwoFactorCommonAuditLogDetails> auditLogsObjects = new ArrayList<MoTwoFactorCommonAuditLogDetails>();
            // isNotBlank comes first, so a null or blank logtype never reaches equals and falls
            // through to the authentication-log export in the final else.
            if (StringUtils.isNotBlank(type) && type.equals("old")) {
                try {
                    filteredOldAuditLogsList = pluginHandler.getOldLogs(settings.getAuditLogs(), username, ip, action, period);
                } catch (ParseException e) {
                    LOGGER.error("Error :", e);
                }
                // Each old log entry is stored as a JSON string; Gson turns it back into a
                // MoTwoFactorCommonAuditLogDetails so that its fields can be read column by
                // column.
                Gson gson = new Gson();
                for (int counter = 0; counter < filteredOldAuditLogsList.size(); counter++) {
                    MoTwoFactorCommonAuditLogDetails backToObject = gson.fromJson(filteredOldAuditLogsList.get(counter), MoTwoFactorCommonAuditLogDetails.class);
                    auditLogsObjects.add(backToObject);
                }
                // The export itself is recorded in the admin audit log before the file is written.
                pluginHandler.storeAdminsAuditLogs("Old Audit Logs", "Export Logs", "-", request);

                if (StringUtils.isNotBlank(type) && type.equals("old")) {

                    // The two leading commas place the export date in the third column of the
                    // first row.
                    String str = ",,Date : " + new Date(System.currentTimeMillis()) + "\n";

                    StringJoiner stringJoiner = new StringJoiner(",");
                    stringJoiner.add("Sr.no");
                    stringJoiner.add("Username");
                    stringJoiner.add("Date");
                    stringJoiner.add("IP Address");
                    stringJoiner.add("Action");
                    stringJoiner.add("2FA Method");
                    str += stringJoiner.toString() + "\n";
                    int listCounter = 0;
                    // The serial number starts at 1 and counts rows in list order, so three parsed
                    // entries get 1, 2 and 3.
                    for (int counter = 0; counter < auditLogsObjects.size(); counter++) {
                        listCounter++;
                        stringJoiner = new StringJoiner(",");
                        stringJoiner.add(listCounter + "");
                        // Each field passes through escapeCsvValue before it is joined with
                        // commas, which keeps every row at six columns.
                        stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(auditLogsObjects.get(counter).getUsername()));
                        stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(auditLogsObjects.get(counter).getLoginDateWithTime()));
                        stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(auditLogsObjects.get(counter).getIpAddress()));
                        stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(auditLogsObjects.get(counter).getAction()));
                        stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(auditLogsObjects.get(counter).getLoginMethod()));
                        str += stringJoiner.toString() + "\n";
                    }

                    response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_2FA_Old_Audit_Logs.csv\"");
                    response.setHeader("Cache-Control", "max-age=0");
                    response.setHeader("Pragma", "");
                    response.setContentType("text/csv");
                    response.getOutputStream().write(str.getBytes());
                }
            } else if (StringUtils.isNotBlank(type) && type.equals("bothLogs")) {
                // The three keyword filters are read straight from the request and handed to
                // exportAdminAuditLogs, unlike the filters above.
                String performedBy = request.getParameter("performedBySearchKeyword");
                String performedOn = request.getParameter("performedOnSearchKeyword");
                String details = request.getParameter("moreDetailsSearchKeyword");
                // Both export calls receive the request, the response and the clearLogs flag along
                // with the filters; their returned CSV text becomes the archive entries.
                final String downloadAdminsAuditLogsCsv = pluginHandler.exportAdminAuditLogs(performedBy, performedOn, details, action, period, filteredAdminsAuditLogsList, clearLogs, pageAccess, request, response);
                final String downloadAuditLogsCsv = pluginHandler.exportAuditLogs(action, period, username, ip, filteredAuditLogsList, clearLogs, request, response);


                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The archive is built in a byte buffer, with the authentication log added first
                // and the configuration log second.
                ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
                zipOutputStream.putNextEntry(new ZipEntry("Crowd_2FA_Authentication_Audit_Logs.csv"));
                zipOutputStream.write(downloadAuditLogsCsv.getBytes());
                zipOutputStream.closeEntry();
                zipOutputStream.putNextEntry(new ZipEntry("Crowd_2FA_Configuration_Audit_Logs.csv"));
                zipOutputStream.write(downloadAdminsAuditLogsCsv.getBytes());
                zipOutputStream.closeEntry();
                // Closing the ZipOutputStream writes the archive's central directory, so it must
                // happen before the buffer is copied into the response.
                zipOutputStream.close();


                response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_Logs.zip\"");
                response.setHeader("Cache-Control", "max-age=0");
                response.setHeader("Pragma", "");
                response.setContentType("application/zip");
                // The whole archive is sent as one byte array once it is complete.
                response.getOutputStream().write(byteArrayOutputStream.toByteArray());
            } else if (StringUtils.isNotBlank(type) && type.equals("adminsAuditLogs")) {
                // This branch repeats the configuration-log export from bothLogs but sends it as a
                // single CSV.
                String performedBy = request.getParameter("performedBySearchKeyword");
                String performedOn = request.getParameter("performedOnSearchKeyword");
                String details = request.getParameter("moreDetailsSearchKeyword");
                final String downloadAdminsAuditLogsCsv = pluginHandler.exportAdminAuditLogs(performedBy, performedOn, details, action, period, filteredAdminsAuditLogsList, clearLogs, pageAccess, request, response);

                response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_2FA_Configuration_Audit_Logs.csv\"");
                response.setHeader("Cache-Control", "max-age=0");
                response.setHeader("Pragma", "");
                response.setContentType("text/csv");
                response.getOutputStream().write(downloadAdminsAuditLogsCsv.getBytes());
            } else {
                // This is the default branch for a missing, blank or unrecognised logtype, and it
                // exports the authentication audit log.
                final String downloadAuditLogsCsv = pluginHandler.exportAuditLogs(action, period, username, ip, filteredAuditLogsList, clearLogs, request, response);
                response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_2FA_Authentication_Audit_Logs.csv\"");
                response.setHeader("Cache-Control", "max-age=0");
                response.setHeader("Pragma", "");
                response.setContentType("text/csv");
                response.getOutputStream().write(downloadAuditLogsCsv.getBytes());
            }
        } else {
            // Users whose access string lacks "read" get no file and are sent to the handler's
            // redirect.
            LOGGER.debug("Invalid User or user is not an admin.");
            pluginHandler.redirectToValidUrl(request, response);
        }
    }
}
