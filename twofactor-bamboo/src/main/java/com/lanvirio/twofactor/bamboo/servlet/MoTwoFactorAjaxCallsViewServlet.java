/*
 * Handles AJAX calls from the plugin's pages, picking a handler by the "action" request parameter.
 * Each request first passes a license check and a 2FA-state check from the plugin handler. The
 * user's accessible page keys then decide which groups of actions may run. Handlers store a
 * selected option, return a group list as JSON, or stream the server log file. JSON replies go
 * through sendSuccessFullResponse or sendErrorResponse, which set the shared responseSent flag
 * that doGet reads at the end to decide whether to send a 405.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.fileserver.SystemDirectory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorAjaxCallsViewServlet extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAjaxCallsViewServlet.class);
    /**
     * Read by doGet for the license check. It also stores the audit-log selection, while the
     * user-management and IP selections go to pluginConfiguration.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    // Set once a response has been written for the current request
    private Boolean responseSent;
    private SystemDirectory systemDirectory;

    /**
     * The four collaborators are injected here and kept for the servlet's lifetime. The setters
     * below can swap them.
     */
    public MoTwoFactorAjaxCallsViewServlet(MoTwoFactorCommonPluginSettings settings,
                                           MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, SystemDirectory systemDirectory) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.systemDirectory = systemDirectory;
    }


    /**
     * POST shares the GET dispatch, including its lock, so both verbs behave the same.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * The method is synchronized because responseSent is one instance field reset at the start of
     * each call. Running requests one at a time keeps the flag tied to the current request.
     */
    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Calling Ajax View access");
        String action = request.getParameter("action");
        LOGGER.debug("action to perform :"+ action);
        responseSent = false;
        // With no valid license the method returns without writing anything, so the 405 fallback
        // below is not reached either.
        if (!settings.isLicenseValid()) { // no add on license
            LOGGER.error("Invalid License Found");
            return;
        }
        
        // Rejected requests get status 500 with a plain-text message, and responseSent is set.
        if(!pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            LOGGER.error("Either 2FA is not verified by the user or 2FA is disabled for them");
            sendErrorResponse("Not enough permission", response);
            return;
        }
        
        // Access is granted per area by keys of the form "<Area>_read" or "<Area>_readwrite".
        // Either level lets the area's actions run here.
        List<String> userAccessiblePages = pluginHandler.getUserAccessiblePages();
        // Either troubleshooting key allows the log download, but only when the action is exactly
        // "downloadBambooLogs". The method returns straight after, so the 405 fallback is skipped
        // even though the download never sets responseSent.
        if((userAccessiblePages.contains("TroubleShooting_read") || (userAccessiblePages.contains("TroubleShooting_readwrite")) && !responseSent) && StringUtils.equals(action, "downloadBambooLogs")) {
        	downloadBambooLogs(request, response);
        	return;
        }
        
        if (userAccessiblePages.contains("User_Management_read") || (userAccessiblePages.contains("User_Management_readwrite")) && !responseSent) {
        	// An action not named in a case matches nothing here and falls through to the later
        	// area blocks.
        	switch (action) {
            case "ChangeUserManagementSelectedAction" : changeUserManagementSelectedAction(request, response); break;
            case "fetchGroups" : fetchGroups(request, response); break;            
            }
        }
        if (userAccessiblePages.contains("Audit_Logs_read") || (userAccessiblePages.contains("Audit_Logs_readwrite")) && !responseSent) {
        	switch (action) {
            case "ChangeAuditLogsSelectedAction" : ChangeAuditLogsSelectedAction(request, response); break;
            }
        }
       
        if (userAccessiblePages.contains("IP_Restriction_read") || (userAccessiblePages.contains("IP_Restriction_readwrite")) && !responseSent) {
        	switch (action) {
            case "ChangeIpManagementSelectedAction" : changeIpManagementSelectedAction(request, response); break;
            }
        }
        if (userAccessiblePages.contains("Advanced_Settings_read") || (userAccessiblePages.contains("Advanced_Settings_readwrite")) && !responseSent) {
        	switch (action) {
            case "fetchGroupsWithoutAdminGroups" : fetchGroupsWithoutAdminGroups(request, response); break;
            }
        }
        // The flag is still false if no block matched the action or the user's pages, or if a
        // group-fetch handler caught an exception before replying. In each case the client gets a
        // 405.
        if(!responseSent)
        {
        	LOGGER.error("The Requested method is not allowed or the user do not have enough access");
        	response.setContentType("application/json");
        	response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested method is not allowed or user does not have not enough . Choose valid Method");
        }
    }

    /**
     * The raw "selectedAction" parameter is stored as given, including null when the parameter is
     * absent. The client always gets "Success".
     */
    private void ChangeAuditLogsSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	String selectedAction = request.getParameter("selectedAction");
    	settings.setAuditLogsSelectedAction(selectedAction);
    	sendSuccessFullResponse("Success", response);
	}

	/**
	 * This returns the same JSON as fetchGroups, but with every administrator group left out. For
	 * example, a search hit of [dev, admins] with admin groups [admins] yields
	 * {"results":[{"id":"dev","text":"dev"}]}.
	 */
	private void fetchGroupsWithoutAdminGroups(HttpServletRequest request, HttpServletResponse response) {
		LOGGER.debug("Calling fetchGroups");
        try {
        	String search = StringUtils.trim(request.getParameter("search"));
            List<String> groups = pluginHandler.getGroupsFromBambooUsingGroupname(search, 0);
        	List<String> adminGroups = pluginHandler.getAdministratorGroups();
        	
            // remove(Object) drops one occurrence per admin group, which covers every match as
            // long as the search result has no duplicates.
            for(String group:adminGroups) {
            	if(groups.contains(group)) {
            		groups.remove(group);
            	}
            }
            JsonObject data = new JsonObject();
            JsonArray resultArray = new JsonArray();
            for(String groupName:groups) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("id", groupName);
                jsonObject.addProperty("text", groupName);
                resultArray.add(jsonObject);
            }
            LOGGER.debug("Sending array : " + resultArray);
            data.add("results", resultArray);
            sendSuccessFullResponse(data.toString(), response);
        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching groups " , e);
        }
		
	}

	private void changeIpManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	String selectedAction = request.getParameter("selectedAction");
    	pluginConfiguration.setIpManagementSelectedAction(selectedAction);
    	sendSuccessFullResponse("Success", response);
	}

	/**
	 * The trimmed "search" text and offset 0 go to the plugin handler. Each group name is used as
	 * both "id" and "text" inside a "results" array.
	 */
	private void fetchGroups(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.debug("Calling fetchGroups");
        try {
            String search = StringUtils.trim(request.getParameter("search"));
            List<String> groups = pluginHandler.getGroupsFromBambooUsingGroupname(search, 0);
            JsonObject data = new JsonObject();
            JsonArray resultArray = new JsonArray();
            for(String groupName:groups) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("id", groupName);
                jsonObject.addProperty("text", groupName);
                resultArray.add(jsonObject);
            }
            LOGGER.debug("Sending array : " + resultArray);
            data.add("results", resultArray);
            sendSuccessFullResponse(data.toString(), response);
        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching groups " , e);
        }
    }

	private void changeUserManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	String selectedAction = request.getParameter("selectedAction");
    	pluginConfiguration.setUserManagementSelectedAction(selectedAction);
    	sendSuccessFullResponse("Success", response);
	}
	
	 /**
	  * The file read is <application home>/logs/atlassian-bamboo.log, sent as a text/plain
	  * attachment named atlassian-Bamboo.txt. The headers are set before the file is opened. If
	  * the file is missing, FileInputStream throws and the IOException leaves doGet.
	  */
	 public void downloadBambooLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    	    File BambooFile = new File(new StringBuilder().append(SystemDirectory.getApplicationHome().getPath()).append(File.separator).append("logs").toString(), "atlassian-bamboo.log");
    	    resp.setHeader("Content-Disposition", "attachment; filename=\"" + "atlassian-Bamboo.txt" + "\"");
    	    resp.setHeader("Cache-Control", "max-age=0");
    	    resp.setHeader("Pragma", "");
    	    resp.setContentType("text/plain");
    	    // try-with-resources closes the file even if copying to the response fails part way.
    	    try (InputStream inputStream = new FileInputStream(BambooFile)) {
    	        IOUtils.copy(inputStream, resp.getOutputStream());
    	    }
    	}

	/**
	 * The flag is set before anything is written, so doGet treats the request as answered even if
	 * writing then fails. A null result sends an empty 200 and leaves the stream open. getBytes
	 * uses the platform default charset.
	 */
	private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendSuccessFullResponse");
        responseSent = true;
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            // Closing the stream commits the response, so nothing can be added after this call.
            resp.getOutputStream().close();
        }
    }

    private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendErrorResponse");
        responseSent = true;
        resp.setContentType("application/json");
        // The status is 500, but the body is the message string as plain bytes, not a JSON object,
        // despite the content type.
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
    }

    /**
     * These accessors expose the collaborators, and each setter replaces the one given to the
     * constructor.
     */
    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

	public SystemDirectory getSystemDirectory() {
		return systemDirectory;
	}

	public void setSystemDirectory(SystemDirectory systemDirectory) {
		this.systemDirectory = systemDirectory;
	}
}
