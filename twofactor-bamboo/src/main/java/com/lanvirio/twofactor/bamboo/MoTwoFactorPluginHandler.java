/*
 * Drives a Bamboo two-factor login flow and the admin screens that configure it. On each request
 * shouldConsiderMo2FA decides whether the logged-in user still owes a second factor, working
 * through licence, cookies, session flag, user and group enablement, remembered devices and
 * whitelisted IPs. findValidUrlToRedirect then picks an inline-registration or validation page
 * from the user's configured methods and the enabled ones. Admin saves compare incoming values
 * with the stored ones, write admin audit entries for the differences and store the new values,
 * while search, count and paging helpers serve the user, group, IP and locked-user tables. OTPs go
 * out by email, SMS or Duo. Brute-force helpers count failures in the session and lock users by
 * storing an expiry and IP, and state is shared through the settings objects, per-user settings
 * saved via the plugin configuration, and session attributes such as 2fa_verification,
 * otp_expiry_time and last_otp_sent_time.
 */
package com.lanvirio.twofactor.bamboo;

import com.atlassian.bamboo.admin.configuration.MailConfigurationService;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.duosecurity.client.Http;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoAdminsAuditService;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonAuditLogDetails;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class MoTwoFactorPluginHandler {
	
	private static Log LOGGER = LogFactory.getLog(MoTwoFactorPluginHandler.class);
	
	// used for backup codes and OTPs
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	/**
	 * Shared settings store read by the save, login-flow, brute-force and messaging methods;
	 * several lists taken from it are changed in place and then written back either through its
	 * own setters or through pluginConfiguration.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	
	/**
	 * Supplies the current user, the base URL, a user's groups and the secret key used for cookies
	 * and backup codes, and persists per-user settings, locked-user details and the
	 * configured-user list.
	 */
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	
	private CrowdService crowdService ;

	private UserManager userManager;
	
	private BambooPermissionManager bambooPermissionManager;
	
	private MailConfigurationService mailConfigurationService;
	
	/**
	 * Holds the look-and-feel page templates; within this class only save2FATemplateSettings
	 * changes them.
	 */
	private MoTwoFactorBambooPluginSettings pluginSettings;
	
	/**
	 * Receives per-user login events from storeAuditLogs.
	 */
	private MoAuditService moAuditService;
	
	/**
	 * Receives admin configuration changes from storeAdminsAuditLogs.
	 */
	private MoAdminsAuditService moAdminsAuditService;

	/**
	 * Only stores the references it is given; nothing is loaded or checked here.
	 */
	public MoTwoFactorPluginHandler(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager, 
			CrowdService crowdService, BambooPermissionManager bambooPermissionManager,
			MailConfigurationService mailConfigurationService,MoTwoFactorBambooPluginSettings pluginSettings, MoAuditService moAuditService, MoAdminsAuditService moAdminsAuditService) {
		super();
		this.settings = settings;
		this.pluginConfiguration = pluginConfiguration;
		this.userManager = userManager;
		this.crowdService = crowdService;
		this.bambooPermissionManager = bambooPermissionManager;
		this.mailConfigurationService = mailConfigurationService;
		this.pluginSettings = pluginSettings;
		this.moAuditService = moAuditService;
		this.moAdminsAuditService = moAdminsAuditService;
	}
	
	
	//save advanced second factor settings
	public void saveAdvanced2FASettings(Boolean enableBruteForceProtection, String bruteForceNumberOfAttempts, String bruteForceTimeInterval,String bruteForceCustomTimeInterval,String bruteForceCustomTimeDuration,
			String emailTemplateBruteForce, Boolean enableRememberMeDevice, String rememberMeDeviceDuration, String skip2faUrls, Boolean ignore2FAAfterSso, String ssoLoginUrl,
			Boolean crowdSsoEnabled, String keyProvidedByCrowdSso, String crowdSsoCookieName, Boolean enableOneTime2fa, Boolean allowToReconfigureMethod, 
			Boolean enableEnforceCurrentMethod, String primaryMethodForUser, Boolean showAllConfiguredMethodsDirectly, Boolean showRemaining2FAMethodsAfterConfiguration,
			String bypass2FACookieDomain, Map<String,String> groupsWithAdminPagesAccess, Boolean multiLingualSupportToggle, HttpServletRequest request) {
		
		// Each group of options below follows one pattern: compare the incoming value with the
		// stored one, write one admin audit entry describing only the differences, then call the
		// setter. The comparison must run before the setter, or no change would ever be detected.
		// Boolean inputs go through BooleanUtils.toBoolean, so a null checkbox counts as false.
		LOGGER.debug("Saving Advanced Two Factor Settings : , enableRememberMeDevice : "+enableRememberMeDevice+", rememberMeDeviceDuration : "+rememberMeDeviceDuration+
						", enableBruteForceProtection : "+enableBruteForceProtection+", bruteForceNumberOfAttempts : "+bruteForceNumberOfAttempts+
						", bruteForceTimeInterval : "+bruteForceTimeInterval+ ", bruteForceCustomTimeInterval : "+bruteForceCustomTimeInterval + ", bruteForceCustomTimeDuration : "+bruteForceCustomTimeDuration+
						", emailTemplateBruteForce : "+emailTemplateBruteForce+", skip2faUrls : "+skip2faUrls +", ignore2FAAfterSso:"+ignore2FAAfterSso+", ssoLoginUrl:"+ssoLoginUrl+
						", crowdSsoEnabled:"+crowdSsoEnabled+", keyProvidedByCrowdSso:****"+", crowdSsoCookieName:"+crowdSsoCookieName
						+", enableOneTime2fa : "+enableOneTime2fa+", allowToReconfigureMethod : "+allowToReconfigureMethod+", enableEnforceCurrentMethod : "+enableEnforceCurrentMethod+
						", primaryMethodForUser : "+primaryMethodForUser+", showAllConfiguredMethodsDirectly : "+showAllConfiguredMethodsDirectly+
						", showRemaining2FAMethodsAfterConfiguration : "+showRemaining2FAMethodsAfterConfiguration+", bypass2FACookieDomain : "+bypass2FACookieDomain+", groupsWithAdminPagesAccessMapping"+groupsWithAdminPagesAccess
						+", multiLingualSupportToggle"+multiLingualSupportToggle );
		
		//for admins page audit logs
		StringBuilder details1 = new StringBuilder();
		
		// A non-null duration string is parsed here even when the feature is being turned off, so
		// it must be a valid integer; a non-numeric value throws NumberFormatException and nothing
		// after this point is saved. A null duration skips that part of the comparison.
		if (BooleanUtils.toBoolean(enableRememberMeDevice) != settings.getEnableRememberMeDevice() ||
			rememberMeDeviceDuration != null && Integer.parseInt(rememberMeDeviceDuration) != settings.getRememberMeDeviceDuration()) {
			if(BooleanUtils.toBoolean(enableRememberMeDevice) != settings.getEnableRememberMeDevice()) {
			   details1.append("Remember My Device for Users" + ":" + BooleanUtils.toBoolean(enableRememberMeDevice));
			   // Detail items are joined with "////" markers inside the single details string
			   // passed to the admin audit log.
			   details1.append("////");
			}	
			if ( rememberMeDeviceDuration != null && Integer.parseInt(rememberMeDeviceDuration) != settings.getRememberMeDeviceDuration() ) {
				details1.append("Expiry Time (in Days)" + ":" + Integer.parseInt(rememberMeDeviceDuration));
				details1.append("////");
			}
			// The action name follows the new enabled state, so a duration change with the feature
			// on is logged as "Enabled Remember My Device".
			if(BooleanUtils.toBoolean(enableRememberMeDevice) == true) {
				this.storeAdminsAuditLogs("-","Enabled Remember My Device",details1.toString(),request);
			}
			else
			{
				this.storeAdminsAuditLogs("-","Disabled Remember My Device",details1.toString(),request);
			}
			
		}
		
		// The duration is only stored while the feature is on, so turning it off keeps the
		// previous duration for the next time it is enabled.
		settings.setEnableRememberMeDevice(enableRememberMeDevice);
		if (BooleanUtils.toBoolean(enableRememberMeDevice) == true) {
			settings.setRememberMeDeviceDuration(Integer.parseInt(rememberMeDeviceDuration));
		}
		
		details1 = new StringBuilder();
		// Example: stored attempts 3, incoming "5", same interval, checkbox unchanged and on gives
		// one "Number of Attempts:5" detail under an "Enabled Brute Force Protection" entry.
		if (BooleanUtils.toBoolean(enableBruteForceProtection) != settings.getEnableBruteForceProtection() || (bruteForceNumberOfAttempts != null && Integer.parseInt(bruteForceNumberOfAttempts) != settings.getBruteForceNumberOfAttempts())||
				(bruteForceTimeInterval != null && !bruteForceTimeInterval.equals(settings.getBruteForceTimeInterval())) ) {
			if(BooleanUtils.toBoolean(enableBruteForceProtection) != settings.getEnableBruteForceProtection()) {
			   details1.append("Brute Force Protection" + ":" + BooleanUtils.toBoolean(enableBruteForceProtection));
			   details1.append("////");
			}	
			if ( bruteForceNumberOfAttempts != null && Integer.parseInt(bruteForceNumberOfAttempts) != settings.getBruteForceNumberOfAttempts() ) {
				details1.append("Number of Attempts" + ":" + bruteForceNumberOfAttempts);
				details1.append("////");
			}
			if ( bruteForceTimeInterval != null && !bruteForceTimeInterval.equals(settings.getBruteForceTimeInterval()) ) {
				details1.append("User Locked out Period" + ":" + bruteForceTimeInterval);
				details1.append("////");
			}
			
			if(BooleanUtils.toBoolean(enableBruteForceProtection) == true) {
				this.storeAdminsAuditLogs("-","Enabled Brute Force Protection",details1.toString(),request);
			}
			else
			{
				this.storeAdminsAuditLogs("-","Disabled Brute Force Protection",details1.toString(),request);
			}
			
		}
		settings.setEnableBruteForceProtection(enableBruteForceProtection);
		// All five brute-force fields are written only when protection is on; both the attempt
		// count and the custom duration must then parse as integers, even when a preset lock
		// interval is chosen.
		if (BooleanUtils.toBoolean(enableBruteForceProtection) == true) {
			settings.setBruteForceNumberOfAttempts(Integer.parseInt(bruteForceNumberOfAttempts));
			settings.setBruteForceTimeInterval(bruteForceTimeInterval);
			settings.setBruteForceCustomTimeInterval(bruteForceCustomTimeInterval);
			settings.setBruteForceCustomTimeDuration(Integer.parseInt(bruteForceCustomTimeDuration));
			settings.setEmailTemplateBruteForce(emailTemplateBruteForce);
		}
		
		// Skip URLs are only ever added by this call; see modifyAndSaveStringOfSkip2FAUrls.
		modifyAndSaveStringOfSkip2FAUrls( skip2faUrls , request);
		// The cookie domain counts as changed only when the new value is non-blank and differs,
		// but it is stored further down whatever its value.
		if(BooleanUtils.toBoolean(enableOneTime2fa) != settings.getEnableOneTime2fa() || (StringUtils.isNotBlank(bypass2FACookieDomain)  && !StringUtils.equals(bypass2FACookieDomain, settings.getBypass2FACookieDomain()))) {
			if(BooleanUtils.toBoolean(enableOneTime2fa) != settings.getEnableOneTime2fa()) {
			   details1.append("one Time 2FA Validation" + ":" + BooleanUtils.toBoolean(enableOneTime2fa));
			   details1.append("////");
			}
			if (StringUtils.isNotBlank(bypass2FACookieDomain) && !StringUtils.equals(bypass2FACookieDomain, settings.getBypass2FACookieDomain())) {
	           details1.append("Crowd SSO Domain" + ":" + bypass2FACookieDomain);
			   details1.append("////");
			}
			if(BooleanUtils.toBoolean(enableOneTime2fa) == true) {
				this.storeAdminsAuditLogs("-","Enabled one Time 2FA Validation",details1.toString(),request);
			}
			else
			{
				this.storeAdminsAuditLogs("-","Disabled one Time 2FA Validation",details1.toString(),request);
			}
			
		}
		
		settings.setEnableOneTime2fa(enableOneTime2fa);
		
		details1 = new StringBuilder();
		// Changes to the SSO login URL and to the Crowd SSO secret are recorded only as "Updated",
		// without the value, so the secret does not reach the audit log.
		if(BooleanUtils.toBoolean(ignore2FAAfterSso) != settings.getIgnore2FAAfterSso() || (StringUtils.isNotBlank(ssoLoginUrl) &&  !StringUtils.equals(ssoLoginUrl, settings.getSsoLoginUrl())) 
				|| BooleanUtils.toBoolean(crowdSsoEnabled) != settings.getCrowdSsoEnabled() || (StringUtils.isNotBlank(keyProvidedByCrowdSso) && !StringUtils.equals(keyProvidedByCrowdSso, settings.getSecretKeyProvidedByCrowdSso()))
				|| (StringUtils.isNotBlank(crowdSsoCookieName) && !StringUtils.equals(crowdSsoCookieName, settings.getCrowdSsoCookieName()))) {
		   if(BooleanUtils.toBoolean(ignore2FAAfterSso) != settings.getIgnore2FAAfterSso()) 
		   {
			   details1.append("Skip 2FA for Bamboo SSO Users : " +BooleanUtils.toBoolean(ignore2FAAfterSso));
			   details1.append("//// ////");
		   }
		   
		   if(StringUtils.isNotBlank(ssoLoginUrl) &&  !StringUtils.equals(ssoLoginUrl, settings.getSsoLoginUrl()))
		   {
			   details1.append("Bamboo SSO Login URL: Updated");
			   details1.append("//// ////");
		   }
		   
		   if(BooleanUtils.toBoolean(crowdSsoEnabled) != settings.getCrowdSsoEnabled())
			{
			   details1.append("Skip 2FA for Crowd SSO Users : " +BooleanUtils.toBoolean(crowdSsoEnabled));
			   details1.append("//// ////");
			}
		   
		   if(StringUtils.isNotBlank(keyProvidedByCrowdSso) && !StringUtils.equals(keyProvidedByCrowdSso, settings.getSecretKeyProvidedByCrowdSso()))
			{
			   details1.append("Secret Key Provided by Crowd SSO: Updated");
			   details1.append("//// ////");
			}
		   
		   if(StringUtils.isNotBlank(crowdSsoCookieName) && !StringUtils.equals(crowdSsoCookieName, settings.getCrowdSsoCookieName()))
			{
			   details1.append("Crowd SSO Cookie Name : "+ crowdSsoCookieName);
			   details1.append("//// ////");
			}	    
		
		   this.storeAdminsAuditLogs("-","Updated Skip 2FA on SSO",details1.toString(),request);
		}
		// The SSO login URL, the Crowd secret and the cookie name are stored only while their
		// toggle is on; turning a toggle off leaves the old values in place.
		settings.setIgnore2FAAfterSso(ignore2FAAfterSso);
		if (BooleanUtils.toBoolean(ignore2FAAfterSso)) 
		{
			settings.setSsoLoginUrl(ssoLoginUrl);
		}
		
		settings.setCrowdSsoEnabled(crowdSsoEnabled);
		if(BooleanUtils.toBoolean(crowdSsoEnabled)) 
		{
			settings.setSecretKeyProvidedByCrowdSso(keyProvidedByCrowdSso);
			settings.setCrowdSsoCookieName(crowdSsoCookieName);
		}
		
		if(BooleanUtils.toBoolean(allowToReconfigureMethod) != settings.getAllowToReconfigureConfigured2faMethod())
		{
			if (BooleanUtils.toBoolean(allowToReconfigureMethod))
			{
				this.storeAdminsAuditLogs("-","Enabled Allow to Reconfigure 2fa method","-",request);
			}
			else
			{
				this.storeAdminsAuditLogs("-","Disabled Allow to Reconfigure 2fa method","-",request);
			}
		}
		
		settings.setAllowToReconfigureConfigured2faMethod(allowToReconfigureMethod);
		
		
		// An enable or disable entry is written when the toggle flips; the separate check below
		// logs a method change while enforcement stays on.
		if(BooleanUtils.toBoolean(enableEnforceCurrentMethod) != settings.getEnableEnforce2faMethodForUser())
		{
			details1 = new StringBuilder();
			if (BooleanUtils.toBoolean(enableEnforceCurrentMethod))
			{
				details1.append("Enforce 2fa Method: " + enableEnforceCurrentMethod);
				details1.append("//// ////");
				
				details1.append("Method: " + primaryMethodForUser);
				details1.append("//// ////");
				
				this.storeAdminsAuditLogs("-","Enabled Enforce current method",details1.toString(),request);
			}
			else
			{
				details1.append("Enforce 2fa Method: false");
				details1.append("//// ////");
				this.storeAdminsAuditLogs("-","Disabled Enforce current method",details1.toString(),request);
			}
			
		}
		LOGGER.debug("PRIMARY METHOD: " + settings.getPrimary2faMethodForUser());
		// primaryMethodForUser must not be null, since equalsIgnoreCase is called on it even when
		// enforcement is off. The stored method is read before it is overwritten, so enabling
		// enforcement with a new method produces both the Enabled entry above and an "Updated
		// primary 2fa method" entry.
		if(!primaryMethodForUser.equalsIgnoreCase(settings.getPrimary2faMethodForUser()) && BooleanUtils.toBoolean(enableEnforceCurrentMethod))
		{
			details1 = new StringBuilder();
			details1.append("Enforce 2fa Method: " + enableEnforceCurrentMethod);
			details1.append("//// ////");
			
			details1.append("Method: " + primaryMethodForUser);
			details1.append("//// ////");
			this.storeAdminsAuditLogs("-","Updated primary 2fa method",details1.toString(),request);
		}
		
		
		// The enforced method is stored only while enforcement is on; findValidUrlToRedirect
		// switches users to it at their next validation.
		settings.setEnableEnforce2faMethodForUser(enableEnforceCurrentMethod);
		if(BooleanUtils.toBoolean(enableEnforceCurrentMethod))
		{
			settings.setPrimary2faMethodForUser(primaryMethodForUser);
		}
		
		if( BooleanUtils.toBoolean(showAllConfiguredMethodsDirectly) != settings.getShowAllConfiguredMethodToUser())
		{
			if(BooleanUtils.toBoolean(showAllConfiguredMethodsDirectly))
			{
				this.storeAdminsAuditLogs("-","Enabled  Show all configured methods to user","-",request);
			}
			else
			{
				this.storeAdminsAuditLogs("-","Disabled show all configured methods to user","-",request);
			}
			
		}
		settings.setShowAllConfiguredMethodToUser(showAllConfiguredMethodsDirectly);
		
		if(BooleanUtils.toBoolean(showRemaining2FAMethodsAfterConfiguration) != settings.getShowRemaining2FAMethodsAfterInlineRegistration())
		{
			if(BooleanUtils.toBoolean(showRemaining2FAMethodsAfterConfiguration))
			{
				this.storeAdminsAuditLogs("-","Enabled Show Remaining 2fa methods after configuration","-",request);
			}
			else
			{
				this.storeAdminsAuditLogs("-","Disabled Show Remaining 2fa methods after configuration","-",request);
			}
			
		}
		settings.setShowRemaining2FAMethodsAfterInlineRegistration(showRemaining2FAMethodsAfterConfiguration);
		
		settings.setBypass2FACookieDomain(bypass2FACookieDomain);
		
		// The page-access map is replaced as a whole; getPageAccesForCurrentUser and
		// getUserAccessiblePages read its "<page>_read" and "<page>_readwrite" keys.
		settings.setGroupsWithAdminPagesAccess(groupsWithAdminPagesAccess);
		
		if(BooleanUtils.toBoolean(multiLingualSupportToggle) != settings.getMultiLingualSupportToggle())
		{
			if(BooleanUtils.toBoolean(multiLingualSupportToggle))
			{
				this.storeAdminsAuditLogs("-","Enabled Multilingual Support for Users","-",request);
			}
			else
			{
				this.storeAdminsAuditLogs("-","Disabled Multilingual Support for Users","-",request);
			}
			
		}
		settings.setMultiLingualSupportToggle(multiLingualSupportToggle);

	}
	
	//add the given ';' separated urls to the skip 2FA url list
	public void modifyAndSaveStringOfSkip2FAUrls(String skip2FAUrls, HttpServletRequest request) {
					
		// The stored list is extended in place and written back, so existing entries are kept;
		// this method never removes a URL.
		List<String> skip2FAForGivenUrlList = settings.getSkip2FAForGivenUrlList();		
		// skip2FAUrls must not be null. Example: " /rest/a ; ;/rest/a" splits into three pieces
		// that trim to "/rest/a", "" and "/rest/a", so "/rest/a" is added once and the empty piece
		// is ignored.
		String []urls = skip2FAUrls.split(";");
		for(int index=0; index<urls.length; index++) {			
			urls[index] = StringUtils.trim(urls[index]);
			if (!urls[index].isEmpty() && !skip2FAForGivenUrlList.contains(urls[index])) {
				// A null request means no admin context, so the URL is added without an audit
				// entry.
				if(request!=null) {
				this.storeAdminsAuditLogs(urls[index],"Added Skip 2FA for API","-", request);	
				}
				skip2FAForGivenUrlList.add(urls[index]);
			}
			
		}
		settings.setSkip2FAForGivenUrlList(skip2FAForGivenUrlList);
	}
	
	//save templates
	public void save2FATemplateSettings(String welcomeMessageTemplate, String inlineRegistration_2faMethodListTemplate, 
			String validate_2faMethodListTemplate, String inlineRegistration_backupMethodListTemplate,
			String inlineRegistration_remaining2faMethodsListTemplate, String configureGoogleAuthenticatorTemplate,
			String validateGoogleAuthenticatorTemplate, String configureSecurityQuestionTemplate, String validateSecurityQuestionTemplate, 
			String configureOtpOverEmailTemplate,String validateOtpOverEmailTemplate, String configureBackupCodeTemplate, 
			String validateBackupCodeTemplate, String lockedUsersTemplate, String blocklistIpTemplate, String configureHardwareTokenTemplate, String validateHardwareTokenTemplate,
			String configureOtpOverSmsTemplate, String validateOtpOverSmsTemplate, String configureDuoPushNotificationTemplate, String validateDuoPushNotificationTemplate,
			String configureWebAuthenticationTemplate, String validateWebAuthenticationTemplate, List<String> securityQuestionsList, HttpServletRequest request) {
		// Each template is compared with the stored one and replaced only when it differs, adding
		// its label to the audit details; the stored getters must not return null because equals
		// is called on their results.
		LOGGER.debug("Calling save2FATemplateSettings");
		StringBuilder details1 = new StringBuilder();
		details1.append("Updated templates for://// ////");
		
		if(!pluginSettings.getWelcomeMessageTemplate().equals(welcomeMessageTemplate))
		{
			details1.append("Welcome Prompt////");
			pluginSettings.setWelcomeMessageTemplate(welcomeMessageTemplate);
		}
		
		if(!pluginSettings.getInlineRegistration_2faMethodListTemplate().equals(inlineRegistration_2faMethodListTemplate))
		{
			details1.append("Inline Registration 2FA Method List////");
			pluginSettings.setInlineRegistration_2faMethodListTemplate(inlineRegistration_2faMethodListTemplate);
		}
		
		if(!pluginSettings.getValidate_2faMethodListTemplate().equals(validate_2faMethodListTemplate))
		{
			details1.append("Validate 2FA Method List////");
			pluginSettings.setValidate_2faMethodListTemplate(validate_2faMethodListTemplate);
		}
		
		if(!pluginSettings.getInlineRegistration_backupMethodListTemplate().equals(inlineRegistration_backupMethodListTemplate))
		{
			details1.append("Inline Registration Backup Method////");
			pluginSettings.setInlineRegistration_backupMethodListTemplate(inlineRegistration_backupMethodListTemplate);
		}
		
		if(!pluginSettings.getInlineRegistration_remaining2faMethodsListTemplate().equals(inlineRegistration_remaining2faMethodsListTemplate))
		{
			details1.append("Inline Registration Remaining 2FA Method List////");
			pluginSettings.setInlineRegistration_remaining2faMethodsListTemplate(inlineRegistration_remaining2faMethodsListTemplate);
		}
		
		if(!pluginSettings.getConfigureGoogleAuthenticatorTemplate().equals(configureGoogleAuthenticatorTemplate))
		{
			details1.append("Configure Mobile Authenticator ////");
			pluginSettings.setConfigureGoogleAuthenticatorTemplate(configureGoogleAuthenticatorTemplate);
		}
		
		if(!pluginSettings.getValidateGoogleAuthenticatorTemplate().equals(validateGoogleAuthenticatorTemplate))
		{
			details1.append("Validate Mobile Authenticator ////");
			pluginSettings.setValidateGoogleAuthenticatorTemplate(validateGoogleAuthenticatorTemplate);
		}
		
		if(!pluginSettings.getConfigureSecurityQuestionTemplate().equals(configureSecurityQuestionTemplate))
		{
			details1.append("Configure Security Question  ////");
			pluginSettings.setConfigureSecurityQuestionTemplate(configureSecurityQuestionTemplate);
		}
		
		if(!pluginSettings.getValidateSecurityQuestionTemplate().equals(validateSecurityQuestionTemplate))
		{
			details1.append("Validate Security Question  ////");
			pluginSettings.setValidateSecurityQuestionTemplate(validateSecurityQuestionTemplate);
		}
		
		if(!pluginSettings.getConfigureOtpOverEmailTemplate().equals(configureOtpOverEmailTemplate))
		{
			details1.append("Configure OTP Over Email  ////");
			pluginSettings.setConfigureOtpOverEmailTemplate(configureOtpOverEmailTemplate);
		}
		
		if(!pluginSettings.getValidateOtpOverEmailTemplate().equals(validateOtpOverEmailTemplate))
		{
			details1.append("Validate OTP Over Email  ////");
			pluginSettings.setValidateOtpOverEmailTemplate(validateOtpOverEmailTemplate);
		}
		
		if(!pluginSettings.getConfigureBackupCodeTemplate().equals(configureBackupCodeTemplate))
		{
			details1.append("Configure Backup Code  ////");
			pluginSettings.setConfigureBackupCodeTemplate(configureBackupCodeTemplate);
		}
		
		if(!pluginSettings.getValidateBackupCodeTemplate().equals(validateBackupCodeTemplate))
		{
			details1.append("Validate Backup Code  ////");
			pluginSettings.setValidateBackupCodeTemplate(validateBackupCodeTemplate);
		}
		
		if(!pluginSettings.getLockedUserTemplate().equals(lockedUsersTemplate))
		{
			details1.append("Locked Users Template  ////");
			pluginSettings.setLockedUserTemplate(lockedUsersTemplate);
		}
		
		if(!pluginSettings.getBlocklistIpTemplate().equals(blocklistIpTemplate))
		{
			details1.append("Blocklist IP Template  ////");
			pluginSettings.setBlocklistIpTemplate(blocklistIpTemplate);
		}
		
		if(!pluginSettings.getConfigureWebAuthnHardwareTokenTemplate().equals(configureHardwareTokenTemplate))
		{
			details1.append("Configure Yubikey Hardware Token  ////");
			pluginSettings.setConfigureWebAuthnHardwareTokenTemplate(configureHardwareTokenTemplate);
		}
		
		if(!pluginSettings.getValidateWebAuthnHardwareTokenTemplate().equals(validateHardwareTokenTemplate))
		{
			details1.append("Validate Yubikey Hardware Token  ////");
			pluginSettings.setValidateWebAuthnHardwareTokenTemplate(validateHardwareTokenTemplate);
		}
		
		if(!pluginSettings.getConfigureOtpOverSmsTemplate().equals(configureOtpOverSmsTemplate))
		{
			details1.append("Configure OTP over SMS  ////");
			pluginSettings.setConfigureOtpOverSmsTemplate(configureOtpOverSmsTemplate);
		}
		
		if(!pluginSettings.getValidateOtpOverSmsTemplate().equals(validateOtpOverSmsTemplate))
		{
			details1.append("Validate OTP over SMS  ////");
			pluginSettings.setValidateOtpOverSmsTemplate(validateOtpOverSmsTemplate);
		}
		
		if(!pluginSettings.getConfigureWebAuthnAs2faMethodTemplate().equals(configureWebAuthenticationTemplate))
		{
			details1.append("Configure Web Authentication  ////");
			pluginSettings.setConfigureWebAuthnAs2faMethodTemplate(configureWebAuthenticationTemplate);
		}
		
		if(!pluginSettings.getValidateWebAuthnAs2faMethodTemplate().equals(validateWebAuthenticationTemplate))
		{
			details1.append("Validate Web Authentication  ////");
			pluginSettings.setValidateWebAuthnAs2faMethodTemplate(validateWebAuthenticationTemplate);
		}
		
		if(!pluginSettings.getConfigureDuoPushNotificationTemplate().equals(configureDuoPushNotificationTemplate))
		{
			details1.append("Configure Duo Push Notification  ////");
			pluginSettings.setConfigureDuoPushNotificationTemplate(configureDuoPushNotificationTemplate);
		}
		
		if(!pluginSettings.getValidateDuoPushNotificationTemplate().equals(validateDuoPushNotificationTemplate))
		{
			details1.append("Validate Duo Push Notification  ////");
			pluginSettings.setValidateDuoPushNotificationTemplate(validateDuoPushNotificationTemplate);
		}
		
		//if no questions are configured
		if(securityQuestionsList.size() == 0) {
			// An empty list is replaced by the default questions from MoTwoFactorUtility, so this
			// method never stores an empty question list; the argument itself must not be null.
			securityQuestionsList = MoTwoFactorUtility.getQuestionList();
		}
		
		settings.setSecurityQuestionsList(securityQuestionsList);
		
		// The header appended at the start is 31 characters ("Updated templates for:" is 22, "////
		// ////" is 9), so a longer builder means at least one template label was added, and only
		// then is an audit entry written. A security question change on its own produces no entry.
		if(details1.length() > 31)
			this.storeAdminsAuditLogs("-","Updated Look and Feel Tab",details1.toString(),request);
	}
	
	//return a list for defualt user search
	public List<String> getFromList(List<String> userList, String searchKeyword, int maxCount) {
		
		// -1 means no paging: the caller's list is returned as is, with no keyword filter applied.
		if(maxCount == -1) {
			return userList;
		}
		
		List<String> userToReturn = new LinkedList<String>();
		
		// maxCount works as an offset: the first maxCount entries are skipped without being
		// tested, then entries whose username or email contains the keyword are collected until
		// the page holds 20. Example: maxCount 20 with a blank keyword returns entries 20 to 39.
		int currentCount = 0;
		
		for(String username : userList) {
		if(currentCount < maxCount) {
		currentCount++;
			continue;
		} 
		// The profile is fetched for every entry after the offset, even when the username already
		// matches; a null profile or email only means the email test is skipped.
		UserProfile userProfile = pluginConfiguration.getBambooUser(username);
		if(StringUtils.isBlank(searchKeyword) || StringUtils.containsIgnoreCase(username, searchKeyword.trim())) {
		userToReturn.add(username);
			currentCount++;
		} else {
			if(userProfile != null && userProfile.getEmail() != null) {
				if(StringUtils.containsIgnoreCase(userProfile.getEmail(), searchKeyword.trim())) {
					userToReturn.add(username);
					currentCount++;
				}
			}
		}
		
		
		if(userToReturn.size() == 20)
			break;
		}
		
		LOGGER.debug("userToReturn = "+userToReturn);
		
		return userToReturn;
	}
	
	//return total user list size for default search user
	public Integer getSizeOfUserList(List<String> userList, String searchKeyword) {
		
		// searchKeyword must not be null, since it is trimmed before the blank check. Counting
		// uses the same username-or-email rule as getFromList, so the total agrees with the pages
		// that method returns.
		if(StringUtils.isBlank(searchKeyword.trim())) {
			return userList.size();
		}
		
		Integer count = 0;
		for(String username : userList) {
			UserProfile applicationUser = pluginConfiguration.getBambooUser(username);
			if(StringUtils.containsIgnoreCase(username, searchKeyword.trim())) {
				count++;
			} else {
				if(applicationUser !=null && applicationUser.getEmail() != null) {
					if(StringUtils.containsIgnoreCase(applicationUser.getEmail(), searchKeyword.trim())){
						count++;
					}
				}
			}
		}
	      return count;
	}
	
	//return a list for default group search
	public List<String> getFromListFromGroups(List<String> groupList, String searchKeyword, int maxCount) {
		
		LOGGER.debug("Inside getFromListFromGroups");
		
		// Same offset scheme as getFromList, skipping maxCount entries and then collecting up to
		// 20 matches, but only the group name is tested.
		if(maxCount == -1) {
			return groupList;
		}
		
		List<String> groupToReturn = new LinkedList<String>();
		
		int currentCount = 0;
		
		for(String groupName : groupList) {
		if(currentCount < maxCount) {
		currentCount++;
			continue;
		} 
		if(StringUtils.isBlank(searchKeyword) || StringUtils.containsIgnoreCase(groupName, searchKeyword.trim())) {
			groupToReturn.add(groupName);
			currentCount++;
		} 		
		
		if(groupToReturn.size() == 20)
			break;
		}
		
		LOGGER.debug("groupToReturn = "+groupToReturn);
		
		return groupToReturn;
	}
	
	//return a total group size for default search group
	public Integer getSizeOfGroupsList(List<String> groupList, String searchKeyword) {
		
		LOGGER.debug("Inside getFromListForGroups");
		
		List<String> groupToReturn = new LinkedList<String>();
		
		// Matching names are gathered only to take the list's size, so the result is the number of
		// group names containing the keyword, ignoring case; a blank keyword returns the full
		// size.
		if(StringUtils.isBlank(searchKeyword.trim())) {
			return groupList.size();
		}		
		
		int currentCount = 0;
		
		for(String groupName : groupList) {

		if(StringUtils.isBlank(searchKeyword) || StringUtils.containsIgnoreCase(groupName, searchKeyword.trim())) {
			groupToReturn.add(groupName);
		} 
		
	}
	     
	    LOGGER.debug("groupToReturn = "+groupToReturn);
		
		return groupToReturn.size();
	}
	
	// return count of users from bamboo matching the search query
	public Integer getTotalUserCount(String searchQuery) {
		LOGGER.debug("Fetching users with searchQuery for total users count="+searchQuery);
		
		 // Counts users whose username, first name, display name, last name or email contains the
		 // query; starting at 0 with Integer.MAX_VALUE as the limit asks for every match.
		 EntityQuery<User> query = QueryBuilder
          .queryFor(User.class, EntityDescriptor.user())
          .with(Combine.anyOf(
                  Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                  Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
                  Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
                  Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
                  Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)
          ))
          .startingAt(0).returningAtMost(Integer.MAX_VALUE); 
		  
		 try {
		Iterable<User> users = crowdService.search(query);
		// The Iterable is cast to Collection to read its size; any exception here, including a
		// failed cast or a search error, is logged at debug level and reported as 0.
		return ((Collection<?>) users).size();
		 } catch(Exception e) {
			 LOGGER.debug("An error occurred while fetching the users");
			 return 0;
		 }
   	                  
	}

    // return users according to searchkeyword for default search users
	public List<String> getUserFromBambooUsingUsername(String usernameSearchKeyword, int userCount) {

			EntityQuery<User> query;
			List<String> availableUser = new ArrayList<String>();

			// userCount is the offset into the result. -1 fetches all users; otherwise one page of
			// at most 20 starts at userCount, filtered on username or email when a keyword is
			// given. Example: userCount 40 with keyword "an" returns matches 41 to 60.
			if (userCount == -1) {
				query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(-1);
			} else{
				// Null, empty and whitespace-only keywords all take the unfiltered page.
				if (StringUtils.isBlank(usernameSearchKeyword) || StringUtils.isEmpty(usernameSearchKeyword)) {
					query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).startingAt(userCount)
							.returningAtMost(20);

				} else {
					
					query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
					          .with(Combine.anyOf(
					                  Restriction.on(UserTermKeys.USERNAME).containing(usernameSearchKeyword.trim()),
					                  Restriction.on(UserTermKeys.EMAIL).containing(usernameSearchKeyword.trim())
					          ))
					          .startingAt(userCount).returningAtMost(20);
					
				}
			}
			LOGGER.debug("Query for User : " + query);
			Iterable<User> usersFromSystem = crowdService.search(query);

			// Duplicate names are dropped while keeping first-seen order.
			for (User user : usersFromSystem) {
				if (!availableUser.contains(user.getName()))
					availableUser.add(user.getName());
			}

			LOGGER.debug("availableUser = " + availableUser);

			return availableUser;
		}
	
	//return count of groups from bamboo matching the group name
	public Integer getTotalGroupsSize(String groupnameSearchKeyword)
	{
	    EntityQuery<Group> query;
		
		// The name filter applies only to a non-blank keyword; both branches ask for the full
		// result with returningAtMost(-1) so that its size is the total.
		if (StringUtils.isNotBlank(groupnameSearchKeyword) && StringUtils.isNotEmpty(groupnameSearchKeyword)) {
		query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
				.with(Restriction.on(GroupTermKeys.NAME).containing(groupnameSearchKeyword)).returningAtMost(-1);
		
		} else {
		query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(-1);
		}
		
		 try {
			 Iterable<Group> groups = crowdService.search(query);
			// As in getTotalUserCount, any failure, including the Collection cast, yields 0.
			return ((Collection<?>) groups).size();
	   } catch(Exception e) {
			 LOGGER.debug("An error occurred while fetching the users");
			 return 0;
		 }	
	}
	
	
	// return groups according to groupname for default search groups
	public List<String> getGroupsFromBambooUsingGroupname(String groupnameSearchKeyword, int groupCount) {

		EntityQuery<Group> query;
		List<String> availableGroups = new ArrayList<String>();

		// groupCount is the offset, -1 for all groups, and pages hold at most 20 groups. Unlike
		// the user search, the keyword is not trimmed, and search errors are not caught here.
		if (groupCount == -1) {
			query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(-1);
		} else {
			if (StringUtils.isBlank(groupnameSearchKeyword) || StringUtils.isEmpty(groupnameSearchKeyword)) {
				query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).startingAt(groupCount)
						.returningAtMost(20);

			} else {
				query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
						.with(Restriction.on(GroupTermKeys.NAME).containing(groupnameSearchKeyword))
						.startingAt(groupCount).returningAtMost(20);
				
			}
		}
		LOGGER.debug("Query for Group : " + query);
		Iterable<Group> groupsFromSystem = crowdService.search(query);

		for (Group group : groupsFromSystem) {
			if (!availableGroups.contains(group.getName()))
				availableGroups.add(group.getName());
		}

		return availableGroups;
	}
	
	//return the users of the given list that have configured 2FA
	public List<String> getListOf2FAConfiguredUsersUsingUsername(List<String> usernameList){

		// Keeps the input order and, unlike the enabled and disabled variants below, also keeps
		// duplicates present in usernameList.
		List<String> twoFactorConfiguredUsers = settings.getListOf2FAConfiguredUsers();
		List<String> selectedUsers = new ArrayList<>();

			for (String username : usernameList) {

				if (twoFactorConfiguredUsers.contains(username)) {
					selectedUsers.add(username);
				}
			}

		return selectedUsers;
		
	}
	
	//return list with total enabled users, in which list of users selected is enabled
	public List<String> getListOf2FAEnabledUsersUsingUsername(List<String> usernameList){

		// Intersection of usernameList with the stored enabled-users list, in input order and
		// without duplicates.
		List<String> twoFactorEnable2FAForUsers = settings.getEnable2FAForUsersList();
		List<String> selectedUsers = new ArrayList<>();

			for (String username : usernameList) {

				if (twoFactorEnable2FAForUsers.contains(username) && !selectedUsers.contains(username)) {
					selectedUsers.add(username);
				}
			}

		return selectedUsers;
		
	}
	
	
	//return list with total disabled users, in which list of users selected is disabled
	public List<String> getListOf2FADisabledUsersUsingUsername(List<String> usernameList){

		// Same intersection against the disabled-users list.
		List<String> twoFactorDisable2FAForUsers = settings.getDisable2FAForUsersList();
		List<String> selectedUsers = new ArrayList<>();

			for (String username : usernameList) {

				if (twoFactorDisable2FAForUsers.contains(username) && !selectedUsers.contains(username)) {
					selectedUsers.add(username);
				}
			}

		return selectedUsers;
		
	}
	
	//return list with total enabled groups, list of groups selected is in that enabled list
	public List<String> getListOf2FAEnabledGroupsUsingGroupname(List<String> groupnameList){

		// Same intersection for group names against the enabled-groups list.
		List<String> twoFactorEnable2FAForGroups = settings.getEnable2FAForGroupsList();
		List<String> selectedGroups = new ArrayList<>();

			for (String groupName : groupnameList) {

			if (twoFactorEnable2FAForGroups.contains(groupName) && !selectedGroups.contains(groupName)) {
					selectedGroups.add(groupName);
				}
			}

		return selectedGroups;
		
	}
	
	//user audit logs types
	public void storeAuditLogs(
			String username, 
			String ip, 
			String action, 
			String loginMethod
			) {
		// A user event is stored only when recording is switched on and the action is contained in
		// the configured filter, so action names passed by callers, such as "Skipped 2FA
		// (Whitelisted IP)", must match the filter's entries.
		Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();
        Date newdate = new Date(timeMilliSecs);
        if(settings.getRecordAuditLogsToggleButton() && settings.getRecordAuditLogFilter().contains(action)){
        moAuditService.add(username, ip, newdate, action, loginMethod);
        }
	}
	
	//admin audit logs types
	public void storeAdminsAuditLogs(
			String performedOn, 
			String action, 
			String details,
			HttpServletRequest request
			) {
		// The whole body sits in a try block, so a failure to write the entry is only logged and
		// does not propagate into the settings change that triggered it.
		try {
			String ip ="";
			Calendar calendar = Calendar.getInstance();
	        long timeMilliSecs = calendar.getTimeInMillis();
	        Date newdate = new Date(timeMilliSecs);
	        String user = pluginConfiguration.getCurrentLoggedInUser();
	        LOGGER.debug("performedOn : " + performedOn);
	        LOGGER.debug("action: " + action);
	        LOGGER.debug("details: " + details);
	        // Without a request the IP stays empty, and the entry is then attributed to "System"
	        // instead of "user(ip)", as it also is when no user is logged in.
	        if(request != null) {
			    ip = MoTwoFactorUtility.getCurrentIpAddress(request, settings);
	        }		    
	        if(StringUtils.isBlank(details) || details.length() == 0) {
	        	details = "-";
	        }	       
	        // performedOn must not be null; method keys containing GoogleAuthenticator are
	        // recorded under the label "Mobile Authenticator".
	        if(performedOn.contains("GoogleAuthenticator")) {
	        	performedOn = "Mobile Authenticator";
	        }
		    if(user != null && !StringUtils.isEmpty(ip))
		    	moAdminsAuditService.add(performedOn, user+"("+ip+")", newdate, action, details);
		    else
		    	moAdminsAuditService.add(performedOn, "System", newdate, action, details);
		    
		}catch (Exception e) {
			LOGGER.error("Error while storing Admins Audit logs", e);
		}
	}
	
	//old logs for user
	public List<String> getOldLogs(
			List<String> auditLogsList,
			String username,
			String ip,
			String action,
			String period
			) throws ParseException {
		// Each entry is a JSON string deserialised with Gson for filtering; the original strings,
		// not re-serialised objects, are returned, so the stored formatting is kept.
		List<String> filteredAuditLogsList = new  ArrayList<>();
		List<MoTwoFactorCommonAuditLogDetails> listOfAuditLogsObjects = new ArrayList<>();
		
		Gson gson = new Gson();
		
		for(int counter=0;counter<auditLogsList.size();counter++) {
			
			MoTwoFactorCommonAuditLogDetails backToObject = gson.fromJson(auditLogsList.get(counter), MoTwoFactorCommonAuditLogDetails.class);
			listOfAuditLogsObjects.add(backToObject);
			
		}
		Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();        
		
		for(int counter=0;counter<listOfAuditLogsObjects.size();counter++) {
			// The username matches as a case-insensitive substring, the IP must be equal, and the
			// action must be equal unless "All Actions" is chosen; a blank username or IP disables
			// that filter.
			if((StringUtils.isBlank(username) || StringUtils.containsIgnoreCase(listOfAuditLogsObjects.get(counter).getUsername(), username)) &&
				(StringUtils.isBlank(ip) || StringUtils.equals(listOfAuditLogsObjects.get(counter).getIpAddress(), ip)) && 
				(StringUtils.equals("All Actions", action)|| StringUtils.equals(listOfAuditLogsObjects.get(counter).getAction(), action))) {
				// period is either "All Days" or a whole number of days. Example: "7" gives 7 ×
				// 86,400,000 = 604,800,000 ms, so entries stamped at or after exactly seven days
				// before now are kept.
				if(StringUtils.equals("All Days", period)) {
					filteredAuditLogsList.add(auditLogsList.get(counter));
				}
				else {
					long intervalSelected = NumberUtils.createInteger(String.valueOf(period)).intValue();
					long intervalSelectedInMilliSecs = intervalSelected * 86400000;				
					long timeInPast = timeMilliSecs - intervalSelectedInMilliSecs;					
					Date dateBeforeInterval = new Date(timeInPast);  	        	      
			  	    SimpleDateFormat formatter123 = new SimpleDateFormat(" dd MMM yyyy HH:mm:ss z");
			  	    // Stored timestamps must follow "dd MMM yyyy HH:mm:ss z" in the default
			  	    // locale; one that fails to parse throws ParseException out of the method.
			  	    Date StringToDateForDatabaseEntry = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(listOfAuditLogsObjects.get(counter).getLoginDateWithTime());
			  	    int isLoginAfterInterval = StringToDateForDatabaseEntry.compareTo(dateBeforeInterval);	
			  	    if(isLoginAfterInterval >= 0) {
			  	    	filteredAuditLogsList.add(auditLogsList.get(counter));
			  	    }
				}
			}
		}
		return filteredAuditLogsList;
	}
	
	//autodelete logs
	public List<String> autoDeleteAuditLogs(List<String> auditLogsList, Integer daysForAutoDeleteLogs) throws ParseException{
		// Keeps entries no older than daysForAutoDeleteLogs days and drops the rest; unlike
		// getOldLogs, the survivors are re-serialised with Gson, so their field order follows the
		// DTO.
		List<MoTwoFactorCommonAuditLogDetails> listOfAuditLogsObjects = new ArrayList<>();
		List<String> UpdatedListAfterRemoval = new  ArrayList<>();
		Gson gson = new Gson();
		
		for(int counter=0;counter<auditLogsList.size();counter++) {
			
		MoTwoFactorCommonAuditLogDetails backToObject = gson.fromJson(auditLogsList.get(counter), MoTwoFactorCommonAuditLogDetails.class);
		listOfAuditLogsObjects.add(backToObject);			
			
		}
		
		Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis(); 
		
        for(int counter=0;counter<listOfAuditLogsObjects.size();counter++) {
        	// The day count is widened to long before multiplying by 86,400,000, so large values
        	// do not overflow int; every entry is compared with a cutoff taken from the same start
        	// time. Example: 30 days is 2,592,000,000 ms before now. daysForAutoDeleteLogs must
        	// not be null.
        	long daysForAutoDeleteLogsInLong = NumberUtils.createInteger(daysForAutoDeleteLogs.toString()).intValue();
        	long givenDaysInMilliSecs = daysForAutoDeleteLogsInLong * 86400000;				
        	long timeInPast = timeMilliSecs - givenDaysInMilliSecs;					
			Date dateBeforeInterval = new Date(timeInPast);  	        	      
	  	    SimpleDateFormat formatter123 = new SimpleDateFormat(" dd MMM yyyy HH:mm:ss z");
	  	    Date StringToDateForDatabaseEntry = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(listOfAuditLogsObjects.get(counter).getLoginDateWithTime());
	  	    int isLoginAfterInterval = StringToDateForDatabaseEntry.compareTo(dateBeforeInterval);	
	  	    if(isLoginAfterInterval >= 0) {
	  	    	UpdatedListAfterRemoval.add(gson.toJson(listOfAuditLogsObjects.get(counter)));
	  	    }				
			
		}
		return UpdatedListAfterRemoval;
	}
	
	//pagination for audit logs user
	public List<String> getSelectedDetailsForPagination(List<String> detailsList, Integer startIndex, Integer endIndex) {

		List<String> selectedDetailsPagination = new ArrayList<>();

		// Bounds are inclusive and clipped to the list size: start 0 and end 9 on a 7-item list
		// return items 0 to 6. The slice is taken before sorting, so only the returned page is in
		// natural string order.
		for (int i = startIndex; i <= endIndex && i < detailsList.size(); i++) {
			selectedDetailsPagination.add(detailsList.get(i));
		}

		Collections.sort(selectedDetailsPagination);

		LOGGER.debug("Selected Details : " + selectedDetailsPagination);

		return selectedDetailsPagination;
	}
	
	/**
	 * Returns exactly two maps, email first and full name second, each keyed by username in
	 * TreeMap order; users without a profile map to empty strings, so both maps hold the same
	 * keys.
	 */
	public List<Map<String,String>> getUserData(List<String> usernameList) {
		
		List<Map<String,String>> userData= new ArrayList<>();
		 
		Map<String,String> usernameEmailMap = new TreeMap<String,String>();
		Map<String,String> usernameFullNameMap = new TreeMap<String,String>();
		
		for(String username: usernameList) {
			
			UserProfile userProfile = userManager.getUserProfile(username);			
			if(userProfile == null) {
				usernameEmailMap.put(username, "");
				usernameFullNameMap.put(username, "");
				continue;
			}			
			usernameEmailMap.put(username, userProfile.getEmail());
			usernameFullNameMap.put(username, userProfile.getFullName());					
		}
		
		userData.add(usernameEmailMap);
		userData.add(usernameFullNameMap);
		return userData;
	}
	
	
