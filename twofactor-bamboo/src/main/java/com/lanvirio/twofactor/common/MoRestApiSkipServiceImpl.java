/*
 * Keeps one ActiveObjects row per user whose text column holds a JSON map from IP address to the
 * epoch millisecond it was first recorded, encrypted with the caller's userKey. add creates the
 * row when needed and inserts an IP only if absent, so a window starts at first sight and later
 * adds do not renew it. canSkip decrypts the map, purges entries older than durationHours and
 * answers true while the asked IP is still inside its window. All map reads and writes pass
 * through loadMap and saveMap, which log errors instead of throwing.
 */
package com.lanvirio.twofactor.common;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvirio.twofactor.common.dto.MoRestApiEntity;
import com.lanvirio.twofactor.common.utility.MoTwoFactorUtility;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoRestApiSkipServiceImpl implements MoRestApiSkipService {

	private static final Log LOGGER =
            LogFactory.getLog(MoRestApiSkipServiceImpl.class);
	
	/**
	 * ObjectMapper is thread-safe once configured, so one shared instance serves every call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
		
	private final ActiveObjects ao;
	
	public MoRestApiSkipServiceImpl(final ActiveObjects ao) 
	{
		this.ao = ao;
	}

	@Override
	public boolean canSkip(String userId, String userKey,String username, String ip, int durationHours) {
		
		LOGGER.debug("Inside CanSkip - userId=" + userId + ", username=" + username + ", ip=" + ip + ", durationHours=" + durationHours);
		
		// Any blank id, key or IP, or a non-positive window, answers false without a database
		// read; userId alone selects the row, and userKey only decrypts it.
		if(StringUtils.isBlank(userId) || StringUtils.isBlank(userKey) || StringUtils.isBlank(ip) || durationHours <= 0)
		{
			LOGGER.debug("CanSkip returning false - invalid parameters !!");
			return false;
		}
		
		try
		{
			MoRestApiEntity e = find(userId);
			
			if (e == null)
			{
				LOGGER.debug("No skip entity found for userId");
				return false;
			}
	        
			Map<String, Long> map = loadMap(e, userKey,username);
			long now = Instant.now().toEpochMilli();
			// The 60L literal makes the arithmetic long, so 24 hours gives 86,400,000 ms without
			// int overflow.
			long durationMs = durationHours*60L*60*1000L;
			boolean modified = false;
			if(!map.isEmpty()) 
			{
				// An explicit iterator lets expired entries be removed during the loop; removing
				// through the map would throw ConcurrentModificationException. Example: firstSeen
				// 1,000,000 with a 1-hour window expires once now passes 4,600,000.
				for(Iterator<Map.Entry<String,Long>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, Long> entry = iterator.next();
		            long firstSeen = entry.getValue();
		            long globalExpiry = firstSeen + durationMs;
		            if (now > globalExpiry) {
		                LOGGER.debug("Deleting expired IP entry ip=" + entry.getKey() + " firstSeen=" + firstSeen + " expiry=" + globalExpiry + " now=" + now);
		                iterator.remove();
		                modified = true;
		            }
		        }
				// The map is written back only when something was purged, so a plain check does
				// not re-encrypt and save.
				if(modified) {
	        		LOGGER.debug("Delete expired entries");
					saveMap(e, map, userKey,username);
				}
			}

	        // An IP that was never recorded or was just purged gets no skip.
	        Long first = map.get(ip);
	        if (first == null) return false;

	        // The window is measured from the first recording, so repeated successful checks do
	        // not extend it.
	        long expiry = first + durationMs;
	        if (now <= expiry) return true;

	        map.remove(ip);
	        saveMap(e, map, userKey,username);
	        
		} catch (IllegalStateException ise) {
            LOGGER.debug("IllegalStateException during canSkip for user=" + username
                    + " - " + ise.getMessage());
        } catch (Exception ex) {
            LOGGER.warn("Error evaluating canSkip for user=" + username + " ip=" + ip, ex);
        }
		LOGGER.debug("CanSkip returning false (end of method) for user=" + username);
		return false;
	}

	@Override
	public void add(String userId, String userKey, String username, String ip) {
		
		LOGGER.debug("Inside Add for Addition of Entry");
		
		// No duration is taken here; the window length is applied only when canSkip checks.
		if(StringUtils.isBlank(userId) || StringUtils.isBlank(userKey) || StringUtils.isBlank(ip))
		{
			LOGGER.debug("Add failed - invalid parameters");
			return;
		}
		
		try
		{
		    // Lookup, creation and the read-modify-write of the map run in one transaction.
		    ao.executeInTransaction(() ->
		    {
		        MoRestApiEntity e = find(userId);
		        
		        if (e == null)
		        {
		        	LOGGER.debug("Creating new skip entity for userId=" + userId);
		        	try
		        	{
		        		// A new row starts with an empty JSON object encrypted under this userKey.
		        		e = ao.create(MoRestApiEntity.class, new DBParam("USER_ID", userId),
		        			new DBParam("REST_CALL_FINGERPRINT", MoTwoFactorUtility.encryptString(toJson(Collections.emptyMap()), userKey)));
		        	}
		        	catch(Exception ex)
		        	{
		        		LOGGER.warn("Initial create failed");
		        		// another request may have created the row in the meantime
		        		e = find(userId);
		        		// If the row still cannot be found, the original error is rethrown, ending
		        		// the transaction and reaching the outer catch.
		        		if (e == null) throw ex;
		        	}
		        }
		        else
		        {
		        	LOGGER.debug("Found existing skip entity for userId=" + userId);
		        }
		        
		        Map<String, Long> map = loadMap(e, userKey,username);
		        long currentTime = Instant.now().toEpochMilli();
		        // putIfAbsent keeps an existing first-seen time rather than resetting it.
		        map.putIfAbsent(ip, currentTime);
		        saveMap(e, map, userKey,username);
		        return null;
		    });
		}
		catch (IllegalStateException ise)
		{
		    LOGGER.warn("IllegalStateException during add for user=" + username + " - " + ise.getMessage());
		}
		catch(Exception ex)
		{
			LOGGER.warn("Failed to add skip window for user=" + username + " ip=" + ip, ex);
		}
	}

	@Override
	public void deleteUser(final String userId) 
	{
		if(StringUtils.isBlank(userId)) 
		{
			return;
		}
		
		// Unlike add, this method catches nothing, so database errors reach the caller.
		ao.executeInTransaction(() -> {
			MoRestApiEntity e = find(userId);
			
			if(e != null) 
			{
				ao.delete(new RawEntity[]{e});
			}
			return null;
		});
	}
	
	 private MoRestApiEntity find(String userId) 
	 {
		Query q = Query.select().where("USER_ID = ?", userId);
		MoRestApiEntity[] arr = ao.find(MoRestApiEntity.class, q);
		if(arr.length > 0) 
		{
			LOGGER.debug("Record details Found");
		}
		else 
		{
			LOGGER.debug("No matching record found for userId " + userId);
		}
		// USER_ID is unique, so at most one row is expected; null means the user has none.
		return arr.length == 0 ? null : arr[0];
	}

	private Map<String, Long> loadMap(final MoRestApiEntity e,String userKey, final String username)
	{
		try 
		{
			final String enc = e.getRestCallFingerprint();
			
			// A blank stored value, blank decrypted text or any failure all yield a fresh mutable
			// map, so callers can always change the result.
			if(StringUtils.isBlank(enc))
			{
				return new HashMap<>();
			}
			
			final String json = MoTwoFactorUtility.decryptString(enc, userKey);
			
			if(StringUtils.isBlank(json)) 
			{
				return new HashMap<>();
			}
			
			return MAPPER.readValue(json, new TypeReference<Map<String, Long>>() {});
		}
		catch(Exception ex)
		{
			LOGGER.error("Failed to load skip map for user=" + username, ex);
			return new HashMap<>();
		}
	}
	
	private void saveMap(MoRestApiEntity e, Map<String, Long> map, String userKey ,String username) 
	{
		try 
		{
			String json = toJson(map);
			e.setRestCallFingerprint(MoTwoFactorUtility.encryptString(json, userKey));
			// ActiveObjects writes setter changes only on save(); a failure here is logged and the
			// caller cannot tell the write did not happen.
			e.save();
		}
		catch(Exception ex) 
		{
			LOGGER.error("Failed to save skip map for user=" + username, ex);
		}
	}
	private String toJson(Map<String, Long> map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (Exception e) {
            // A serialization failure falls back to the text of an empty JSON object.
            return "{}";
        }
    }
	
}
