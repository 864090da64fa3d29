package com.lanvirio.twofactor.bamboo;

import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Monitor a specific spring event listener so that the 2FA plugin can know when the
 * started and monitor when it has been deleted.
 *
 **/
public class MoTwoFactorPluginInstallEvent implements InitializingBean, DisposableBean {

    /**
     * Class level logger
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorPluginInstallEvent.class);

    /**
     * {@link MoTwoFactorCommonPluginSettings}
     */
    private MoTwoFactorCommonPluginSettings settings;

    /**
     * Constructor
     *
     * @param settings {@link MoTwoFactorCommonPluginSettings}
     */
    public MoTwoFactorPluginInstallEvent(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    /**
     * Callback method called when the spring Context is destroyed
     *
     * @throws Exception
     */
    @Override
    public void destroy() throws Exception {
        LOGGER.debug("destroy method called");
    }

    /**
     * Callback method called when the spring event gets fired.
     *
     * @throws Exception
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.debug("MoTwoFactorPluginInstallEvent afterPropertiesSet Called");
        // The SSO keys are regenerated on every start. The user encryption key is created once and
        // kept afterwards.
        generateSSOEncryptionKeys();
        generateUserEncryptionKey();
    }


    /**
     * A static map shared by all instances. Each value is [key, expiry in epoch millis].
     */
    public static HashMap<String, List<String>> encryptionKeys;

    /**
     * generating userEncryptionKey
     */
    public void generateUserEncryptionKey() {
        // A key is generated only when none is stored, so data encrypted with an existing key
        // stays readable across restarts.
        if (settings.getUserEncryptionKey().isEmpty()) {
            LOGGER.debug("generating userEncryptionKey");
            String key = MoTwoFactorUtility.generateRandomString(16);
            settings.setUserEncryptionKey(key);
        }
    }
    /**
     * generating SSOEncryptionKeys
     */
    public void generateSSOEncryptionKeys() {
        if(encryptionKeys == null){
            encryptionKeys = new HashMap<>();
        }
        List<String> currKeyDetails = new ArrayList<>();
        String currentEncryptionKey = MoTwoFactorUtility.generateRandomString(16);
        Calendar calendar = Calendar.getInstance();
        // The current key expires 60 * 2000 = 120000 ms, i.e. two minutes, after generation.
        long validUntilTime = calendar.getTimeInMillis() + (60 * 2000);
        currKeyDetails.add(currentEncryptionKey);
        currKeyDetails.add(String.valueOf(validUntilTime));
        encryptionKeys.put("currentKey", currKeyDetails);

        List<String> prevKeyDetails = new ArrayList<>();
        prevKeyDetails.add("BAMBOO2FASSOSUCCESS");
        // An expiry of 0 means the previous-key entry is already expired from the start.
        prevKeyDetails.add(String.valueOf(0));
        encryptionKeys.put("previousKey", prevKeyDetails);
    }
}