/**
 * Sends a user back where they were heading after 2FA, trying the session Referer, then the
 * BAMBOO_RETURNTOCOOKIE cookie, then the base URL; with no logged-in user it goes straight to the
 * base URL.
 */
public void redirectToValidUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
	
	LOGGER.debug("Calling redirectToValidUrl for User");
	
	String currentLoggedInUser = pluginConfiguration.getCurrentLoggedInUser();
	
	if(StringUtils.isEmpty(currentLoggedInUser) || StringUtils.isBlank(currentLoggedInUser)) {
		LOGGER.debug("User is not Logged in");
		response.sendRedirect(pluginConfiguration.getBaseUrl());
	}
	else {
		
		LOGGER.debug("User is Logged in : "+currentLoggedInUser);
		
		HttpSession session = request.getSession();		
		String referer = (String)session.getAttribute("Referer");
		
		// The referer is sanitised before any checks, so the tests and the redirect both use the
		// cleaned value.
		referer = MoTwoFactorUtility.sanitizeText(referer);

		LOGGER.debug("Current Referer : "+referer);
		
		// Referers to inline-registration or validation servlets are passed over so the user is
		// not sent back into a 2FA page, and only same-origin targets are followed. The return-to
		// cookie is cleared when the referer wins, so a later request cannot reuse it.
		if(StringUtils.isNotBlank(referer) && !StringUtils.containsIgnoreCase(referer, "/plugins/servlet/twofactor/inlineregistration_")
				 && !StringUtils.containsIgnoreCase(referer, "/plugins/servlet/twofactor/validate_")
				 && isSameOriginRedirectTarget(referer)) {
			// First priority to redirect to URI mentioned in referer
			
			MoTwoFactorUtility.clearCookie(request, response, "BAMBOO_RETURNTOCOOKIE");
			response.sendRedirect(referer);
		}
		else if(MoTwoFactorUtility.getCookie("BAMBOO_RETURNTOCOOKIE", request) != null
				&& isSameOriginRedirectTarget(MoTwoFactorUtility.getCookie("BAMBOO_RETURNTOCOOKIE", request).getValue())) {
			// Second Priority to redirect to URI mentioned in return to cookie
			String value = MoTwoFactorUtility.getCookie("BAMBOO_RETURNTOCOOKIE", request).getValue();
			LOGGER.debug("Redirect To : "+value);
			MoTwoFactorUtility.clearCookie(request, response, "BAMBOO_RETURNTOCOOKIE");
			response.sendRedirect(value);
		}else {
			// Third Priority to redirect to Base URL
			LOGGER.debug("Redirecting to Base URL");
			response.sendRedirect(pluginConfiguration.getBaseUrl());
		}
		
	}
	
}

