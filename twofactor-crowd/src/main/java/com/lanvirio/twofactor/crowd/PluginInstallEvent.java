/*
 * Creates the return-to cookie's encryption keys once Spring has built the bean:
 * afterPropertiesSet calls generateSSOEncryptionKeys, which writes into the static encryptionKeys
 * map. Each call replaces both entries, so a key made by an earlier call is no longer in the map.
 * destroy only logs.
 */
package com.lanvirio.twofactor.crowd;

import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Runs once the plugin's Spring context has created it: generates the keys that encrypt the
 * return-to cookie.
 */
public class PluginInstallEvent implements InitializingBean, DisposableBean {

    private static Log LOGGER = LogFactory.getLog(PluginInstallEvent.class);

    /**
     * A static map shared by all instances: "currentKey" and "previousKey", each [key, expiry in
     * epoch millis].
     */
    public static Map<String, List<String>> encryptionKeys;

    private MoTwoFactorCrowdPluginSettings pluginSettings;

    public PluginInstallEvent(MoTwoFactorCrowdPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.debug("PluginInstallEvent afterPropertiesSet Called");
        generateSSOEncryptionKeys();
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.debug("destroy method called");
    }

    /**
     * A new current key, valid for two minutes, on every start; the previous key is expired from
     * the start.
     */
    public void generateSSOEncryptionKeys() {
        // The map is created only on the first call. Later calls, from any instance, keep the same
        // map and overwrite its two entries.
        if (encryptionKeys == null) {
            encryptionKeys = new HashMap<>();
        }
        List<String> currKeyDetails = new ArrayList<>();
        // Each key is a 16-character string from MoTwoFactorUtility.generateRandomString, stored
        // as text beside its expiry.
        currKeyDetails.add(MoTwoFactorUtility.generateRandomString(16));
        // 60 × 2000 = 120,000 ms. For example, a start at epoch millis 1,000,000 stores the expiry
        // "1120000".
        currKeyDetails.add(String.valueOf(Calendar.getInstance().getTimeInMillis() + (60 * 2000)));
        encryptionKeys.put("currentKey", currKeyDetails);

        List<String> prevKeyDetails = new ArrayList<>();
        prevKeyDetails.add(MoTwoFactorUtility.generateRandomString(16));
        // An expiry of "0" is epoch millis 0, which is earlier than any current time.
        prevKeyDetails.add(String.valueOf(0));
        encryptionKeys.put("previousKey", prevKeyDetails);
    }
}
