/*
 * Exports 2FA audit logs as a CSV download for a user whose page access for "Audit_Logs" contains
 * "read", and redirects anyone else. The "logtype" request parameter picks one of three sources:
 * "old" reads JSON strings from plugin settings through the handler's filter, "adminsAuditLogs"
 * queries the admin audit service, and any other value queries the end-user audit service. Each
 * source is first turned into rows held as objects or maps, and a second pass over the same type
 * value writes the matching header and rows into one string. Each export, and an optional clear of
 * end-user logs, is recorded through the handler's admin audit log before the body is written.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.Gson;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoAdminsAuditService;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.entity.MoAdminsLogEntity;
import com.lanvirio.twofactor.crowd.common.entity.MoLogEntity;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonAuditLogDetails;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class MoTwoFactorExportAuditLogs extends HttpServlet{
	private static Log LOGGER = LogFactory.getLog(MoTwoFactorExportUsers.class);

	private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private CrowdService crowdService;
    private UserManager userManager;
    /**
     * Replaced by the list the audit service returns in the end-user branch of a request; the next
     * field is replaced the same way in the admin branch.
     */
    private List<MoLogEntity> aoAuditLogs = new ArrayList<MoLogEntity>();
    private List<MoAdminsLogEntity> aoAdminsAuditLogs = new ArrayList<MoAdminsLogEntity>();
	private MoAuditService moAuditService;
	private MoAdminsAuditService moAdminsAuditService;

    public MoTwoFactorExportAuditLogs(TemplateRenderer renderer,MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginConfiguration pluginConfiguration,MoTwoFactorPluginHandler pluginHandler,CrowdService crowdService,UserManager userManager,MoAuditService moAuditService,MoAdminsAuditService moAdminsAuditService){
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.crowdService = crowdService;
        this.userManager = userManager;
        this.moAuditService = moAuditService;
        this.moAdminsAuditService = moAdminsAuditService;

    }

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {
		LOGGER.debug("MoTwoFactorExportAuditLogs doGet called");
		// The returned access string is matched by substring, so both "read" and "readwrite" pass
		// the check below, while the clear option further down needs "readwrite" exactly.
		String pageAccessType = pluginHandler.getPageAccesForCurrentUser("Audit_Logs");

		if(pageAccessType.contains("read"))
		{
			// Checking whether License is valid or not.
			if(!settings.isLicenseValid()){
				try {
					ServletActionContext.getResponse().sendRedirect(pluginConfiguration.getManageAddOnURL());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			LOGGER.debug("Valid user found");
			// These filter values go straight to the log queries; a parameter absent from the
			// request arrives as null.
			String username = request.getParameter("username");
			String ip = request.getParameter("ip");
			String action = request.getParameter("action");
			String period = request.getParameter("period");
			String type = request.getParameter("logtype");
			String clearLogs = request.getParameter("clearLogs");



			// All three lists start empty, so a branch that adds nothing to them still produces a
			// CSV holding just the date line and the header.
			List<String> filteredOldAuditLogsList = new ArrayList<>();
			List<HashMap> filteredAuditLogsList = new ArrayList<>();
			List<MoTwoFactorCommonAuditLogDetails> auditLogsObjects = new ArrayList<>();
			// The comparison is case-sensitive, so "Old" or a missing logtype falls through to the
			// end-user branch.
			if(StringUtils.isNotBlank(type) && type.equals("old")){
				try {
					// If parsing fails the exception is only printed, the list stays empty, and
					// the export still goes ahead with no data rows.
					filteredOldAuditLogsList = pluginHandler.getOldLogs(settings.getAuditLogs(),username,ip,action,period);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				Gson gson = new Gson();
				// Each stored entry is a JSON string, deserialized into an audit detail object
				// whose getters supply the CSV columns in the second pass.
				for(int counter=0;counter<filteredOldAuditLogsList.size();counter++){
					MoTwoFactorCommonAuditLogDetails backToObject = gson.fromJson(filteredOldAuditLogsList.get(counter),MoTwoFactorCommonAuditLogDetails.class);
					auditLogsObjects.add(backToObject);
				}
				pluginHandler.storeAdminsAuditLogs("Audit Logs","Exported Old Audit Logs","-",request);
			}else if(StringUtils.isNotBlank(type) && type.equals("adminsAuditLogs")){
				String performedBy = request.getParameter("performedBySearchKeyword");
				String performedOn = request.getParameter("performedOnSearchKeyword");
				String details = request.getParameter("moreDetailsSearchKeyword");
				// The performed-by, performed-on and details keywords come from their own
				// parameters, unlike the username and ip filters used by the other two branches.
				aoAdminsAuditLogs = moAdminsAuditService.getLogs(0, action, performedOn, performedBy, period, details, -1);
				for(int i=0;i<aoAdminsAuditLogs.size();i++){
					MoAdminsLogEntity moAdminsLogEntity = aoAdminsAuditLogs.get(i);
					// Null entries are skipped, so they take no row number in the file.
					if(moAdminsLogEntity != null){
						HashMap<String,Object> moAdminsLogEntityHash =new HashMap<>();
						moAdminsLogEntityHash.put("performedOn", moAdminsLogEntity.getPerformedOn());
						// The pattern begins with a space, so every exported date cell begins with
						// a space as well; a new formatter is built for each entry.
						SimpleDateFormat formatter = new SimpleDateFormat(" dd MMM yyyy HH:mm:ss z");
						moAdminsLogEntityHash.put("dateTime", formatter.format(moAdminsLogEntity.getDateAndTime()));
						moAdminsLogEntityHash.put("details", moAdminsLogEntity.getMoreDetails());
						moAdminsLogEntityHash.put("action", moAdminsLogEntity.getAction());
						moAdminsLogEntityHash.put("performedBy", moAdminsLogEntity.getPerformedBy());
						filteredAuditLogsList.add(moAdminsLogEntityHash);
					}
				}
				pluginHandler.storeAdminsAuditLogs("Audit Logs","Exported Admin Audit Logs","-",request);
			}else{
				aoAuditLogs = moAuditService.getLogs(0,action,period,username,ip,-1);
				for(int i=0;i<aoAuditLogs.size();i++){
					MoLogEntity moLogEntity = aoAuditLogs.get(i);
					if(moLogEntity != null){
						HashMap<String,String> moLogEntityHash =new HashMap<>();
						moLogEntityHash.put("user", moLogEntity.getUserName());
						SimpleDateFormat formatter = new SimpleDateFormat(" dd MMM yyyy HH:mm:ss z");
						moLogEntityHash.put("dateTime", formatter.format(moLogEntity.getDateAndTime()));
						moLogEntityHash.put("ipAddress",moLogEntity.getIpAddress());
						moLogEntityHash.put("action", moLogEntity.getAction());
						moLogEntityHash.put("type", moLogEntity.getLoginMethod());
						filteredAuditLogsList.add(moLogEntityHash);
					}
				}
				// toBoolean accepts values such as "true", "yes" or "on", so any other value or a
				// missing parameter leaves the logs in place. The delete runs after the entries
				// were copied into the row list, so the downloaded file still holds the rows that
				// were just cleared.
				if(BooleanUtils.toBoolean(clearLogs) && StringUtils.equals(pageAccessType, "readwrite")){
					this.moAuditService.delete(0);
					this.pluginHandler.storeAdminsAuditLogs("-","Cleared End User's Audit Logs","",request);
				}
				// Recorded whether or not a clear happened, so a clear-and-export request adds two
				// admin audit entries.
				this.pluginHandler.storeAdminsAuditLogs("Audit Logs","Exported End User Audit Logs","-",request);

			}

			//CSV File Extraction Code
			String str = ",,Date : "+new Date(System.currentTimeMillis())+"\n";
			// This header is shared by the old-log and end-user exports; the admin export builds
			// its own with different columns.
			StringJoiner stringJoiner = new StringJoiner(",");
			stringJoiner.add("Sr.no");
			stringJoiner.add("Username");
			stringJoiner.add("Date");
			stringJoiner.add("IP Address");
			stringJoiner.add("Action");
			stringJoiner.add("2FA Method");
			// Incremented before each row is written, so row numbers start at 1 and run without
			// gaps over the rows present.
			int listCounter = 0;
			if(StringUtils.isNotBlank(type) && type.equals("old")){
				str = str + stringJoiner.toString() + "\n";
				for(int counter=0;counter<auditLogsObjects.size();counter++){
					listCounter=listCounter+1;
					stringJoiner = new StringJoiner(",");
					stringJoiner.add(""+listCounter);
					stringJoiner.add(auditLogsObjects.get(counter).getUsername());
					stringJoiner.add(auditLogsObjects.get(counter).getLoginDateWithTime());
					stringJoiner.add(auditLogsObjects.get(counter).getIpAddress());
					stringJoiner.add(auditLogsObjects.get(counter).getAction());
					stringJoiner.add(auditLogsObjects.get(counter).getLoginMethod());
					str = str + stringJoiner.toString() + "\n";
				}
				response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Old_Audit_Logs.csv\"");
			}else if(StringUtils.isNotBlank(type) && type.equals("adminsAuditLogs")){
				StringJoiner adminStringJoiner = new StringJoiner(",");
				adminStringJoiner.add("Sr.no");
				adminStringJoiner.add("Action");
				adminStringJoiner.add("Performed On");
				adminStringJoiner.add("Performed By");
				adminStringJoiner.add("Date");
				adminStringJoiner.add("More Details");
				str = str + adminStringJoiner.toString() + "\n";

				for(int counter=0;counter<filteredAuditLogsList.size();counter++){
					listCounter=listCounter+1;
					adminStringJoiner = new StringJoiner(",");
					adminStringJoiner.add(""+listCounter);
					adminStringJoiner.add(MoTwoFactorUtility.escapeCsvValue(filteredAuditLogsList.get(counter).get("action").toString()));
					adminStringJoiner.add(MoTwoFactorUtility.escapeCsvValue(filteredAuditLogsList.get(counter).get("performedOn").toString()));
					adminStringJoiner.add(MoTwoFactorUtility.escapeCsvValue(filteredAuditLogsList.get(counter).get("performedBy").toString()));
					adminStringJoiner.add(MoTwoFactorUtility.escapeCsvValue(filteredAuditLogsList.get(counter).get("dateTime").toString()));
					adminStringJoiner.add(MoTwoFactorUtility.escapeCsvValue(filteredAuditLogsList.get(counter).get("details").toString()));
					str = str + adminStringJoiner.toString() + "\n";
				}
				response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Admins_Audit_Logs.csv\"");
			}else{
				str = str + stringJoiner.toString() + "\n";
				for(int counter=0;counter<filteredAuditLogsList.size();counter++){
					listCounter=listCounter+1;
					stringJoiner = new StringJoiner(",");
					stringJoiner.add(""+listCounter);
					stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(filteredAuditLogsList.get(counter).get("user").toString()));
					stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(filteredAuditLogsList.get(counter).get("dateTime").toString()));
					stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(filteredAuditLogsList.get(counter).get("ipAddress").toString()));
					stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(filteredAuditLogsList.get(counter).get("action").toString()));
					stringJoiner.add(MoTwoFactorUtility.escapeCsvValue(filteredAuditLogsList.get(counter).get("type").toString()));
					str = str + stringJoiner.toString() + "\n";
				}
				response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Audit_Logs.csv\"");
			}
			response.setHeader("Cache-Control", "max-age=0");
			response.setHeader("Pragma", "");
			response.setContentType("text/csv");
			// The whole CSV is built in memory and written in one call; getBytes() uses the
			// platform default charset.
			response.getOutputStream().write(str.getBytes());
		}
		else
		{
			// Reached when the access string lacks "read", so no logs are fetched and no admin
			// audit entry is stored.
			LOGGER.debug("Invalid User or user is not an admin.");
			pluginHandler.redirectToValidUrl(request,response);
		}
	}

	/**
	 * @return the renderer
	 */
	public TemplateRenderer getRenderer() {
		return renderer;
	}

	/**
	 * @return the settings
	 */
	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	/**
	 * @param settings the settings to set
	 */
	public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		// doGet reads this field on every call, so a replacement changes the license check and the
		// old-log source from the next request on.
		this.settings = settings;
	}

	/**
	 * @return the pluginConfiguration
	 */
	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}

	/**
	 * @param pluginConfiguration the pluginConfiguration to set
	 */
	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	/**
	 * @return the pluginHandler
	 */
	public MoTwoFactorPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	/**
	 * @param pluginHandler the pluginHandler to set
	 */
	public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}

	/**
	 * @return the crowdService
	 */
	public CrowdService getCrowdService() {
		return crowdService;
	}

	/**
	 * @param crowdService the crowdService to set
	 */
	public void setCrowdService(CrowdService crowdService) {
		this.crowdService = crowdService;
	}

	/**
	 * @return the userManager
	 */
	public UserManager getUserManager() {
		return userManager;
	}

	/**
	 * @param userManager the userManager to set
	 */
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	/**
	 * @return the moAuditService
	 */
	public MoAuditService getMoAuditService() {
		return moAuditService;
	}

	/**
	 * @param moAuditService the moAuditService to set
	 */
	public void setMoAuditService(MoAuditService moAuditService) {
		this.moAuditService = moAuditService;
	}

	/**
	 * @return the moAdminsAuditService
	 */
	public MoAdminsAuditService getMoAdminsAuditService() {
		return moAdminsAuditService;
	}

	/**
	 * @param moAdminsAuditService the moAdminsAuditService to set
	 */
	public void setMoAdminsAuditService(MoAdminsAuditService moAdminsAuditService) {
		this.moAdminsAuditService = moAdminsAuditService;
	}
}