//check that the redirect target is a relative path or points to the Bamboo base URL host
private boolean isSameOriginRedirectTarget(String target) {
	// A leading "//" is a scheme-relative URL that names a host, so it is refused before parsing.
	if(StringUtils.isBlank(target) || target.startsWith("//")) {
		return false;
	}
	try {
		URI uri = new URI(target);
		// A relative path with no authority, such as /browse/PROJ, stays on the current host and
		// is accepted without consulting the base URL.
		if(!uri.isAbsolute() && uri.getRawAuthority() == null) {
			return true;
		}
		URI base = new URI(pluginConfiguration.getBaseUrl().trim());
		// Absolute targets must match the base URL on scheme and host, both ignoring case, and on
		// effective port. Example: an https target with no port counts as 443 and matches a base
		// URL that names :443 explicitly; an http target on 8085 does not match a base URL with no
		// port, which counts as 80.
		return StringUtils.equalsIgnoreCase(uri.getScheme(), base.getScheme())
				&& StringUtils.equalsIgnoreCase(uri.getHost(), base.getHost())
				&& effectivePort(uri) == effectivePort(base);
	} catch (URISyntaxException e) {
		// Targets that cannot be parsed as a URI are refused.
		LOGGER.debug("Invalid redirect target : "+target);
		return false;
	}
}

