/*
 * Keeps the plugin's two-factor lists in step with Crowd directory events. New users, groups and
 * memberships go on the enable or disable user list according to the all-users flag, the enabled
 * directories and the enabled groups. Deletions and renames carry through to per-user settings,
 * configured users, mobile numbers and locked-user details. Every handler reads a list or map from
 * the shared settings object, changes it, and writes it back through the matching setter, so a
 * change takes effect only once the setter runs. Every path that puts a user on the enable list
 * also clears that user from the disable list.
 */
package com.lanvirio.twofactor.crowd.eventlistener;

import com.atlassian.crowd.event.group.GroupCreatedEvent;
import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.crowd.event.user.UserRenamedEvent;
import com.atlassian.crowd.event.user.UsersDeletedEvent;
import com.atlassian.event.api.EventListener;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.dto.MoTwoFactorCommonUserSettings;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorUserEvent {

	private static final Log LOGGER = LogFactory.getLog(MoTwoFactorUserEvent.class);
	/**
	 * Shared store that every handler reads and writes back to.
	 */
	private MoTwoFactorCommonPluginSettings settings;
	/**
	 * Used only to look up a user's current groups when a group membership is removed.
	 */
	private MoTwoFactorPluginConfiguration pluginConfiguration;
	

	public MoTwoFactorUserEvent(MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.settings = settings;	
		this.pluginConfiguration = pluginConfiguration;
	}

	@EventListener
	public void onUserCreatedEvent(final UserCreatedEvent userCreatedEvent) {
		LOGGER.debug("User Created : " + userCreatedEvent.getUser().getName());
		final String username = userCreatedEvent.getUser().getName();
		
		//Check if enable 2FA for all users is enabled
		if (BooleanUtils.toBoolean(settings.getEnable2FAForAllUsers())) {
			List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
			if (!enable2FAForUsersList.contains(username)) {
				enable2FAForUsersList.add(username);
			}
			settings.setEnable2FAForUsersList(enable2FAForUsersList);
			removeFromDisableList(username);
		} else {
	    	List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
	    	 // A user already on the enable list is left as is; otherwise the user's directory
	    	 // decides, and a user whose directory is not enabled ends up on the disable list.
	    	 if(!enable2FAForUsersList.contains(username))
	    	 {
	    	final List<String> enable2FAForDirectoryList = settings.getEnable2FAForDirectoriesList();
	    	final String dirOfUser = userCreatedEvent.getDirectory().getName();
	    	if(enable2FAForDirectoryList.contains(dirOfUser))
	    	{
	    		enable2FAForUsersList.add(username);
				settings.setEnable2FAForUsersList(enable2FAForUsersList);
				removeFromDisableList(username);
				LOGGER.debug("User added to enable list based on directory: " + dirOfUser);
	    	}
	    	// Re-checked because the directory branch above may just have added the user; getting
	    	// past it means the directory is not enabled, and the user is then added to the
	    	// disable list only if not already there.
	    	if(!enable2FAForUsersList.contains(username))
	    	{
				List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
				if (!disable2FAForUsersList.contains(username)) {
					LOGGER.debug("User added to disable list.");
					disable2FAForUsersList.add(username);
					settings.setDisable2FAForUsersList(disable2FAForUsersList);
	    		}
	    	  }
   	    }
	    }
		
	}

	@EventListener
	public void onGroupCreatedEvent(final GroupCreatedEvent groupCreatedEvent) {
		LOGGER.debug("Group Created : " + groupCreatedEvent.getGroup().getName());
		final String groupName = groupCreatedEvent.getGroup().getName();

		final String dirOfGroup = groupCreatedEvent.getDirectory().getName();		
		List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
		List<String> enable2FAForDirectoryList = settings.getEnable2FAForDirectoriesList();
		
		// Only groups created in a directory listed for 2FA join the enabled group list; e.g.
		// group "devs" created in directory "Internal" is added when "Internal" is listed, and
		// ignored otherwise.
		if(dirOfGroup!=null && enable2FAForDirectoryList.contains(dirOfGroup))
		{
			enable2FAForGroupsList.add(groupName);
			settings.setEnable2FAForGroupsList(enable2FAForGroupsList);
			LOGGER.debug("Group added to enable list based on directory: " + dirOfGroup);
		}
	}

	
	@EventListener
	public void onGroupMembershipCreatedEvent(GroupMembershipCreatedEvent groupMembershipCreatedEvent) {
		LOGGER.debug("Group Membership Created : " + groupMembershipCreatedEvent.getEntityName());
		final String username = groupMembershipCreatedEvent.getEntityName();
		final String groupName = groupMembershipCreatedEvent.getGroupName();
		List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
		// Add the user to the enabled list if 2FA is enabled for the group and the user is not already enabled
		if (!settings.getEnable2FAForUsersList().contains(username)&&enable2FAForGroupsList.contains(groupName))
		{
    	List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
    	if (!enable2FAForUsersList.contains(username)) {
    		enable2FAForUsersList.add(username);
    		}
    		settings.setEnable2FAForUsersList(enable2FAForUsersList);
    		// Keeps the user off both lists at once, the same as the other enable paths.
    		removeFromDisableList(username);
    	}
	}

	@EventListener
	public void onGroupMembershipDeletedEvent(GroupMembershipDeletedEvent groupMembershipDeletedEvent) {
		LOGGER.debug("Group Membership Deleted : " + groupMembershipDeletedEvent.getEntityName());
		final String username = groupMembershipDeletedEvent.getEntityName();
		final String groupName = groupMembershipDeletedEvent.getGroupName();
		List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
		List<String> enable2FAUsersList = settings.getEnable2FAForUsersList();
		List<String> disable2FAUsersList = settings.getDisable2FAForUsersList();
		// only act if the user is enabled and 2FA is enabled for the removed group
		
		if(enable2FAUsersList.contains(username)&&enable2FAForGroupsList.contains(groupName)){	    
		    // The user stays enabled while any other 2FA group remains. A group is not counted
		    // when its name equals the removed group's name, ignoring case, so the removed
		    // group is skipped even if still returned.
		    List<String> groups=pluginConfiguration.getUsersGroup(username);
		    // Set to true as soon as one other group of the user is still a 2FA group; e.g. a user
		    // in "devs" and "ops", both enabled, who leaves "devs" finds "ops" and stays enabled.
		    Boolean flag =false;
			Iterator<String> itr = groups.iterator();
			while (itr.hasNext()) {
				String group_name = itr.next();
				if (enable2FAForGroupsList.contains(group_name) && !StringUtils.equalsIgnoreCase(groupName, group_name)) {
					flag=true;
					break;
				}
			}
			if(!BooleanUtils.toBoolean(flag))
			{
				LOGGER.debug("Removing user from Enabled list");
				// removeAll with a singleton drops every copy of the name, where List.remove would
				// drop only the first. The enable list records no reason for an entry, so any
				// listed user who loses their last 2FA group is moved to the disable list.
				enable2FAUsersList.removeAll(Collections.singleton(username));
				settings.setEnable2FAForUsersList(enable2FAUsersList);
				disable2FAUsersList.add(username);
				settings.setDisable2FAForUsersList(disable2FAUsersList);
	
			}
			else
			{
				LOGGER.debug("User is part of other group for which 2FA is enabled");
			}
		}
	}
	
	
	@EventListener
	public void onUserDelete(UsersDeletedEvent usersDeletedEvent) {
		LOGGER.debug("Deleted Users : " + usersDeletedEvent.getDirectory());
		// Each deleted name is passed to deleteUserAction, then its mobile-number entry is
		// removed; the map is read again and written back for every user.
		for (String username : usersDeletedEvent.getUsernames()) {
			settings.deleteUserAction(username);
			Map<String, String> configuredMobileNumbers = settings.getConfiguredMobileNumbers();
			configuredMobileNumbers.remove(username);
			settings.setConfiguredMobileNumbers(configuredMobileNumbers);
		}
	}
	
	@EventListener
	public void onGroupDelete(GroupDeletedEvent groupDeletedEvent) {

		String groupName = groupDeletedEvent.getGroupName();
		LOGGER.debug("Deleting Group : " +groupName);
		// All cleanup for the deleted group is left to the settings' deleteGroupAction.
		settings.deleteGroupAction(groupName);

	}
	
	
	@EventListener
	public void onUserRename(UserRenamedEvent userRenamedEvent) {
		LOGGER.debug("UserRenamedEvent called");
		String oldUsername = userRenamedEvent.getOldUsername();
		String newUsername = userRenamedEvent.getUser().getName();
		// Per-user settings are stored under the new name before the old key is removed, so the
		// entry exists under one of the two names at every step.
		MoTwoFactorCommonUserSettings oldUserTwoFactorSettings = settings.getUserSettings(oldUsername);
		
		settings.setUserSettings(newUsername, oldUserTwoFactorSettings);
		settings.removeUserSettings(oldUsername);
		
		List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
		// The name moves within whichever list holds it. If the old name was on the enable list,
		// the new one goes there and off the disable list; in every other case the new name ends
		// up on the disable list, even when the old name was on neither list.
		if(enable2FAForUsersList.contains(oldUsername)){
			enable2FAForUsersList.remove(oldUsername);
			if (!enable2FAForUsersList.contains(newUsername)) {
				enable2FAForUsersList.add(newUsername);
			}
			settings.setEnable2FAForUsersList(enable2FAForUsersList);
			removeFromDisableList(newUsername);
		} else {
			List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
			disable2FAForUsersList.remove(oldUsername);
			if (!disable2FAForUsersList.contains(newUsername)) {
				disable2FAForUsersList.add(newUsername);
			}
			settings.setDisable2FAForUsersList(disable2FAForUsersList);
		}
		
		List<String> configuredUsers=settings.getListOf2FAConfiguredUsers();
		// The configured-users list is changed only when it held the old name.
		if(configuredUsers.contains(oldUsername))
		{
			configuredUsers.remove(oldUsername);
			if(!configuredUsers.contains(newUsername))
			{
				configuredUsers.add(newUsername);
			}
			settings.setListOf2FAConfiguredUsers(configuredUsers);
		}
		
		Map<String, String> lockedUserDetails= settings.getLockedUserDetails();
		// The lock entry moves only when the new name has none; if the new name already has one,
		// the old entry is dropped and the existing one kept. E.g. a locked "jdoe" renamed to
		// "john.doe" leaves a single entry under "john.doe".
		if(lockedUserDetails.containsKey(oldUsername))
		{
			String userDetails=lockedUserDetails.get(oldUsername);
			lockedUserDetails.remove(oldUsername);
			if(!lockedUserDetails.containsKey(newUsername))
			{
				lockedUserDetails.put(newUsername, userDetails);
			}
			settings.setLockedUserDetails(lockedUserDetails);
		}
	}
	
	
	/** A user put on the enable list is taken off the disable list, as MoTwoFactorAjaxCallsEditServlet.performEnable2FAForUser does. */
	private void removeFromDisableList(String username) {
		List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
		// removeAll with a singleton removes every occurrence of the name, not just the first.
		disable2FAForUsersList.removeAll(Collections.singleton(username));
		settings.setDisable2FAForUsersList(disable2FAForUsersList);
	}

	public MoTwoFactorCommonPluginSettings getSettings() {
		return settings;
	}

	/**
	 * Handlers read settings through this field, so a replacement applies to every handler from
	 * the next event on.
	 */
	public void setSettings(MoTwoFactorCommonPluginSettings settings) {
		this.settings = settings;
	}

	public MoTwoFactorPluginConfiguration getPluginConfiguration() {
		return pluginConfiguration;
	}

	public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}

	
}
