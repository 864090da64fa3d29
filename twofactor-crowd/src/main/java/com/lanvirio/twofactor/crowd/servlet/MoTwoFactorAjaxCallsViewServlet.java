/*
 * Answers the admin UI's AJAX calls for user management, IP management, advanced settings and
 * audit logs. Each request must pass a license check and a two-factor check. The "action"
 * parameter is then routed to a handler only inside a section that the user's accessible-page list
 * allows. Handlers either store a selected action in the common settings or return matching group
 * names as JSON. A shared responseSent flag records whether a handler already replied, so later
 * sections are skipped and a 405 is sent when none did; POST is served exactly like GET.
 */
package com.lanvirio.twofactor.crowd.servlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Servlet servlet basically handles all the user Management , Audit Logs ,Ipmanagement Related Calls
 *
 */

public class MoTwoFactorAjaxCallsViewServlet extends HttpServlet {
    private static Log LOGGER= LogFactory.getLog(MoTwoFactorAjaxCallsViewServlet.class);

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorCrowdPluginSettings pluginSettings;
    /**
     * Instance-wide flag, reset at the start of each doGet and set by both send methods; it only
     * tracks one request at a time because doGet is synchronized.
     */
    private Boolean responseSent;

    public MoTwoFactorAjaxCallsViewServlet(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler,MoTwoFactorPluginConfiguration pluginConfiguration,MoTwoFactorCrowdPluginSettings pluginSettings){
        this.settings = settings;
        this.pluginHandler=pluginHandler;
        this.pluginConfiguration=pluginConfiguration;
        this.pluginSettings=pluginSettings;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request,response);
    }
    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Calling Ajax View access");

        // The sanitized action is compared exactly against the case labels in each permitted
        // section.
        String action = MoTwoFactorUtility.sanitizeText(request.getParameter("action"));
        LOGGER.debug("action to perform :"+action);
        responseSent=Boolean.FALSE;
        // With the license verified, the inner branch is skipped only when the license is both a
        // trial and expired; that case, like an unverified license, falls through to the
        // invalid-license reply at the end.
        if(pluginSettings.getLicenseVerified()){
            if(!pluginSettings.getLicenseVerified() || !pluginSettings.isTrialLicense() || !pluginSettings.isLicenseExpired() ){
                if(!pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)){
                    LOGGER.error("Either 2FA is not verified by the user or 2FA is disabled for them");
                    sendErrorResponse("Not enough permission",response);
                    return;
                }

                // Page permissions are strings of the form section_read or section_readwrite, and
                // either level admits a section's actions here, so read access is enough to change
                // a stored selection.
                List<String> userAccessiblePages=pluginHandler.getUserAccessiblePages();


                //user_management
                if((userAccessiblePages.contains("User_Management_read")||userAccessiblePages.contains("User_Management_readwrite")) && !responseSent){
                    switch(action){
                        case "ChangeUserManagementSelectedAction" :
                            changeUserManagementSelectedAction(request,response);
                            break;
                        case "fetchGroups" :
                            fetchGroups(request,response);
                            break;
                    }
                }

                //IP_management
                if((userAccessiblePages.contains("IP_Restriction_read")|| userAccessiblePages.contains("IP_Restriction_readwrite")) && !responseSent){
                    switch(action){
                        case "ChangeIpManagementSelectedAction":
                            changeIpManagementSelectedAction(request,response);
                            break;
                    }
                }

                //Advanced_Settings
                if((userAccessiblePages.contains("Advanced_Settings_read")|| userAccessiblePages.contains("Advanced_Settings_readwrite")) && !responseSent){
                    switch(action){
                        case "fetchGroups":
                            fetchGroups(request,response);
                    }
                }

                //AUDIT LOGS
                if((userAccessiblePages.contains("Audit_Logs_read")|| userAccessiblePages.contains("Audit_Logs_readwrite")) && !responseSent){
                    switch(action){
                        case "ChangeAuditLogsSelectedAction":
                            ChangeAuditLogsSelectedAction(request,response);
                            break;
                    }
                }



                // Reached with no reply written when the action is unknown, not permitted for this
                // user, or when a handler failed before sending, as fetchGroups does when the
                // group lookup throws.
                if(!responseSent){
                    LOGGER.error("The Requested method is not allowed or the user do not have enough access");
                    response.setContentType("application/json");
                    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested method is not allowed or user does not have not enough . Choose valid Method");
                }

                // Returning here keeps a handled request from also receiving the invalid-license
                // reply below.
                return;

            }
        }
        // Invalid License
        LOGGER.error("Invalid license found");
        sendErrorResponse("Invalid License Found",response);

    }

    private void ChangeAuditLogsSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String selectedAction=MoTwoFactorUtility.sanitizeText(request.getParameter("selectedAction"));
        settings.setAuditLogsSelectedAction(selectedAction);
        sendSuccessFullResponse("Success",response);
    }

    private void changeIpManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String selectedAction=MoTwoFactorUtility.sanitizeText(request.getParameter("selectedAction"));
        settings.setIpManagementSelectedAction(selectedAction);
        sendSuccessFullResponse("Success",response);
    }

    /**
     * Each group name becomes both the id and the text of a result entry, giving a body like
     * {"results":[{"id":"admins","text":"admins"}]}. Exceptions are logged and swallowed, which
     * leaves responseSent false so doGet answers with 405.
     */
    private void fetchGroups(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.debug("Calling fetchGroups");
        try{
            String search=MoTwoFactorUtility.sanitizeText(StringUtils.trim(request.getParameter("search")));
            List<String> groups=pluginHandler.getGroupsFromCrowdUsingGroupname(search,0);
            JsonObject data=new JsonObject();
            JsonArray resultArray =new JsonArray();
            for(String groupName : groups){
                JsonObject jsonObject=new JsonObject();
                jsonObject.addProperty("id",groupName);
                jsonObject.addProperty("text",groupName);
                resultArray.add(jsonObject);
            }
            LOGGER.debug("Sending array : "+ resultArray);
            data.add("results", resultArray);
            sendSuccessFullResponse(data.toString(),response);
        }catch(Exception e){
            LOGGER.error("An error occurred while fetching groups ",e);
        }


    }

    private void changeUserManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String selectedAction=MoTwoFactorUtility.sanitizeText(request.getParameter("selectedAction"));
        settings.setUserManagementSelectedAction(selectedAction);
        sendSuccessFullResponse("Success",response);
    }


    /**
     * Marks the request as answered before writing; a null result still sets status 200 and the
     * JSON content type but writes no body.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendSuccessFullResponse");
        responseSent=Boolean.TRUE;
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if(result!=null){
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    /**
     * Replies with status 500 and the raw message bytes as the body, and callers return straight
     * after it.
     */
    private void sendErrorResponse(String errorMessages , HttpServletResponse resp ) throws  IOException {
        LOGGER.debug("sendErrorResponse");
        responseSent=Boolean.TRUE;
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();

    }

}