private int effectivePort(URI uri) {
	// URI reports -1 when no port is written; that case falls back to 443 for https and 80 for
	// every other scheme.
	if(uri.getPort() != -1) {
		return uri.getPort();
	}
	return StringUtils.equalsIgnoreCase(uri.getScheme(), "https") ? 443 : 80;
}

//this method check that to perform two factor authentication or not
public Boolean shouldConsiderMo2FA(String username, HttpServletRequest request, HttpServletResponse response) {
	
	// Returns true only when the user must still pass 2FA in this request; each skip path returns
	// false. Checks run in order: licence, logged-in user, remember-me cookies, session flag,
	// enablement for the user, 2FA pages, remembered device, whitelisted IP. The licence check
	// returns false when no licence is defined or when it is flagged as evaluation or
	// subscription.
	if(BooleanUtils.toBoolean(settings.isLicenseDefined()) == false || BooleanUtils.toBoolean(settings.isEvaluationOrSubscriptionLicense()) == true) {
		LOGGER.debug("Is License Defined : "+settings.isLicenseDefined());
		LOGGER.debug("Is License Valid : "+settings.isLicenseValid());
		LOGGER.debug("Is Evaluation or Subscription license: "+settings.isEvaluationOrSubscriptionLicense());
		LOGGER.debug("Invalid License found");
		return false;
	}
	
	// if user not logged in
	if(StringUtils.isBlank(username) || StringUtils.isEmpty(username)) {
		LOGGER.debug("User is not logged in");
		return false;
	}
	
	// Both cookies must be present before the remember-me cookie is even decrypted; validateCookie
	// is what adds the session-verified cookie.
	Cookie Bamboo_rememberMyLogin = MoTwoFactorUtility.getCookie("Bamboo_rememberMyLogin", request);
	Cookie Bamboo_sessionVerified = MoTwoFactorUtility.getCookie("Bamboo_2FASessionVerified", request);
	
	//if both cookie present
	if(Bamboo_rememberMyLogin != null && Bamboo_sessionVerified != null) {
		LOGGER.debug("Bamboo_rememberMyLogin cookie & Bamboo_2FASessionVerified cookie are present");
		// The remember-me value is decrypted with the plugin secret key, and 2FA is skipped only
		// if the plain text contains both the current user's name and the request's User-Agent
		// with ';' turned into ':' and spaces removed. This path needs a User-Agent header.
		String value = MoTwoFactorUtility.getCookie("Bamboo_rememberMyLogin", request).getValue();
		value = MoTwoFactorUtility.decryptString(value, pluginConfiguration.lanviRioSecretKey);
		String user = pluginConfiguration.getCurrentLoggedInUser();
		String userAgent = request.getHeader("User-Agent");
		userAgent = userAgent.replaceAll(";", ":");
		userAgent = userAgent.replaceAll(" ", "");
		if(StringUtils.isNotBlank(value) && StringUtils.contains(value, user) && StringUtils.contains(value, userAgent)) {
			LOGGER.debug("Don't consider for 2FA.");
			return false;
		}
	}
	
	//if session already verified
	Boolean twoFactorVerified = MoTwoFactorUtility.isTwoFactorVerified(request);
	if(BooleanUtils.toBoolean(twoFactorVerified)) {
		LOGGER.debug("2FA already performed");
		return false;
	}
	
	// user is logged in and valid license found
	LOGGER.debug("User is logged in & valid license found.");
	
	// User settings are loaded once here and passed to both the enablement check and the device
	// check.
	MoTwoFactorCommonUserSettings twoFactorUserSettings = this.settings.getUserSettings(username);
	// check is two factor enabled for user or not
	if(check2FAIsEnabledForUser(username, twoFactorUserSettings, request)) {
		LOGGER.debug("Two Factor is enabled");
		// check if current url is a two factor url
		if(checkIsTwofactorUrl(request)) {
			LOGGER.debug("Is twofactor URL");
			return false;
		}
		//check if user perform two factor auth and 2FA is enabled
		 twoFactorVerified = MoTwoFactorUtility.isTwoFactorVerified(request);
		 LOGGER.debug("Is Session for Verified "+twoFactorVerified);
			if(BooleanUtils.toBoolean(twoFactorVerified) == false) {
				LOGGER.debug("Is Remember me enabled : "+BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice()));
				
				//remember me device code
				if(checkAndEvaluateDeviceDetails(username, request, twoFactorUserSettings) 
						&& BooleanUtils.toBoolean(this.settings.getEnableRememberMeDevice())) {

					LOGGER.debug("Current Device is in Remember My device List");
					this.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),"Skipped 2FA (Remembered Device)","-");
					//set two factor verification true in session
					HttpSession session = request.getSession();				
					// Marks the session as verified so that later requests take the early session
					// test instead of repeating these checks.
					session.setAttribute("2fa_verification", true);
					return false;
				}
				
				//ip address whitelisting code
				String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(request, settings);
				// The whitelist is matched against the same client IP used for audit logging; see
				// isInStoredIpAddress for the matching rules.
				Map<String, String> whitelistIpAddressWithMessages = this.settings.getWhitelistIpAddressWithMessages();
				if(BooleanUtils.toBoolean(isInStoredIpAddress(currentIpAddress, whitelistIpAddressWithMessages))) {
					LOGGER.debug("Current IP Address is in Whitelist IP Address");
					this.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),"Skipped 2FA (Whitelisted IP)","-");
					//set two factor verification true in session
					HttpSession session = request.getSession();				
					session.setAttribute("2fa_verification", true);
					return false;	
				}
				
				LOGGER.debug("2FA not performed");
				// No skip rule applied, so the caller must run 2FA.
				return true;
			}
			else {
				LOGGER.debug("2FA performed");
				return false;
			}
	}else {
		LOGGER.debug("Two Factor is not enabled");
		return false;
	}	
}

//check and return if current url is 2FA url
private boolean checkIsTwofactorUrl(HttpServletRequest request) {
	
	String url = request.getRequestURI();
	String contextPath = request.getContextPath();
	
	LOGGER.debug("URL : "+ url);
	LOGGER.debug("Context Path : "+ contextPath);
	
	// Matching is exact against the context path plus the servlet path; getRequestURI excludes the
	// query string, but a trailing slash or extra segment will not match. A new 2FA or WebAuthn
	// servlet must be listed here, or shouldConsiderMo2FA will report that 2FA is still required
	// on its requests.
	if(url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_2faenabledinfo")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_googleauthenticator")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_securityquestion")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_backupcode")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_otpoveremail")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_otpoversms")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_u2fhardwaretoken")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_2famethodlist")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_backupmethodlist")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_duopushnotification")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod") 
		
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_securityquestion")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_backupcode")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_otp")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_2famethodlist")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_otpoveremail")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_webauthnas2famethod") 
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_otpoversms")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_u2fhardwaretoken")
		|| url.equals(contextPath+"/plugins/servlet/twofactor/validate_duopushnotification")
		
		|| url.equals(contextPath+"/plugins/servlet/webAuthn/MoSecureUtil")
		|| url.equals(contextPath+"/plugins/servlet/webAuthn/MoSaveCredentials")
		|| url.equals(contextPath+"/plugins/servlet/webAuthn/DataStore")
		|| url.equals(contextPath+"/plugins/servlet/webAuthn/FinishAssertion")){
		
		LOGGER.debug("Is Two factor URL");
		return true;
		}
	LOGGER.debug("Is not 2FA URL");
	return false;
}

//verify device details and return if the current device details stored or not
private Boolean checkAndEvaluateDeviceDetails(String username, HttpServletRequest request, MoTwoFactorCommonUserSettings twoFactorUserSettings) {
	
	// Stored entries have the form "details=====expiryMillis"; the text after the marker is parsed
	// as the expiry time.
	Boolean shouldIgnore2FA = false;
	
	if(twoFactorUserSettings.getRememberMeDeviceDetails().size() > 0) {
		String currentDeviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
		currentDeviceDetails = currentDeviceDetails.replaceAll(" ", "");
		LOGGER.debug("Current Device Details : "+currentDeviceDetails);
		
		// check if user agent is changed or not
		String userAgent = request.getHeader("User-Agent");
		userAgent = userAgent.replaceAll(";", ":");
		userAgent = userAgent.replaceAll(" ", "");
		
		// If the current device details no longer contain the request's User-Agent, normalised the
		// same way, the details are blanked so no stored entry can match, while expired entries
		// are still pruned below.
		if(StringUtils.isNotBlank(currentDeviceDetails) && !StringUtils.containsIgnoreCase(currentDeviceDetails, userAgent)) {
			LOGGER.debug("Invalid Agent Found. "+userAgent);
			currentDeviceDetails = "";
		}
		
		List<String> rememberMeDeviceDetails = twoFactorUserSettings.getRememberMeDeviceDetails();
		LOGGER.debug("Stored Device Details : "+rememberMeDeviceDetails);
			
		// Walking backwards lets remove(i) drop expired entries without shifting indexes that have
		// not been visited yet.
		for(int i=rememberMeDeviceDetails.size()-1; i>=0; i--) {
			String storedDeviceDetails = rememberMeDeviceDetails.get(i);
			storedDeviceDetails = storedDeviceDetails.replaceAll(" ", "");
			long currentTimeInMili = System.currentTimeMillis();
			long storeTimeInMili = Long.parseLong(storedDeviceDetails.split("=====")[1]);
				if(currentTimeInMili > storeTimeInMili) {
				rememberMeDeviceDetails.remove(i);
			}else {
				// A live entry matches when it contains the current details ignoring case and
				// spaces; several matches just keep the flag true.
				if(StringUtils.isNotBlank(currentDeviceDetails) && (StringUtils.containsIgnoreCase(storedDeviceDetails, currentDeviceDetails) || 
								StringUtils.startsWithIgnoreCase(storedDeviceDetails, currentDeviceDetails))) {
						shouldIgnore2FA = true;
				}
			}
				
		}
			
		// The pruned list is saved on every call that had stored devices, even when nothing was
		// removed.
		twoFactorUserSettings.setRememberMeDeviceDetails(rememberMeDeviceDetails);
		LOGGER.debug("Stored Device Details After change : "+rememberMeDeviceDetails);
		this.pluginConfiguration.setUserSettings(username, twoFactorUserSettings);
	}
	
	LOGGER.debug("Is Current Device store : "+shouldIgnore2FA);
	return shouldIgnore2FA;
}

//return valid url on which user can be directed
public String findValidUrlToRedirect(String username, HttpServletRequest request) {
	
	// Chooses the next 2FA page. Users not yet on the configured list go through inline
	// registration; configured users get a validation page for a usable method or the method list;
	// if no URL can be resolved, the user's 2FA state is reset. Side effects include a new salt,
	// the enforced primary method and removals from the configured list.
	LOGGER.debug("Calling findValidUrlToRedirect");
	
	List<String> twoFactorConfiguredUser = this.settings.getListOf2FAConfiguredUsers();
	Boolean is2FAConfigured = twoFactorConfiguredUser.contains(username);
	String url = "";
	MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);
	
	List<String> enabled2faMethods = this.settings.get2FAMethodForUserList();
	List<String> enabledBackupMethods = this.settings.getBackupMethodForUserList();
	
	List<String> configured2FAMethodsByUser = twoFactorUserClass.getConfigured2FAMethodsByUser();
	
	LOGGER.debug("All enabled (as primary) 2FA methods = "+enabled2faMethods);
	LOGGER.debug("All enabled backup 2FA methods = "+enabledBackupMethods);
	LOGGER.debug("All configured 2FA methods = "+configured2FAMethodsByUser);
	
	
	if(!BooleanUtils.toBoolean(is2FAConfigured)) {
		// A 10-character salt is created once per user, the first time an unconfigured user
		// reaches this method.
		if(StringUtils.isBlank(twoFactorUserClass.getUserSalt())) {			
			String userSpecific_salt_key = MoTwoFactorUtility.generateRandomString(10);
			twoFactorUserClass.setUserSalt(userSpecific_salt_key);
			this.pluginConfiguration.setUserSettings(username, twoFactorUserClass);
		}
			
		// No methods configured yet, so registration starts with the 2FA-enabled info page.
		if(configured2FAMethodsByUser.size() == 0) {
			LOGGER.debug("2FA is Not configured. Redirecting for inline registration :- Showing 2FA enabled message");
			url = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_2faenabledinfo");
		}else if(enabledBackupMethods.size() <= 1) {
			
			// Methods exist but the user is not yet on the configured list, so only the backup
			// step remains. With at most one enabled backup method, the first registration URL
			// whose key is an enabled backup method is used, in the map's iteration order.
			Map<String, String> inlineRegistrationUrls = this.settings.getInlineRegistrationUrls();
			
			Boolean isBackupMethodNotEnabled = true;
			for(String methodName: inlineRegistrationUrls.keySet()) {
				if(enabledBackupMethods.contains(methodName)) {
					LOGGER.debug("2FA is Not configured. Redirecting for inline registration :-"+ methodName);
					url = this.pluginConfiguration.getBaseUrl().concat(inlineRegistrationUrls.get(methodName));
					isBackupMethodNotEnabled = false;
					break;
				}				
			}
			// With no enabled backup method, the user is added to the configured list and sent to
			// the base URL, which ends registration.
			if(isBackupMethodNotEnabled) {
				LOGGER.debug("Backup Method is disabled after configuring primary 2FA.");
				this.pluginConfiguration.addTo2FAConfiguredUsersList(username);
				url = this.pluginConfiguration.getBaseUrl();
			}
		}else {
			// Two or more enabled backup methods: the user picks from the list page.
			LOGGER.debug("2FA is Not configured. Showing Backup method list");
			url = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_backupmethodlist");
		}
	}else {
		
		LOGGER.debug("2FA is Configured.");
		
		LOGGER.debug("Enable force 2fa method for user : "+this.settings.getEnableEnforce2faMethodForUser());
		
		// When the admin enforces a primary method, the user's current method is switched to it
		// only if the user has configured it; otherwise the current method stays.
		if(BooleanUtils.toBoolean(this.settings.getEnableEnforce2faMethodForUser()))
		{
			String primaryMethodForUser = this.settings.getPrimary2faMethodForUser();
			LOGGER.debug("Primary method for User : "+primaryMethodForUser);
			LOGGER.debug("Current primary User method : "+twoFactorUserClass.getCurrent2FAMethod());
			
			if(!StringUtils.equalsIgnoreCase(primaryMethodForUser, twoFactorUserClass.getCurrent2FAMethod()))
			{
				LOGGER.debug("Configured 2fa method : "+configured2FAMethodsByUser);
				if(configured2FAMethodsByUser.contains(primaryMethodForUser))
				{
					twoFactorUserClass.setCurrent2FAMethod(primaryMethodForUser);
					this.pluginConfiguration.setUserSettings(username, twoFactorUserClass);
					LOGGER.debug("Updated the primary method as enforced by the admin");
				}
				else
				{
					LOGGER.debug("Enforced primary method not updated as it is not configured");
				}
			}
		}
		
		// Counts configured methods still enabled as primary or backup. Example: configured
		// [GoogleAuthenticator, SecurityQuestion, OtpOverSms] with OtpOverSms missing from both
		// enabled lists gives 2.
		int totalEnabledAndConfiguredMethods = 0;
		for(int counter=0;counter<configured2FAMethodsByUser.size();counter++) {
			if(enabled2faMethods.contains(configured2FAMethodsByUser.get(counter)) || enabledBackupMethods.contains(configured2FAMethodsByUser.get(counter))) {
				totalEnabledAndConfiguredMethods++;
			}
		}
		
		LOGGER.debug("totalEnabledAndConfiguredMethods = "+totalEnabledAndConfiguredMethods);
		
		Map<String, String> validateUrls = this.settings.getValidationUrls();
		
		LOGGER.debug("Should show All Configured Method TO User : "+this.settings.getShowAllConfiguredMethodToUser());
	
		// With show-all switched on and two or more usable methods, the method list page is shown
		// instead of a single method.
		if(BooleanUtils.toBoolean(this.settings.getShowAllConfiguredMethodToUser()) && totalEnabledAndConfiguredMethods >1)
		{
			LOGGER.debug("Showing the list of configured 2FA methods");
			url = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist");
		}
		else
		{
			// If none of the configured methods is enabled any more, the user is dropped from the
			// configured list and restarts inline registration; this returns at once and skips the
			// reset steps below.
			if(totalEnabledAndConfiguredMethods == 0) 
			{
			
			//remove user from configured list
			LOGGER.debug("Configuring another enabled method");
			twoFactorConfiguredUser.remove(username);
			this.pluginConfiguration.setListOf2FAConfiguredUsers(twoFactorConfiguredUser);
			
			LOGGER.debug("2FA is not configured as per enabled methods. Redirecting for inline registration :- Showing 2FA enabled message");
			url = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_2faenabledinfo");
			return url;
		    
			}
			
			// The current method is used when it is enabled as a primary method, and its URL is
			// found in the validation-URL map by a case-insensitive key match.
			if(enabled2faMethods.contains(twoFactorUserClass.getCurrent2FAMethod())) {
				
				LOGGER.debug("Validating using the primary method or the current method");			
				LOGGER.debug("Current 2FA method : "+twoFactorUserClass.getCurrent2FAMethod());		
				for (String methodName : validateUrls.keySet()) {
				
					if (StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(),methodName)) {
						url = this.pluginConfiguration.getBaseUrl().concat(validateUrls.get(methodName));
						break;
					}
				}
			}
			else {
				// Otherwise each configured method that is enabled as primary or backup is tried
				// in configured order; the break exits only the key loop, so the outer loop
				// continues and the URL of the last usable configured method is kept.
				for(String method: configured2FAMethodsByUser) {
				if(enabled2faMethods.contains(method) || enabledBackupMethods.contains(method)) {
					LOGGER.debug("Validating using an enabled and configured 2FA method other than the primary/current method");
					for (String methodName : validateUrls.keySet()) {
		
						if (StringUtils.equalsIgnoreCase(method, methodName)) {
							url = this.pluginConfiguration.getBaseUrl().concat(validateUrls.get(methodName));
							break;
						}
					}
					}
				}
			}
		}
	
	// Still no URL: with at most one configured method, that method's validation URL is used, and
	// with more, the method list page.
	if(StringUtils.isBlank(url)) {
		// if method is disable, redirect to validation 2FA method list url
		if(configured2FAMethodsByUser.size() <= 1) {
			LOGGER.debug("Single 2FA method is configured.");
			for(String methodName:validateUrls.keySet()) {
				if(configured2FAMethodsByUser.contains(methodName)) {
					LOGGER.debug("Validating : "+ methodName);
					url = this.pluginConfiguration.getBaseUrl().concat(validateUrls.get(methodName));
					break;
				}
			}
		}
		else {
			LOGGER.debug("Showing the list of configured 2FA methods");
			url = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_2famethodlist");
		}
	}
	
	// Nothing resolved: every occurrence of the user is removed from the configured list and their
	// settings are replaced with a fresh object, so the next login starts registration from
	// scratch.
	if(StringUtils.isBlank(url)) {
		LOGGER.debug("Removing user from configured 2FA list.");
		List<String> configuredUser = this.settings.getListOf2FAConfiguredUsers();		
		configuredUser.removeAll(Collections.singleton(username));
		this.pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
		twoFactorUserClass = new MoTwoFactorCommonUserSettings();
		this.pluginConfiguration.setUserSettings(username, twoFactorUserClass);
	}
	}
	
	// Final fallback for every path that left the URL blank.
	if(StringUtils.isBlank(url)) {
		url = this.pluginConfiguration.getBaseUrl();
	}
	
	return url;
	
}

