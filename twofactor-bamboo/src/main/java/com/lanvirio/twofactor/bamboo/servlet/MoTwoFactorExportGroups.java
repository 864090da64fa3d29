/*
 * Serves CSV downloads that describe groups and whether two-factor authentication is turned on for
 * each. doGet first asks pluginHandler what access the current user has to "User_Management". When
 * that access allows reading, the "action" parameter picks one of two exports; every other case
 * ends in pluginHandler's redirect. Both exports build the whole file in memory as one String:
 * summary rows, a header row and one numbered row per group. They then record an admin audit
 * entry, set download headers and write the bytes. The list of groups with two-factor turned on
 * always comes from settings.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class MoTwoFactorExportGroups extends HttpServlet{
	private static Log LOGGER = LogFactory.getLog(MoTwoFactorExportGroups.class);
	
	private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private CrowdService crowdService;
    private UserManager userManager;
	
    public MoTwoFactorExportGroups(TemplateRenderer renderer,MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginConfiguration pluginConfiguration,MoTwoFactorPluginHandler pluginHandler,CrowdService crowdService,UserManager userManager){
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.crowdService = crowdService;
        this.userManager = userManager;
       
    }
    
	@Override
		public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {
			LOGGER.debug("MoTwoFactorExportGroups doGet called");
			// The result is only tested with contains, so any access string that includes the
			// substring "read" passes this check.
			String pageAccessType = pluginHandler.getPageAccesForCurrentUser("User_Management");

			if(pageAccessType.contains("read"))
			{
				// Checking whether License is valid or not.
				if(!settings.isLicenseValid()){
					// The redirect goes through ServletActionContext's response rather than the
					// response parameter. An IOException here is printed and swallowed, and
					// execution continues into the export code below.
					try {
						ServletActionContext.getResponse().sendRedirect(pluginConfiguration.getManageAddOnURL());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				LOGGER.debug("Valid Admin user found");

				// StringUtils.equalsIgnoreCase returns false when action is null, so a missing
				// parameter matches neither branch and reaches the redirect.
				String action = request.getParameter("action");
				
				if (StringUtils.equalsIgnoreCase(action, "AllGroups")) {
					LOGGER.debug("Exporting All Groups");
					exportAllGroups(request, response);
					// Returning here keeps the redirect at the end from acting on a response whose
					// body has already been written.
					return;
				} else if (StringUtils.equalsIgnoreCase(action, "EnabledGroups")) {
					LOGGER.debug("Exporting Enabled Groups");
					exportEnabledGroups(request, response);
					return;
				} else {
					LOGGER.debug("Invalid Export action parameter");
				}
			}
			
			LOGGER.debug("Invalid User or user is not an admin.");
			// Reached when the user lacks read access, and also when the action is missing or
			// unknown.
			pluginHandler.redirectToValidUrl(request,response);
		}
		
		
		/**
		 * Rows follow the order of the stored list. For example, the list [a, b] yields "1,a" and
		 * "2,b" under the "#,Group Name" header.
		 */
		private void exportEnabledGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
			LOGGER.debug("exportEnabledGroups called");
			
			List<String> enabledList = this.settings.getEnable2FAForGroupsList();
			// The leading comma places the label in the second CSV column. The date is written in
			// Date.toString form.
			String str = ",Date : "+new Date(System.currentTimeMillis())+"\n";
			// The double newline leaves a blank row between the summary and the table.
			str+=",Total 2FA Enabled Groups,: "+enabledList.size()+"\n\n";
			
			StringJoiner stringJoiner = new StringJoiner(",");
			stringJoiner.add("#");
			stringJoiner.add("Group Name");
			str = str + stringJoiner.toString() + "\n";
			int i = 0;
			for (String groupName : enabledList) {
				i=i+1;
				stringJoiner = new StringJoiner(",");
				stringJoiner.add("" + i);
				stringJoiner.add(groupName);
				str = str + stringJoiner.toString() + "\n";
			}
			

			// The audit entry is stored before any header is set, so it is written even if sending
			// the file fails later.
			pluginHandler.storeAdminsAuditLogs("User Management","Exported 2FA Enabled Groups","-",request);
			response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Enabled_Groups.csv\"");
			response.setHeader("Cache-Control", "max-age=0");
			response.setHeader("Pragma", "");
			response.setContentType("text/csv");
			// getBytes with no argument encodes with the platform's default charset.
			response.getOutputStream().write(str.getBytes());
		}

		private void exportAllGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
			LOGGER.debug("exportAllGroups called");
			
			// The same list provides the summary count and the per-group membership test below.
			List<String> enabledList = this.settings.getEnable2FAForGroupsList();
			String str = ",Date : "+new Date(System.currentTimeMillis())+"\n";
			// Only one newline follows here, unlike the other export, so the header row comes
			// straight after the summary.
			str+=",Total 2FA Enabled Groups,: "+enabledList.size()+"\n";
			StringJoiner stringJoiner = new StringJoiner(",");
			stringJoiner.add("#");
			stringJoiner.add("Groups Name");
			stringJoiner.add("2FA Enabled");
			str = str + stringJoiner.toString() + "\n";
			
			// Passing EntityQuery.ALL_RESULTS asks the search for every group, with no cap on the
			// number returned.
			EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(EntityQuery.ALL_RESULTS);
			LOGGER.debug("Query for Group : "+query);
			Iterable<Group> groupsFromSystem = crowdService.search(query);
			int i = 0;
			
			for (Group group : groupsFromSystem) {
				i=i+1;
				stringJoiner = new StringJoiner(",");
				stringJoiner.add("" + i);
				stringJoiner.add(group.getName());
				// List.contains compares names exactly, including case. A system group "Devs" is
				// marked Disabled when the stored name is "devs". Stored names that match no
				// system group never appear in this table, though they still count in the total
				// above.
				if(enabledList.contains(group.getName())){
					stringJoiner.add("Enabled");
				}else{
					stringJoiner.add("Disabled");
					}
				// Each row is appended by creating a new String, so the cost grows with the square
				// of the number of groups.
				str = str + stringJoiner.toString() + "\n";
			}

			pluginHandler.storeAdminsAuditLogs("User Management","Exported All Groups","-",request);
			response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_Groups.csv\"");
			response.setHeader("Cache-Control", "max-age=0");
			response.setHeader("Pragma", "");
			response.setContentType("text/csv");
			response.getOutputStream().write(str.getBytes());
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
		// Every field except renderer can be replaced after construction. doGet and the exports
		// read the fields on each request, so a replacement takes effect on the next call.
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
}