//generate backup code : return list of backup codes
public List<String> generateBackupCode(){
	
	List<String> backupCode = new ArrayList<>();
	// Fifteen codes of 15 characters each, drawn from a 36-symbol alphabet of uppercase letters
	// and digits; the codes are returned in plain text, and encodeBackupCode is the step that
	// encrypts them.
	for(int i=0; i<15; i++){
		backupCode.add(randomAlphaNumeric(15));
	}
	return backupCode;
}

//encode backup codes
public List<String> encodeBackupCode(List<String> backupCodes){
	
	List<String> encryptedBackupCode = new ArrayList<>();
	for(String backupCode: backupCodes){
		// Each code is encrypted with the plugin secret key, keeping the list order.
		backupCode = MoTwoFactorUtility.encryptString(backupCode, pluginConfiguration.lanviRioSecretKey);
		encryptedBackupCode.add(backupCode);
	}
	return encryptedBackupCode;
}

//return random string
private String randomAlphaNumeric(int count) {
    final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    StringBuilder builder = new StringBuilder();
    // The post-decrement runs the loop exactly count times, and a count of 0 gives an empty
    // string.
    while (count-- != 0) {
        int character = SECURE_RANDOM.nextInt(ALPHA_NUMERIC_STRING.length());
        builder.append(ALPHA_NUMERIC_STRING.charAt(character));
    }
    return builder.toString();
}

//get primary configured 2fa method

public String getPrimaryConfigured2faMethod(List<String> configured2FAByUserList){
	
	// Priority follows the order of these checks, not the list order: [SecurityQuestion,
	// OtpOverSms] yields OtpOverSms. An empty string means none of the listed method keys is
	// present.
	if(configured2FAByUserList.contains("GoogleAuthenticator")){
		return "GoogleAuthenticator";
	}
	else if(configured2FAByUserList.contains("OtpOverEmail"))
	{
		return "OtpOverEmail";
	}
	else if(configured2FAByUserList.contains("OtpOverSms"))
	{
		return "OtpOverSms";
	}
	else if(configured2FAByUserList.contains("WebAuthn"))
	{
		return "WebAuthn";
	}
	else if(configured2FAByUserList.contains("SecurityQuestion"))
	{
		return "SecurityQuestion";
	}
	else if(configured2FAByUserList.contains("YubikeyHardwareTokenAsU2F"))
	{
		return "YubikeyHardwareTokenAsU2F";
	}
	else if(configured2FAByUserList.contains("DuoPushNotification"))
	{
		return "DuoPushNotification";
	}
	else 
	{
		return "";
	}
}

//if 2fa is enabled for user
private Boolean check2FAIsEnabledForUser(String username, MoTwoFactorCommonUserSettings twoFactorUserSettings, HttpServletRequest request) {
	
	// The global switch comes first; when it is off, nobody needs 2FA.
	if(BooleanUtils.toBoolean(this.settings.getEnableTwoFactor())) {
		List<String> excludeGroups = this.settings.getExclude2faForGroupList();
		List<String> enable2FAForUsersList = this.settings.getEnable2FAForUsersList();
		// Membership in any excluded group wins over per-user enablement and returns false. If the
		// user is also on the enabled list, the skip is audited and the session is marked
		// verified; otherwise it returns without either.
		if(excludeGroups.size() > 0) {
			LOGGER.debug("Exclude Groups : "+excludeGroups);
			List<String> userGroups = this.pluginConfiguration.getUsersGroup(username);
			LOGGER.debug("User Groups : "+userGroups);
			
			for(String group: excludeGroups) {
				if(userGroups.contains(group)) {
					if(enable2FAForUsersList.contains(username)) {
						LOGGER.debug("Group is present in Exclude Groups.");
						this.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings),"Skipped 2FA (Based on group)","-");
						//set two factor verification true in session
						HttpSession session = request.getSession();				
						session.setAttribute("2fa_verification", true);
						return false;
					}
					return false;
				}
			}
			
		}
		// Outside the excluded groups, only users on the enabled list need 2FA.
		if(enable2FAForUsersList.contains(username)) {
			return true;
		}
	}
	return false;
}

public MoAuditService getMoAuditService() {
	return moAuditService;
}

public void setMoAuditService(MoAuditService moAuditService) {
	this.moAuditService = moAuditService;
}

public MoAdminsAuditService getMoAdminsAuditService() {
	return moAdminsAuditService;
}

public void setMoAdminsAuditService(MoAdminsAuditService moAdminsAuditService) {
	this.moAdminsAuditService = moAdminsAuditService;
}

public MoTwoFactorCommonPluginSettings getSettings() {
	return settings;
}

public void setSettings(MoTwoFactorCommonPluginSettings settings) {
	this.settings = settings;
}

public MoTwoFactorPluginConfiguration getPluginConfiguration() {
	return pluginConfiguration;
}

public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
	this.pluginConfiguration = pluginConfiguration;
}

public UserManager getUserManager() {
	return userManager;
}

public void setUserManager(UserManager userManager) {
	this.userManager = userManager;
}

public CrowdService getCrowdService() {
	return crowdService;
}

public void setCrowdService(CrowdService crowdService) {
	this.crowdService = crowdService;
}

public BambooPermissionManager getBambooPermissionManager() {
	return bambooPermissionManager;
}

public void setBambooPermissionManager(BambooPermissionManager bambooPermissionManager) {
	this.bambooPermissionManager = bambooPermissionManager;
}

public MailConfigurationService getMailConfigurationService() {
	return mailConfigurationService;
}

public void setMailConfigurationService(MailConfigurationService mailConfigurationService) {
	this.mailConfigurationService = mailConfigurationService;
}

public MoTwoFactorBambooPluginSettings getPluginSettings() {
	return pluginSettings;
}

public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
	this.pluginSettings = pluginSettings;
}

//get Stored IP Address With Message
public Map<String, String> getStoredIpAddressWithMessage(Map<String, String> StoredIpAddressWithMessage, String ipSearchKeyword, int limit) {
	
	Map<String, String> searchedAddressWithMessage = new HashMap<String, String>();
	
	// -1 returns the caller's map object itself, not a filtered copy.
	if(limit == -1) {
		searchedAddressWithMessage = StoredIpAddressWithMessage;
		return searchedAddressWithMessage;
	}
	// Entries whose IP starts with the keyword, ignoring case, are copied; an empty keyword
	// matches every entry and a null keyword matches none.
	for(Map.Entry<String, String> entry: StoredIpAddressWithMessage.entrySet()) {		
		if(StringUtils.startsWithIgnoreCase(entry.getKey(), ipSearchKeyword))
			searchedAddressWithMessage.put(entry.getKey(), entry.getValue());		
	}
	
	// to get validated ipaddress with message
	if(searchedAddressWithMessage.size() > limit) {
		LinkedHashMap<String, String>  selectedIpAddressWithMessage = new LinkedHashMap<>();
		
		for(Map.Entry<String, String> entry: searchedAddressWithMessage.entrySet()) {
			selectedIpAddressWithMessage.put(entry.getKey(), entry.getValue());
		}
		return selectedIpAddressWithMessage;
	}
	return searchedAddressWithMessage;
}

// method to save the whitelist IP address and their messages in a map
public void saveWhitelistIpAddressAndMessagesInMap(String ipAddress, String ipAddressMessage) {
	Map<String, String> whitelistIpAddressAndMessagesInMap = this.settings.getWhitelistIpAddressWithMessages();
	// Adding an IP that is already stored replaces its message; the map is then passed back
	// through the settings setter.
	whitelistIpAddressAndMessagesInMap.put(ipAddress, ipAddressMessage);
	
	this.settings.setWhitelistIpAddressWithMessages(whitelistIpAddressAndMessagesInMap);
}

// method to save the blacklist IP address and their messages
public void saveBlacklistIpAddressAndMessagesInMap(String ipAddress, String ipAddressMessage) {
	// Same behaviour as the whitelist save, applied to the blacklist map.
	Map<String, String> blacklistIpAddressAndMessagesInMap = this.settings.getBlacklistIpAddressWithMessages();
	blacklistIpAddressAndMessagesInMap.put(ipAddress, ipAddressMessage);
	
	this.settings.setBlacklistIpAddressWithMessages(blacklistIpAddressAndMessagesInMap);
}

// method to format the ip address correctly
public String getValidIpAddress(String ipAddress) {
	// Pads a partial IPv4 address with wildcard octets by counting dot-separated parts: "10" gives
	// "10.*.*.*", "10.1" gives "10.1.*.*" and "10.1.2" gives "10.1.2.*". Four or more parts come
	// back unchanged; only the padded forms are trimmed.
	int count = ipAddress.split("\\.").length;
	String correctIpAddress = null;
	if( count == 1 ) {
		correctIpAddress = ipAddress.trim() + ".*.*.*";
	}
	else if (count == 2) {
		correctIpAddress = ipAddress.trim() + ".*.*";
	}
	else if (count == 3) {
		correctIpAddress = ipAddress.trim() + ".*";
	}
	else {
		correctIpAddress = ipAddress;
	}
	return correctIpAddress;
}

// pagination for IP address details
public Map<String, String> getSelectedDetailsForPaginationForIpAddress(Map<String, String> detailsList, Integer startIndex, Integer endIndex) 
{
	Map<String, String> selectedDetailsPagination = new TreeMap<String, String>();

	// Indexing starts at 0 here because the counter begins at -1, with inclusive bounds: start 0
	// and end 9 select the first ten keys in the input map's iteration order, which the TreeMap
	// then re-sorts by IP text.
	int count = -1;
	for(String entry: detailsList.keySet()) {
		count++;
		if(count >= startIndex && count <= endIndex) {
			selectedDetailsPagination.put(entry,detailsList.get(entry));
		}
	}
	LOGGER.debug("Selected Details for IP Address: " + selectedDetailsPagination);

	return selectedDetailsPagination;
}

// check if the ip address matches any stored ip address, ip prefix or CIDR range
public Boolean isInStoredIpAddress(String ipAddress, Map<String,String> storedIpAddresses){
	
	Boolean isPresent = false;
	
	LOGGER.debug("Current IP Address : "+ipAddress);
	LOGGER.debug("Stored IP Addresses : "+storedIpAddresses);
	
	try {
		// IPv6 clients never match and return false early. If getByName cannot resolve the value,
		// the address is still compared with the stored entries below.
		InetAddress address = InetAddress.getByName(ipAddress);
		if(address instanceof Inet6Address) {
		LOGGER.debug("IP Address Received is IPv6");
		return isPresent;
		}
    } catch (UnknownHostException e) {
    	LOGGER.debug("Address was a machine name, and couldn't be found");
    }
	
	int ipSize = 0;
	int ipLength = 0;
	for(String storedIpAddress: storedIpAddresses.keySet()){
		
		String[] segment = storedIpAddress.split("/");

		if(segment.length == 2) {
			SubnetUtils subnetUtils = new SubnetUtils(storedIpAddress);
			if(subnetUtils.getInfo().isInRange(ipAddress) || StringUtils.equalsIgnoreCase(ipAddress, subnetUtils.getInfo().getBroadcastAddress())
					|| StringUtils.equalsIgnoreCase(ipAddress, subnetUtils.getInfo().getNetworkAddress())) {
				LOGGER.debug("IP is matched with stored CIDR IP Range: "+storedIpAddress);
				isPresent = true;
				break;
			} else {
				continue;
			}
		}else {
			// Every ".*" is stripped before comparison, so "192.168.*.*" becomes "192.168"; the
			// split length is at least 1 for any non-empty entry, so plain addresses pass through
			// the replace too, unchanged.
			ipLength = storedIpAddress.split("\\*").length;
				if(ipLength >0) { // strip the wildcard parts
					storedIpAddress = storedIpAddress.replace(".*", "");
					LOGGER.debug("ipAddress to compare with = "+storedIpAddress);
				}
			ipSize = storedIpAddress.split("\\.").length;
			
			if(ipSize == 4) {
				if(!StringUtils.equalsIgnoreCase(ipAddress, storedIpAddress))
					continue;
				LOGGER.debug("IP is matched with stored IP : "+storedIpAddress);
				isPresent = true;
				break;
			}else {
				if(!StringUtils.startsWithIgnoreCase(ipAddress, storedIpAddress+"."))
					continue;
				LOGGER.debug("IP is matched with stored IP : "+storedIpAddress);
				isPresent = true;
				break;
			}
		}
	}
	return isPresent;
}

// check brute force action and send email to user for more than provided attempts
public Boolean checkBruteForceInvalidAttemptAction(HttpServletRequest request) {
	
	// Called after a failed validation; returns true while the user may keep trying and false once
	// the limit is reached. The counter lives in the session under
	// 2fa_invalid_validation_attempt_count, so a new session starts again at zero. With protection
	// off it always returns true.
	if(BooleanUtils.toBoolean(this.settings.getEnableBruteForceProtection())) {
		
		HttpSession session = request.getSession();
		
		int count = 0;
		if(session.getAttribute("2fa_invalid_validation_attempt_count") != null) {
			count = (int)session.getAttribute("2fa_invalid_validation_attempt_count");
		}
		
		count++;
	
		LOGGER.debug("Count : "+count);
		LOGGER.debug("Count : "+this.settings.getBruteForceNumberOfAttempts());
		
		// Example with 3 attempts allowed: the first and second failures store 1 and 2; the third
		// reaches 3, returns false and does not store the count.
		if(count >= this.settings.getBruteForceNumberOfAttempts()) {
			try {
				String username = this.pluginConfiguration.getCurrentLoggedInUser();
				UserProfile bambooUser = this.userManager.getUserProfile(username);

				// shouldLockedOutUser is false only for an admin with no other unlocked admin;
				// that user gets the alert mail and everyone else the lock notice. Mail failures
				// are logged and do not change the return value.
				Boolean isAdmin = shouldLockedOutUser(username);

				//sendEmailBruteForce 
				if(isAdmin == true){	
					sendEmailBruteForce(request, bambooUser);
				}
				else{	
					sendAlertEmailToSoloAdmin(request, bambooUser);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error("Failed to send email : "+e);
			}
			return false;
		}else {
			session.setAttribute("2fa_invalid_validation_attempt_count", count);
		}
	}
	
	return true;
}

public void performBruteForceUserLockAction(String username, HttpServletRequest request, HttpServletResponse response) {
	
	// Stores "expiryMillis=====ip" for the user, where the expiry is now plus the configured lock
	// period; isUserLocked, the cleanup and the locked-user paging all split on the same "====="
	// marker. Example: a "30 minutes" interval locks until now + 1,800,000 ms.
	long currentTimeInMili = System.currentTimeMillis();
	
	LOGGER.debug("currentTimeInMili : "+currentTimeInMili);
	
	long newTimeInMili = this.getBruteForceLockingTimeInMili() + currentTimeInMili;	
	LOGGER.debug("newTimeInMili : "+newTimeInMili);
	String currentIp = MoTwoFactorUtility.getCurrentIpAddress(request, settings);
	LOGGER.debug("Current IP : "+currentIp);
	String fieldValue = Long.toString(newTimeInMili) + "=====" + currentIp;
	
	Map<String, String> lockedUserDetails = this.settings.getLockedUserDetails();
	lockedUserDetails.put(username, fieldValue);
	
// Use a cookie
	Cookie cookie = MoTwoFactorUtility.createCookie(request.getRequestURL().toString(), "ISUSERLOCKEDOUT", "ShowLockedOutTemplate", false);
	// Two cookies, a lock flag and the username, are added to the response; the lock itself is
	// persisted only by the final setLockedUserDetails call.
	response.addCookie(cookie);

	Cookie usernameCookie = MoTwoFactorUtility.createCookie(request.getRequestURL().toString(), "BAMBOO_USERNAME", username, false);
	response.addCookie(usernameCookie);
	this.pluginConfiguration.setLockedUserDetails(lockedUserDetails);
}

// get locking time in milliseconds
private long getBruteForceLockingTimeInMili() {
	
	// Converts the lock period setting to milliseconds. A "custom" interval multiplies the custom
	// duration by its unit, e.g. 10 "hours" gives 36,000,000 ms; preset labels map to fixed values
	// such as "5 hours" giving 18,000,000. An unrecognised label or unit leaves 0, so the stored
	// expiry is the current time and the lock is already over at the next check.
	long newTimeInMili = 0;
	long minutesMilis = 60000;
	long hoursMilis = 3600000;
	long daysMilis = 86400000;
	
	String bruteForceTimeInterval = settings.getBruteForceTimeInterval();
	String bruteForceCustomTimeInterval = settings.getBruteForceCustomTimeInterval();
	Integer bruteForceCustomTimeDuration = settings.getBruteForceCustomTimeDuration();
	
	if(StringUtils.equalsIgnoreCase(bruteForceTimeInterval, "custom")) {
		switch(bruteForceCustomTimeInterval) {
		case "minutes":
			newTimeInMili = bruteForceCustomTimeDuration * minutesMilis;
			break;	
		case "hours":
			newTimeInMili = bruteForceCustomTimeDuration * hoursMilis;
			break;	
		case "days":
			newTimeInMili = bruteForceCustomTimeDuration * daysMilis;
			break;	
		}
	}
	else {
		switch(bruteForceTimeInterval) {
		case "15 minutes":
			newTimeInMili = (15 * minutesMilis);
			break;	
		case "30 minutes":
			newTimeInMili = 30 * minutesMilis;
			break;
		case "1 hour":
			newTimeInMili = hoursMilis;
			break;		
		case "5 hours":
			newTimeInMili = 5 * hoursMilis;
			break;	
		case "1 day":
			newTimeInMili = daysMilis;
			break;	
		case "7 days":
			newTimeInMili = 7 * daysMilis;
			break;	
		}
	}
	return newTimeInMili;
}

//check if current user locked out
public Boolean isUserLocked(String username) {
	
	// Expects username to be present in the locked map; the first part of the stored value is the
	// expiry in milliseconds.
	Map<String, String> lockedUserDetails = this.settings.getLockedUserDetails();
	String fieldValue = lockedUserDetails.get(username);
	
	long storedTime = Long.parseLong(fieldValue.split("=====")[0]);
	
	long currentTimeInMili = System.currentTimeMillis();
	
	// An expired entry is removed and saved as a side effect, so this check also clears old locks.
	if(storedTime > currentTimeInMili) {
	   return true;
	}else {
		lockedUserDetails.remove(username);
		this.pluginConfiguration.setLockedUserDetails(lockedUserDetails);
		return false;
	}
}

//logout user
public void performUserLogout(String username, HttpServletResponse response) throws IOException {
	// Ends the session through Bamboo's logout action; the username is only logged.
	LOGGER.debug("Performing Logout for :" + username);
	response.sendRedirect(this.pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
}

// get locked user details for provided username
public Map<String,String> getLockedUserDetailsUsingUsername(String usernameSearchKeyword, int userCount){
	
	Map<String, String> lockedUserDetails = this.settings.getLockedUserDetails();
	
	// -1 returns the stored map itself. Otherwise userCount is a cap: matching entries go into a
	// sorted TreeMap, taken in the stored map's iteration order, and it is returned as soon as it
	// holds userCount entries.
	if(userCount == -1) {
		return lockedUserDetails;
	}
	
	Map<String, String> tempLockedUserDetails = new TreeMap<String, String>();
	
	for(String username: lockedUserDetails.keySet()) {
		if(StringUtils.containsIgnoreCase(username, usernameSearchKeyword)) {
			tempLockedUserDetails.put(username, lockedUserDetails.get(username));
		}
		if(tempLockedUserDetails.size() >= userCount) {
			return tempLockedUserDetails;
		}
	}
	return tempLockedUserDetails;
}

// pagination in locked user details
public Map<String, String> getSelectedDetailsForPagination(Map<String, String> detailsList, Integer startIndex, Integer endIndex) 
{
	Map<String, String> selectedDetailsPagination = new TreeMap<String, String>();

	// Unlike the IP variant, counting starts at 1 here, so start 1 and end 10 return the first ten
	// users. Each "expiryMillis=====ip" value becomes Date.toString() of the expiry followed by
	// "=====" and the IP, so callers still split on the same marker.
	int count = 0;
	for(String username: detailsList.keySet()){
		count++;
		if(count >= startIndex && count <= endIndex) {
			String fieldValue = detailsList.get(username);
			String storedDate = new Date(Long.parseLong(fieldValue.split("=====")[0])).toString();
			
			storedDate = storedDate + "=====" + fieldValue.split("=====")[1];
			selectedDetailsPagination.put(username,storedDate);
		}
	}
	LOGGER.debug("Selected Details : " + selectedDetailsPagination);

	return selectedDetailsPagination;
}

// perform cleanup for expired locked user details
public void performLockedUserDetailsCleanUp() {
	
	LOGGER.debug("Performing Locked User Details Cleanup");
	
	Map<String, String> lockedUserDetails = this.settings.getLockedUserDetails();
	long currentTime = System.currentTimeMillis();
	List<String> detailsNeedsToBeRemoved = new ArrayList<>();
	
	// Expired usernames are collected first and removed afterwards, because removing from a map
	// while iterating its keySet can throw ConcurrentModificationException.
	for(String username: lockedUserDetails.keySet()) {
		String fieldValue = lockedUserDetails.get(username);
		long storedValue = Long.parseLong(fieldValue.split("=====")[0]);
		if(currentTime > storedValue) {
			detailsNeedsToBeRemoved.add(username);
		}
	}
	LOGGER.debug("Locked User Details before remove : "+ lockedUserDetails);	
	for(String username: detailsNeedsToBeRemoved) {
		lockedUserDetails.remove(username);
	}
	
	LOGGER.debug("Locked User Details after remove : "+ lockedUserDetails);
	
	this.pluginConfiguration.setLockedUserDetails(lockedUserDetails);
}

public Boolean shouldLockedOutUser(String username) {
	//validate username should not be solo admin	
	UserProfile user = this.userManager.getUserProfile(username);

	// Admin means system admin or admin according to the SAL UserManager, and an unknown user
	// counts as non-admin. Returns false only for an admin who is the last unlocked admin, true
	// otherwise.
	Boolean isAdmin = (user != null) && (userManager.isSystemAdmin(user.getUserKey()) || userManager.isAdmin(user.getUserKey()));

	if (BooleanUtils.toBoolean(isAdmin)) {
		if(isOnlyUnlockedAdminUser(username)) {
			LOGGER.debug("Single Unlock Admin. Unable to unlock the user : "+username);
			return false;	
		}
		else{
			LOGGER.debug("Not a single Admin Locked user: "+username);
			return true;
		}
	}
	return true;
}

private Boolean isOnlyUnlockedAdminUser(String username) {
	
	// Looks for any other admin without an entry in the locked-user map and returns false as soon
	// as one is found. Entries count as locked until they are removed, even after their time has
	// passed, so a stale lock can make a user look like the only unlocked admin; an admin list
	// holding only this user also returns true.
	Map<String, String> lockedUserDetails = this.settings.getLockedUserDetails();
	int numberOfUnlockedAdminUsers = 0;
	
	Collection<String> administratorUsers = bambooPermissionManager.getAdminUsers();
	for( String adminUsername : administratorUsers) {
		
		if(numberOfUnlockedAdminUsers > 0)
			return false;
		
		if(!StringUtils.equalsIgnoreCase(adminUsername, username) && (lockedUserDetails.get(adminUsername) == null)) {
			numberOfUnlockedAdminUsers++;
		}
	}
	
	if(numberOfUnlockedAdminUsers == 0)
		return true;
	else {
		return false;
	}
}

private String randomNumericString(int count) {
    // Decimal digits only; leading zeros are kept because the result is a string, so a 6-digit
    // code can be 004193.
    final String ALPHA_NUMERIC_STRING = "0123456789";
    StringBuilder builder = new StringBuilder();
    while (count-- != 0) {
        int character = SECURE_RANDOM.nextInt(ALPHA_NUMERIC_STRING.length());
        builder.append(ALPHA_NUMERIC_STRING.charAt(character));
    }
    return builder.toString();
}
	
	// method to check if SMTP is configured or not
	public Boolean isSmtpConfigured() {
		
		// True when Bamboo's mail server manager has a default SMTP server; a custom mail server
		// from the plugin settings is checked separately by callers.
		MailServerManager mailServerManager = MailFactory.getServerManager();
		
		return mailServerManager.getDefaultSMTPMailServer() != null;
	}	
	
	public Boolean isDuoPushNotificationSettingsConfigured() {
	
		// All three Duo values must be non-blank.
		return (StringUtils.isNotBlank(this.settings.getDuoPushNotificationIntegrationKey()) && StringUtils.isNotBlank(this.settings.getDuoPushNotificationSecretKey())
							&& StringUtils.isNotBlank(this.settings.getDuoPushNotificationHostName()));
	}
	
	public JsonObject sendDuoPushNotificationPreauth(String username, HttpServletRequest request) {
		
		// Calls Duo's /auth/v2/preauth with the username and client IP, signing it with the
		// integration and secret keys. Only result and enroll_portal_url are copied from the
		// reply, and either may be absent. Any failure, including a missing response field,
		// returns null, so callers must check for null.
		try {
			LOGGER.debug("Calling sendDuoPushNotificationPreauth");
		
			String integrationKey = this.settings.getDuoPushNotificationIntegrationKey();
			String secretKey = this.settings.getDuoPushNotificationSecretKey();
			String hostName = this.settings.getDuoPushNotificationHostName();
			LOGGER.debug("integrationKey::"+integrationKey );
			LOGGER.debug("hostName::"+hostName );
			
			
			//create http req for /auth/v2/preauth api
			Http duoHttp = new Http("POST", hostName, "/auth/v2/preauth");
			
			// add parameters to preauth
			duoHttp.addParam("username", username);
			duoHttp.addParam("ipaddr", MoTwoFactorUtility.getCurrentIpAddress(request, settings));
			LOGGER.debug("inside try");
			
			//sign preauth request
			duoHttp.signRequest(integrationKey, secretKey);

			String httpResponse = duoHttp.executeRequestRaw();			

			LOGGER.debug("httpResponse inside Push Preauth: "+httpResponse);


			// Duo wraps its payload in a "response" object, which is read here.
			JsonObject jsonObject = new JsonParser().parse(httpResponse).getAsJsonObject();
			JsonObject responseJsonObject =  (jsonObject.get("response")).getAsJsonObject() ;
			JsonObject result = new JsonObject();
			
			if(responseJsonObject.has("result")) {
				LOGGER.debug("Json Object Response - result" );
				result.addProperty("result",responseJsonObject.get("result").getAsString());
				LOGGER.debug("inside push preauth result :" + responseJsonObject.get("result").getAsString());
			}
				

			if(responseJsonObject.has("enroll_portal_url")) {
				LOGGER.debug("Json Object Response - enroll_portal_url" );
				result.addProperty("enroll_portal_url",responseJsonObject.get("enroll_portal_url").getAsString());
				LOGGER.debug("inside push preauth enroll_portal_url :" + responseJsonObject.get("enroll_portal_url").getAsString());
			}
			
			
			return result;
		}
		catch (Exception e) {
			LOGGER.error(""+e);
			return null;
		}
			

	}
	
	
	public Boolean sendDuoPushNotificationAuth(String username, HttpServletRequest request) {

		// Sends a push to the user's automatically chosen device. Returns true only when the
		// reply's result equals "allow" ignoring case; a missing result, another value or an
		// exception during signing or sending gives false.
		LOGGER.debug("Calling sendDuoPushNotificationAuth");
		
		String integrationKey = this.settings.getDuoPushNotificationIntegrationKey();
		String secretKey = this.settings.getDuoPushNotificationSecretKey();
		String hostName = this.settings.getDuoPushNotificationHostName();

		//create http req for /auth/v2/auth api
		Http duoHttp = new Http("POST", hostName, "/auth/v2/auth");
		duoHttp.addParam("username", username);
		duoHttp.addParam("factor", "push");
		duoHttp.addParam("hostname", "Bamboo Server");
		duoHttp.addParam("device", "auto");
		duoHttp.addParam("ipaddr", MoTwoFactorUtility.getCurrentIpAddress(request, settings));

		try {
			LOGGER.debug("inside sendDuoPushNotificationAuth try");
			duoHttp.signRequest(integrationKey, secretKey);
			
			String httpResponse = duoHttp.executeRequestRaw();

			LOGGER.debug("httpResponse inside Push Auth: "+httpResponse);

			JsonObject jsonObject = new JsonParser().parse(httpResponse).getAsJsonObject();
			JsonObject responseJsonObject =  (jsonObject.get("response")).getAsJsonObject() ;
			
			if(responseJsonObject.has("result")) {
				LOGGER.debug("return::"+StringUtils.equalsIgnoreCase("allow", responseJsonObject.get("result").getAsString() ));
				return StringUtils.equalsIgnoreCase("allow", responseJsonObject.get("result").getAsString() );
			}
		}
		catch (Exception e) {
			LOGGER.error(""+e);
		}
		LOGGER.debug("return value::False");
		return Boolean.FALSE;
			
	}
	
	public Boolean sendDuoPhoneCallAuth(String username, HttpServletRequest request) {

		// Same request and result handling as the push call, but with the factor mobile_otp.
		LOGGER.debug("Calling sendDuoPhoneCallAuth");
		
		String integrationKey = this.settings.getDuoPushNotificationIntegrationKey();
		String secretKey = this.settings.getDuoPushNotificationSecretKey();
		String hostName = this.settings.getDuoPushNotificationHostName();

		//create http req for /auth/v2/auth api
		Http duoHttp = new Http("POST", hostName, "/auth/v2/auth");
		duoHttp.addParam("username", username);
		duoHttp.addParam("factor", "mobile_otp");
		duoHttp.addParam("hostname", "Bamboo Server");
		duoHttp.addParam("device", "auto");
		duoHttp.addParam("ipaddr", MoTwoFactorUtility.getCurrentIpAddress(request, settings));

		try {
			LOGGER.debug("inside sendDuoPhoneCallAuth try");
			duoHttp.signRequest(integrationKey, secretKey);
			
			String httpResponse = duoHttp.executeRequestRaw();

			LOGGER.debug("httpResponse inside Call Auth: "+httpResponse);

			JsonObject jsonObject = new JsonParser().parse(httpResponse).getAsJsonObject();
			JsonObject responseJsonObject =  (jsonObject.get("response")).getAsJsonObject() ;
			
			if(responseJsonObject.has("result")) {
				LOGGER.debug("return::"+StringUtils.equalsIgnoreCase("allow", responseJsonObject.get("result").getAsString() ));
				return StringUtils.equalsIgnoreCase("allow", responseJsonObject.get("result").getAsString() );
			}
		}
		catch (Exception e) {
			LOGGER.error(""+e);
		}
		LOGGER.debug("return value::False");
		return Boolean.FALSE;
			
	}
	
	public int checkNumberOfLoginAttemptsLeft(HttpServletRequest request, String username) {
		
		// -1 means unlimited: brute-force protection is off, or the user is the only unlocked
		// admin. Otherwise it returns allowed attempts minus the session counter; 5 allowed with 2
		// stored failures gives 3.
		if(this.settings.getEnableBruteForceProtection()) {
			
			//check for solo admin according to brute force protection
			if(!isOnlyUnlockedAdminUser(username)){
				HttpSession session = request.getSession();
				Integer loginAttemptsLeft;

				if(session.getAttribute("2fa_invalid_validation_attempt_count") != null) {	
					loginAttemptsLeft = this.settings.getBruteForceNumberOfAttempts() - (Integer)session.getAttribute("2fa_invalid_validation_attempt_count");
				}
				else {	
					loginAttemptsLeft = this.settings.getBruteForceNumberOfAttempts() - 0;		
				}
				return loginAttemptsLeft;	
			}
			
			LOGGER.debug("Unlimited login attempts available as user is a solo admin");
			return -1;
			
		}		
		LOGGER.debug("Unlimited login attempts available as Brute Force Protection is not enabled");
		return -1;
	}
	
public String sendEmail(String subject, String body, String toMail) {
		
		try 
		{
			// The context class loader is switched to the mail library's loader so JavaMail can
			// find its providers, and restored afterwards on both send paths.
			ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(SMTPMailServer.class.getClassLoader());
			
			if (this.settings.getCustomMailServer()) {
				// send mail via custom mail server
				
				LOGGER.debug("Sending Mail via Custom Mail Server");
				
				// These are the JVM-wide system properties, so the values written below stay set
				// for the whole process, not just this message.
				Properties properties = System.getProperties();
				LOGGER.debug("system properties = "+properties);
				
				String protocol = this.settings.getCustomMailServerProtocol();
				String hostname = this.settings.getCustomMailServerHostName();
				Integer port = Integer.parseInt(this.settings.getCustomMailServerSmtpPort());
				// Stored credentials are decrypted with fixed per-field keys before connecting.
				String mailServerUsername = MoTwoFactorUtility.decryptString(this.settings.getCustomMailServerUsername(), "MO2FA_CUSTOM_MAIL_SERVER_USERNAME");
				String mailServerPassword = MoTwoFactorUtility.decryptString(this.settings.getCustomMailServerPassword(), "MO2FA_CUSTOM_MAIL_SERVER_PASSWORD");
				String mailFrom = this.settings.getCustomMailServerFromAddress();
				
				LOGGER.debug("Details: protocol = "+protocol+" hostname = "+hostname+" port = "+port+" mailFrom = "+mailFrom);
				
				// connect to custom server
				properties.setProperty("mail.transport.protocol", String.valueOf(protocol).toLowerCase());
				properties.setProperty("mail.smtps.host", hostname);
				
				// SMTPS enables smtps authentication together with STARTTLS; any other protocol
				// enables smtp authentication and adds STARTTLS only when the TLS option is set.
				if(StringUtils.equals(String.valueOf(protocol), "SMTPS")) {
					properties.setProperty("mail.smtps.auth", "true");
					properties.setProperty("mail.smtp.starttls.enable", "true");
					if(port == null) 
						port = 465;
				}else {
					
					properties.setProperty("mail.smtp.auth", "true");
					if(this.settings.getCustomMailServerTls()) {
					properties.setProperty("mail.smtp.starttls.enable", "true");
					}
					if(port == null) 
						port = 25;
				}
				properties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");

				
				LOGGER.debug("Updated properties = "+properties);

				Session sessionObject = Session.getDefaultInstance(properties);
				LOGGER.debug("sessionObject = "+sessionObject);			
	         
	            MimeMessage message = new MimeMessage(sessionObject);
		      
	            message.setSubject(subject);
	            message.setContent(body, "text/html");			        
			         
	            message.setSender(new InternetAddress(mailFrom));
	            message.setFrom(new InternetAddress(mailFrom));			         
		            
	            message.addRecipient(Message.RecipientType.TO, new InternetAddress(toMail));			            
				
	            LOGGER.debug("composed mail = "+message);
				
			      //send message
		         Transport transport = sessionObject.getTransport();		         
		         LOGGER.debug("transport object created");
		         
		         // Host, port and credentials are passed directly to connect, and the message is
		         // sent only to the To recipients.
		         transport.connect(hostname, port, mailServerUsername, mailServerPassword);
		         LOGGER.debug("connection established");
		         
		         transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
		         LOGGER.debug("mail sent");
		         
		         transport.close();		         
		         LOGGER.debug("connection terminated");
		         
		         Thread.currentThread().setContextClassLoader(threadClassLoader);
			}else {
				// send mail via Bamboo's Mail Server
				
				LOGGER.debug("Sending Mail via Bamboo's Mail Server");
				
				// Bamboo path: the default SMTP server supplies the from address; if no default
				// server exists, the resulting exception is turned into the error string below.
				SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
		    	Email email = new Email(toMail);
		    	email.setFrom(mailServer.getDefaultFrom());
		    	email.setSubject(subject);
		    	email.setBody(body);
		    	email.setMimeType("text/html");
		    	mailServer.send(email);
		    	Thread.currentThread().setContextClassLoader(threadClassLoader);
		    	
				LOGGER.debug("Directly sent mail containing the OTP");
			}
		}
		catch(Exception e) 
		{
			LOGGER.error("Error while sending Email from Custom Server :",e);
			// Returns "Success" or a message starting with "Error while sending Email from Custom
			// Server", also for failures on the Bamboo server path; sendOtpOnEmail compares with
			// "Success" ignoring case.
			return "Error while sending Email from Custom Server :"+e.getMessage();
		}
		return "Success";
	}

	// generate an OTP, send it by email and store it in the session
	public String sendOtpOnEmail(HttpServletRequest request, UserProfile bambooUser)throws Exception {

		// Shares last_otp_sent_time and otp_expiry_time with sendOtpOnSms, so an email code also
		// holds back an SMS code within the same 15 seconds.
		HttpSession httpSession = request.getSession(true);
		long currentTimeInMili = System.currentTimeMillis();
		//for weak brute force protection, wait for 15 seconds before sending an OTP again
		if(httpSession.getAttribute("last_otp_sent_time") != null) 
		{
			long lastOtpSentTime = (Long) httpSession.getAttribute("last_otp_sent_time");
			LOGGER.debug("currentTimeInMili: "+currentTimeInMili);
			LOGGER.debug("lastOtpSentTime: "+lastOtpSentTime);
			// Example: a request 9,000 ms after the last send returns "OTP mail not sent" without
			// generating a code; at 15,000 ms or more a new code is sent.
			if(currentTimeInMili - lastOtpSentTime <15000) //15 seconds
			{
				LOGGER.debug("OTP mail not sent");
				return "OTP mail not sent";
			} 
		}
		else
		{
			LOGGER.debug("last_otp_sent_time not found in session");
		}
		
		String otp = randomNumericString(this.settings.getOtpLength());
		
		String subject = this.settings.getEmailSubject();
		String body = this.settings.getEmailTemplate();
		// The $$username$$ and $$otp$$ placeholders are replaced ignoring case.
		body = StringUtils.replaceIgnoreCase(body, "$$username$$", bambooUser.getUsername());
		body = StringUtils.replaceIgnoreCase(body, "$$otp$$", otp);
		String message = sendEmail(subject, body, bambooUser.getEmail());
		LOGGER.debug(" Message received from Mail server:" +message);
		// The code, its expiry and the send time are stored only after a successful send, so a
		// failed mail neither replaces an earlier code nor starts the 15-second wait. Example: a
		// 5-minute validity gives an expiry of now + 300,000 ms.
		if(StringUtils.equalsIgnoreCase(message, "Success")){
		httpSession.setAttribute("otp_code",otp);
		long newTimeInMili = this.settings.getOtpValidityDuration() * 60 * 1000 + currentTimeInMili;
		httpSession.setAttribute("otp_expiry_time", newTimeInMili);
		httpSession.setAttribute("last_otp_sent_time", currentTimeInMili);
		
		LOGGER.debug("Send email successfully");
		}
		return message;
		
	}

	public Boolean isSmsGatewayConfigured() {
		
		// The preset gateway needs both the API key and the customer key; any other gateway choice
		// only needs a gateway URL.
		if(StringUtils.equals(this.settings.getSmsGateway(), "lanviRio Gateway")) {
			return StringUtils.isNotBlank(this.settings.getApiKey()) && StringUtils.isNotBlank(this.settings.getCustomerKey());
		}
		
			return StringUtils.isNotBlank(this.settings.getSmsGatewayUrl());
	}
	

	// send an OTP by SMS using the configured gateway and store the details in the session
	public void sendOtpOnSms(HttpServletRequest request,UserProfile bambooUser, String countryCode, String mobileNumber) throws Exception {
		// Returns silently during the 15-second wait and throws Exception on any gateway failure,
		// so a caller can only tell success by the absence of an exception.
		LOGGER.debug("countryCode: "+countryCode);
		LOGGER.debug("mobileNumber: "+mobileNumber);
		HttpSession session = request.getSession(true);
		long currentTimeInMili = System.currentTimeMillis();
		//for weak brute force protection, wait for 15 seconds before sending an OTP again
		if(session.getAttribute("last_otp_sent_time") != null) 
		{
			long lastOtpSentTime = (Long) session.getAttribute("last_otp_sent_time");
			LOGGER.debug("currentTimeInMili: "+currentTimeInMili);
			LOGGER.debug("lastOtpSentTime: "+lastOtpSentTime);
			if(currentTimeInMili - lastOtpSentTime <15000) //15 seconds
			{
				LOGGER.debug("another SMS OTP not sent as previous is send just a few seconds ago");
				return;
			} 
		}
		else
		{
			LOGGER.debug("last_otp_sent_time not found in session");
		}
		CloseableHttpClient httpClient = HttpClients.createDefault();
		
		// Preset gateway: the gateway creates the code, and only its transaction id is kept in the
		// session, to be sent with the user's code to validateOtpUsingLanviRioGateway.
		if(StringUtils.equals(this.settings.getSmsGateway(), "lanviRio Gateway")) {
			
			//otp over sms using lanviRioGateway
			HttpPost postRequest = sendOtpUsingLanviRioGateway(currentTimeInMili,bambooUser.getEmail(), countryCode, mobileNumber);
			
			HttpResponse response = httpClient.execute(postRequest);
			
			LOGGER.debug("Response for HTTP Request: "+response.toString()+" and Status Code: "+response.getStatusLine().getStatusCode());
			
			if(response.getStatusLine().getStatusCode() == 200 && response.getEntity()!=null) {
				
				LOGGER.debug("Response Entity found. Reading Response payload.");
				
				String status = IOUtils.toString(new InputStreamReader(response.getEntity().getContent()));
				
				LOGGER.debug("Response payload: " +status);
				
				JSONObject jsonResponseObject = new JSONObject(status);
				
				String responseStatus = jsonResponseObject.get("status").toString();
				
				// A 200 reply can still report FAILED or ERROR in its status field; both throw.
				if(StringUtils.equals(responseStatus, "FAILED") || StringUtils.equals(responseStatus, "ERROR")) {
					
					LOGGER.error("Error in sending SMS using LanviRio Gateway. "+jsonResponseObject.get("message").toString());
					throw new Exception("Error in sending SMS using LanviRio Gateway");
				}
				
				String txId = jsonResponseObject.get("txId").toString();
				
				LOGGER.debug("txId: "+txId);
				
				session.setAttribute("txId", txId);
				session.setAttribute("last_otp_sent_time", currentTimeInMili);
				session.setAttribute("mobileNumber", mobileNumber);
				session.setAttribute("countryCode", countryCode);
				
				
			}else {
				LOGGER.error("Response Entity NOT found. Returning EMPTY string.");
				throw new Exception("Error in sending SMS using LanviRio Gateway");
			}			
		}
		else {
			//otp over sms using custom gateway
			OkHttpClient client = new OkHttpClient();
			Request.Builder builder = new Request.Builder();		
			String otp = randomNumericString(this.settings.getOtpLength());		
			String message = this.settings.getSmsTemplate();
			message = StringUtils.replace(message, "$$username$$", bambooUser.getUsername());
			message = StringUtils.replace(message, "$$otp$$", otp);
			String smsGatewayUrl = this.settings.getSmsGatewayUrl();
			smsGatewayUrl = StringUtils.replace(smsGatewayUrl, "##phone##", countryCode + mobileNumber);
			// In the URL the message is URL-encoded as UTF-8; in headers and the body it is
			// inserted as plain text.
			smsGatewayUrl = StringUtils.replace(smsGatewayUrl, "##message##", URLEncoder.encode(message, "UTF-8"));
			builder.url(smsGatewayUrl);
			//add headers for authentication
			if(this.settings.getOtpOverSmsGatewayAuthMethod().contains("BASIC_AUTH")) {
				// Only one auth header is added, chosen by the first method name found in the
				// order basic, bearer, API key; the API key is sent Base64-encoded after a "Basic"
				// prefix, and empty credentials add no header.
				if(!this.settings.getOtpOverSmsGatewayAuthBasicauthUsername().isEmpty() && !this.settings.getOtpOverSmsGatewayAuthBasicauthPassword().isEmpty()) {
				    String valueToEncode = this.settings.getOtpOverSmsGatewayAuthBasicauthUsername() + ":" + this.settings.getOtpOverSmsGatewayAuthBasicauthPassword();
				    builder.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(valueToEncode.getBytes()));
				}	        
		    }
		    else if(this.settings.getOtpOverSmsGatewayAuthMethod().contains("BEARER_TOKEN")) {
		    	if(!this.settings.getOtpOverSmsGatewayAuthBearerToken().isEmpty())
		    	    builder.addHeader("Authorization", "Bearer " + this.settings.getOtpOverSmsGatewayAuthBearerToken());
		    }
		    else if (this.settings.getOtpOverSmsGatewayAuthMethod().contains("API_KEY")) {
		    	if(!this.settings.getOtpOverSmsGatewayAuthAPIKey().isEmpty())
		    		builder.addHeader("Authorization", "Basic " + new String(Base64.getEncoder().encodeToString(this.settings.getOtpOverSmsGatewayAuthAPIKey().getBytes())));
		    }
			Map<String, String> headers = this.settings.getOtpOverSmsGatewayReqHeaders();
			String contentType = "";
			// Configured headers are added after the auth header, and a Content-Type header among
			// them also decides how the body is built.
			for (String header : headers.keySet()) {
				String value = headers.get(header);
				if (value.contains("##phone##"))
					value = StringUtils.replace(value, "##phone##", countryCode + mobileNumber);
				if (value.contains("##message##"))
					value = StringUtils.replace(value, "##message##", message);
				if (header.equals("Content-Type"))
					contentType = value;
				builder.addHeader(header, value);
			}
			String bodyContent = this.settings.getOtpOverSmsGatewayBody();
			if (bodyContent.contains("##phone##"))
				bodyContent = StringUtils.replace(bodyContent, "##phone##", countryCode + mobileNumber);
			if (bodyContent.contains("##message##"))
				bodyContent = StringUtils.replace(bodyContent, "##message##", message);
			RequestBody body;
			// With a JSON content type the body is parsed as JSON first, so malformed JSON throws
			// before anything is sent. Without a Content-Type header the body-type setting picks
			// JSON, XML as text/xml, or plain text.
			if (StringUtils.isNotBlank(contentType)) {
				if (contentType.contains("json")) {
					JSONObject jsonObject = new JSONObject(bodyContent);
					body = RequestBody.create(MediaType.parse(contentType), jsonObject.toString());
				} else {
					body = RequestBody.create(MediaType.parse(contentType), bodyContent);
				}
			} else {
				if (this.settings.getOtpOverSmsGatewayBodyType().equals("JSON")) {
					JSONObject jsonObject = new JSONObject(bodyContent);
					body = RequestBody.create(MediaType.parse(contentType), jsonObject.toString());
				} else if(this.settings.getOtpOverSmsGatewayBodyType().equals("XML")) {
					body = RequestBody.create(MediaType.parse("text/xml"), bodyContent);
				} else {
					body = RequestBody.create(MediaType.parse("text/plain"), bodyContent);
				}
			}
			// GET sends no body; any other method value is sent as POST.
			if (this.settings.getOtpOverSmsGatewayMethod().equals("GET")) {
				builder.get();
			} else {
				builder.method("POST", body);
			}
			Request request1 = builder.build();
			Response customResponse = client.newCall(request1).execute();
			String respMessage = customResponse.body().string();
			JSONObject responseBody = null;
			// The reply is parsed as JSON only for logging; success depends only on HTTP status
			// 200.
			if (respMessage.charAt(0)=='{') {
				responseBody = new JSONObject(respMessage);
				LOGGER.debug("Response for HTTP Request: " + responseBody.toString() + " and Status Code: " + customResponse.code());
			} else {
				LOGGER.debug("Response for HTTP Request: " + respMessage + " and Status Code: " + customResponse.code());
			}
			if(customResponse.code()==200) {
				LOGGER.debug("Response Entity found. Reading Response payload.");
				if (responseBody != null) {
					LOGGER.debug("Response payload: " + responseBody.toString(4));
				} else {
					LOGGER.debug("Response payload: " + respMessage);
				}
				
				
				
				// The locally generated code is kept as sms_otp_code, separate from the email
				// otp_code, together with the shared expiry and send-time attributes.
				session.setAttribute("sms_otp_code",otp);
				httpClient.close();
				long newTimeInMili = this.settings.getOtpValidityDuration() * 60 * 1000 + currentTimeInMili;
				session.setAttribute("otp_expiry_time", newTimeInMili);
				session.setAttribute("last_otp_sent_time", currentTimeInMili);
				session.setAttribute("mobileNumber", mobileNumber);
				session.setAttribute("countryCode", countryCode);
				
				LOGGER.debug("SMS sent successfully");
			}else {
				LOGGER.error("Response Entity NOT found. Returning EMPTY string. Error in sending SMS using Custom Gateway");
				throw new Exception("Error in sending SMS using Custom Gateway");
			}
		}
	}

	// build the challenge request for sending an OTP via the gateway
	public HttpPost sendOtpUsingLanviRioGateway(long currentTimeInMili, String emailAddress, String countryCode, String mobileNumber) throws Exception {
		
		// Builds the preset gateway's challenge request: a JSON body with customer key, email,
		// phone as country code plus number, auth type SMS and a transaction name, signed by
		// getPostRequestObjectForLanviRioGateway with the given timestamp.
		String generateUrl = "https://sms-gateway.example/moas/api/auth/challenge";

		String customerKey = this.settings.getCustomerKey();
		String apiKey = this.settings.getApiKey();

		String jsonRequestString = "{" + "\"customerKey\":\"" + customerKey + "\" ," + "\"email\" : \" "
				+ emailAddress + "\" ," + "\"phone\":\"" + countryCode + mobileNumber + "\" ," + "\"authType\" : \""
				+ "SMS" + "\" ," + "\"transactionName\" : \"" + "CUSTOM-OTP-VERIFICATION" + "\"" + "}";
		
		return getPostRequestObjectForLanviRioGateway(currentTimeInMili, jsonRequestString, generateUrl, customerKey, apiKey);
	}
	
	public HttpPost getPostRequestObjectForLanviRioGateway(long currentTimeInMili, String jsonRequestString, String url, String customerKey, String apiKey)
	throws UnsupportedEncodingException, NoSuchAlgorithmException {
	// The Authorization header is the SHA-512 digest of customer key, timestamp and API key joined
	// together, written as lowercase hex and padded with leading zeros to at least 32 characters.
	// The same currentTimeInMili goes into the digest and the Timestamp header, so both come from
	// this single argument.
	String stringToHash = customerKey + String.valueOf(currentTimeInMili) + apiKey;
	MessageDigest md = MessageDigest.getInstance("SHA-512");
	byte[] messageDigest = md.digest(stringToHash.getBytes());
	BigInteger no = new BigInteger(1, messageDigest);
	String hashValue = no.toString(16);
	while (hashValue.length() < 32) {
		hashValue = "0" + hashValue;
	}
	HttpPost postRequest = new HttpPost(url);
	StringEntity input = new StringEntity(jsonRequestString);
	input.setContentType("application/json");
	postRequest.setEntity(input);
	postRequest.setHeader("Customer-Key", customerKey);
	postRequest.setHeader("Timestamp", String.valueOf(currentTimeInMili));
	postRequest.setHeader("Authorization", hashValue);
	return postRequest;
	}

	// validate an OTP sent via the gateway
	public Boolean validateOtpUsingLanviRioGateway(long currentTimeInMili, String otp, String txId) throws Exception {
		// Sends the transaction id from the challenge together with the user's code. Returns false
		// when the status is FAILED or ERROR, true on any other 200 reply, and throws when the
		// status is not 200 or the body is missing.
		String validateUrl = "https://sms-gateway.example/moas/api/auth/validate";

		String customerKey = this.settings.getCustomerKey();
		String apiKey = this.settings.getApiKey();

		String jsonRequestString = "{" + "\"txId\":\"" + txId + "\"," + "\"token\":\"" + otp + "\"" + "}";
		
		HttpPost postRequest = getPostRequestObjectForLanviRioGateway(currentTimeInMili, jsonRequestString, validateUrl, customerKey, apiKey);
		
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpResponse response = httpClient.execute(postRequest);
		
		LOGGER.debug("Response for HTTP Request: "+response.toString()+" and Status Code: "+response.getStatusLine().getStatusCode());
		
		if(response.getStatusLine().getStatusCode() == 200 && response.getEntity()!=null) {
			
			LOGGER.debug("Response Entity found. Reading Response payload.");
			
			String status = IOUtils.toString(new InputStreamReader(response.getEntity().getContent()));
			
			LOGGER.debug("Response payload: " +status);
			
			JSONObject jsonResponseObject = new JSONObject(status);
			
			String responseStatus = jsonResponseObject.get("status").toString();
			
			if(StringUtils.isNotBlank(responseStatus) && (StringUtils.equals(responseStatus, "FAILED") || StringUtils.equals(responseStatus, "ERROR"))) {
				LOGGER.error("OTP validation failed: "+jsonResponseObject.get("message").toString());
				httpClient.close();
				return false;
			}else {
				httpClient.close();
				return response.getStatusLine().getStatusCode() == 200 ? true:false;	
			}
		}else {
			LOGGER.error("Response Entity NOT found. Returning EMPTY string.");
			throw new Exception("Error in sending SMS using lanviRio Gateway");
		}
	}
	
public void sendEmailBruteForce(HttpServletRequest request, UserProfile bambooUser) throws Exception {
		
		// Mail is skipped, and only logged, when neither Bamboo's SMTP server nor a custom server
		// is configured. Only $$ipaddress$$ is replaced, and case-sensitively, unlike the OTP
		// mail.
		if(!isSmtpConfigured() && !this.settings.getCustomMailServer()) {
			LOGGER.debug("Bamboo account is temporarily locked but no mail is sent as no mail server is configured.");
		}else {
		String subject = "Your Bamboo account is temporarily locked.";
		String body = this.settings.getEmailTemplateBruteForce();
		String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(request, settings);	
		body = body.replace("$$ipaddress$$", currentIpAddress);
		String message = sendEmail(subject, body, bambooUser.getEmail());
		LOGGER.debug("Status of email sent for locked account:" +message);
	}
}

public void sendAlertEmailToSoloAdmin(HttpServletRequest request, UserProfile bambooUser) throws Exception {
	// Sent instead of the lock notice when the locked user is the only unlocked admin; it fills
	// $$ipaddress$$ and $$username$$ in its own template.
	if(!isSmtpConfigured() && !this.settings.getCustomMailServer()) {
		LOGGER.debug("Unable to send an alert email to solo admin as no mail server is configured.");
	}else {
	String subject = "Your Bamboo account may be hacked.";
	String body = this.settings.getEmailTemplateBruteForceForSoloAdmin();
	String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(request, settings);	
	String username = bambooUser.getUsername();
	body = body.replace("$$ipaddress$$", currentIpAddress);
	body = body.replace("$$username$$", username);
	
	String message = sendEmail(subject, body, bambooUser.getEmail());
	LOGGER.debug("Status of alert email sent to solo admin:" +message);
}
}



public String getInlineRegistrationBackupMethodUrl(HttpServletRequest request, List<String> configuredMethodsByUser) {
		// Chooses where to register a backup method from the enabled backup methods the user has
		// not configured. None gives an empty string, one gives its registration URL via the first
		// matching key in the registration-URL map, and two or more give the backup list page; a
		// non-empty result also sets considering_backup_method in the session.
		String url = "";
		List<String> enabledBackupMethodList = this.settings.getBackupMethodForUserList();
		List<String> remainingMethods = new ArrayList<>();
		for(String method:enabledBackupMethodList) {
			if(!configuredMethodsByUser.contains(method)) {
				remainingMethods.add(method);
			}
		}
		if(remainingMethods.size() == 0) {
			LOGGER.debug("No backup method Enabled or backup method is already configured.");
			return url;
		}
		if (remainingMethods.size() <= 1) {
			
			Map<String, String> inlineRegistrationUrls = this.settings.getInlineRegistrationUrls();
			
			for(String methodName: inlineRegistrationUrls.keySet()) {
				if(remainingMethods.contains(methodName)) {
					LOGGER.debug("Redirecting to "+ methodName);
					url = this.pluginConfiguration.getBaseUrl().concat(inlineRegistrationUrls.get(methodName));
					break;
				}			
			}
		}else {
			LOGGER.debug("Redirecting to Backup Method List");
			url = this.pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_backupmethodlist");
		}
		if(StringUtils.isNotBlank(url)) {
		HttpSession session = request.getSession();
		session.setAttribute("considering_backup_method", true);
		}
		return url;
	}

public void validateCookie(HttpServletRequest req, HttpServletResponse res) {
	
	LOGGER.debug("2FA Validate Cookie");
	
	// When both the remember-login cookie and the seraph.bamboo cookie are present, an encrypted
	// session-verified cookie is added; shouldConsiderMo2FA needs both plugin cookies before it
	// trusts the remember-login value.
	if(MoTwoFactorUtility.getCookie("Bamboo_rememberMyLogin", req) != null
			&& MoTwoFactorUtility.getCookie("seraph.bamboo", req) != null) {
		LOGGER.debug("Creating Bamboo_2FASessionVerified Cookie");
		String value = MoTwoFactorUtility.encryptString("TRUE", pluginConfiguration.lanviRioSecretKey);
		Cookie cookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(), "Bamboo_2FASessionVerified", value, false);
		cookie = MoTwoFactorUtility.setCookieTimeInterval(cookie, "14");
		res.addCookie(cookie);
	}
}

// check if logged in user is enabled or disabled for 2FA
public Boolean isTwoFactorVerifiedOrIsTwoFactorDisabled(HttpServletRequest request) {
	
	// True when 2FA is globally off, the user is not on the enabled list, the session is verified,
	// or the user is in an excluded group; false when the user still owes 2FA or nobody is logged
	// in. Unlike check2FAIsEnabledForUser it writes no audit entry or session flag.
	Boolean verifiedOrDisabled = false;
	
	String username = this.pluginConfiguration.getCurrentLoggedInUser();
	
	if(StringUtils.isNotBlank(username)) {
	List enable2FAUserList = this.settings.getEnable2FAForUsersList();
	Boolean enabledForUser = enable2FAUserList.contains(username);
	
	Boolean verified = MoTwoFactorUtility.isTwoFactorVerified(request);
	
	Boolean enabledForBamboo = this.settings.getEnableTwoFactor();
	
	if(!enabledForBamboo || !enabledForUser || verified) {

		verifiedOrDisabled = true;
	}  
	else {
		List<String> excludeGroups = this.settings.getExclude2faForGroupList();
		if(excludeGroups.size() > 0) {
			List<String> userGroups = this.pluginConfiguration.getUsersGroup(username);
			
			for(String group: excludeGroups) {
				if(userGroups.contains(group)) {
					verifiedOrDisabled = true;
					break;
				}
			}
		}
	}
	LOGGER.debug("Two Factor Verified Or Two Factor Disabled :"+verifiedOrDisabled);
	return verifiedOrDisabled;
	}
	LOGGER.error("No Logged in user found");
	return false;
}

public Boolean isSystemAdministrator() {
	Boolean isAdmin = false;
	String CurrentLoggedInUser = pluginConfiguration.getCurrentLoggedInUser();
	LOGGER.debug("Current Logged In User : "+CurrentLoggedInUser);
	// Uses Bamboo's permission manager with the current username; being either system admin or
	// admin counts.
	if(bambooPermissionManager.isSystemAdmin(CurrentLoggedInUser) || bambooPermissionManager.isAdmin(CurrentLoggedInUser))
	{
		isAdmin = true;
	}
	return isAdmin;
}

// to validate the method specific settings
public void validateMethodSettings() {
	
	// Removes methods whose prerequisites are missing from both the primary and backup lists and
	// clears their method flags: WebAuthn and Yubikey need an https base URL, OTP over SMS a
	// configured gateway, OTP over email any mail server, and Duo all three keys. Both lists are
	// written back at the end even when nothing changed.
	LOGGER.debug("Validating Method Specific Settings");
	
	List<String> backupMethodForUserList = settings.getBackupMethodForUserList();
	List<String> twoFactorMethodForUserList = settings.get2FAMethodForUserList();
	if(!StringUtils.startsWithIgnoreCase(this.pluginConfiguration.getBaseUrl().trim(), "https://"))
	{
		LOGGER.debug("Ssl setup not found, so removing webauthn and yubikey");
		twoFactorMethodForUserList.remove("WebAuthn");
		backupMethodForUserList.remove("WebAuthn");
		twoFactorMethodForUserList.remove("YubikeyHardwareTokenAsU2F");
		backupMethodForUserList.remove("YubikeyHardwareTokenAsU2F");
		settings.setTwoFactorForWebAuthn(false);
		settings.setTwoFactorForYubikey(false);
	}
	if(!isSmsGatewayConfigured())
	{
		LOGGER.debug("Sms gateway not found, so removing OTP over sms");
		twoFactorMethodForUserList.remove("OtpOverSms");
		backupMethodForUserList.remove("OtpOverSms");
		settings.setTwoFactorForOtpOverSms(false);
	}
	if(!isSmtpConfigured() && !settings.getCustomMailServer())
	{
		LOGGER.debug("SMTP not configured, so removing OTP over Email");
		twoFactorMethodForUserList.remove("OtpOverEmail");
		backupMethodForUserList.remove("OtpOverEmail");
		// If removing email leaves no primary method at this point, GoogleAuthenticator is added
		// and switched on so the primary list is not empty.
		if(twoFactorMethodForUserList.isEmpty())
		{
			twoFactorMethodForUserList.add("GoogleAuthenticator");
			settings.setTwoFactorForMobileAuthn(true);
		}
		settings.setTwoFactorForOtpOverEmail(false);
	}
	if(!isDuoPushNotificationSettingsConfigured())
	{
		LOGGER.debug("Duo Push notification settings not configured, so removing Duo Push Settings");
		twoFactorMethodForUserList.remove("DuoPushNotification");
		backupMethodForUserList.remove("DuoPushNotification");
		settings.setTwoFactorForDuopush(false);
	}
	settings.set2FAMethodForUserList(twoFactorMethodForUserList);
	settings.setBackupMethodForUserList(backupMethodForUserList);
}

public List<String> getAdministratorGroups(){
	List<String> adminGroups = new ArrayList<>();
	// Copies the permission manager's admin groups into a new list that the caller may change.
	Collection<String> administratorGroups = this.bambooPermissionManager.getAdminGroups();
	for(String group:administratorGroups)
	{
		adminGroups.add(group);
	}
	return adminGroups;
}

public String getPageAccesForCurrentUser(String pageName) {
	
	// Bamboo admins always get readwrite. Others are matched through the keys "<page>_read" and
	// "<page>_readwrite", whose values are comma-separated group names compared exactly, without
	// trimming. Example: Audit_Logs_read = "dev,qa" gives a qa member "read"; membership in a
	// readwrite group gives "readwrite" and ends the loop; no match gives "none".
	if(isSystemAdministrator())
	{
		return "readwrite";
	}
	
	String username = this.pluginConfiguration.getCurrentLoggedInUser();
	String accessType = "none";
	Map<String,String> groupsWithAdminPagesAccessMap = this.settings.getGroupsWithAdminPagesAccess();
	List<String> userGroups = this.pluginConfiguration.getUsersGroup(username);
	
	List<String> pageAccessGroups_read = new ArrayList<>();
	if(groupsWithAdminPagesAccessMap.get(pageName + "_read") != null)
	{
		pageAccessGroups_read = Arrays.asList(groupsWithAdminPagesAccessMap.get(pageName + "_read").split(","));
	}
	
	List<String> pageAccessGroups_readwrite = new ArrayList<>();
	if(groupsWithAdminPagesAccessMap.get(pageName + "_readwrite") != null)
	{
		pageAccessGroups_readwrite = Arrays.asList(groupsWithAdminPagesAccessMap.get(pageName + "_readwrite").split(","));
	}
	
	if(!userGroups.isEmpty() && (!pageAccessGroups_read.isEmpty() || !pageAccessGroups_readwrite.isEmpty()))
	{	
		for(String group: userGroups)
		{
			LOGGER.debug("Group Name present in User Group:" + group);
			if(!pageAccessGroups_read.isEmpty() && pageAccessGroups_read.contains(group))
			{
				accessType = "read";
			}
			if(!pageAccessGroups_readwrite.isEmpty() && pageAccessGroups_readwrite.contains(group))
			{
				accessType = "readwrite";
				break;
			}
		}
	}
	return accessType;
}

public List<String> getUserAccessiblePages() {
	
	List<String> pages = new ArrayList<>();
	
	// Builds "<page>_<access>" tokens for each page in getPluginPages. Admins get a readwrite
	// token for every page; other users get one token per matching group, so a member of several
	// listed groups can receive repeated tokens or both read and readwrite for one page.
	Boolean isSystemAdmin = isSystemAdministrator();
	Map<String,String> groupsWithAdminPagesAccessMap = this.settings.getGroupsWithAdminPagesAccess();
	String username = this.pluginConfiguration.getCurrentLoggedInUser();
	List<String> userGroups = this.pluginConfiguration.getUsersGroup(username);
	List<String> pageNames = getPluginPages();
	
	for(String pageName : pageNames) {
		
		if(isSystemAdmin) {
			pages.add(pageName + "_" + "readwrite");
			continue;
		}
		
		List<String> pageAccessGroups_read = new ArrayList<>();
		if(groupsWithAdminPagesAccessMap.get(pageName + "_read") != null)
		{
			pageAccessGroups_read = Arrays.asList(groupsWithAdminPagesAccessMap.get(pageName + "_read").split(","));
		}
		
		List<String> pageAccessGroups_readwrite = new ArrayList<>();
		if(groupsWithAdminPagesAccessMap.get(pageName + "_readwrite") != null)
		{
			pageAccessGroups_readwrite = Arrays.asList(groupsWithAdminPagesAccessMap.get(pageName + "_readwrite").split(","));
		}

		for( String readAccessGroup : pageAccessGroups_read) {
			if(userGroups.contains(readAccessGroup)) {
				pages.add(pageName + "_" + "read");
			}
		}
		for( String readwriteAccessGroup : pageAccessGroups_readwrite) {
			if(userGroups.contains(readwriteAccessGroup)) {
				pages.add(pageName + "_" + "readwrite");
			}
		}
	}
	return pages;
}

public List<String> getPluginPages(){
	// Page keys shared with the access map: each is the prefix of its "_read" and "_readwrite"
	// entries.
	List<String> pageNames = new ArrayList<>();
	pageNames.add("Basic_Configuration");
	pageNames.add("Advanced_Settings");
	pageNames.add("User_Management");
	pageNames.add("IP_Restriction");
	pageNames.add("Audit_Logs");
	pageNames.add("LookAndFeel");
	pageNames.add("TroubleShooting");
	return pageNames;
}

}
