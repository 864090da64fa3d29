/*
 * Serves an admin page for an offline license file. GET renders the page with the current license
 * state for a logged-in user and otherwise redirects to the base URL. POST reads the uploaded
 * file's text, validates it against the base URL, stores it in settings if it passes, and renders
 * the same page with the outcome. Both methods fill the template context from the same settings,
 * offline license settings and handler. POST reads the upload through the Struts action context,
 * not through the request passed to it.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;

/*
    using this servlet admin can upload an offline license file, which is validated and stored.
 */
public class MoTwoFactorHandleUploadedLicense extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorHandleUploadedLicense.class);
    /**
     * Both GET and POST render this one template, so a page load and an upload produce the same
     * page.
     */
    private static String Handled_UPLOADED_LICENSE_VM = "/templates/com/lanvirio/twofactor/bamboo/offlineLicenseConfiguration.vm";

    private MoTwoFactorCommonPluginSettings settings;
    private MoOfflineLicenseSettings offlineLicenseSettings;
    /**
     * Overwritten on each upload by handleUploadedLicense with the first file of the "licenseFile"
     * field.
     */
    private UploadedFile licenseFile;
    private final TemplateRenderer renderer;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;

    public MoTwoFactorHandleUploadedLicense(MoTwoFactorCommonPluginSettings settings,
                                   MoOfflineLicenseSettings offlineLicenseSettings,
                                   TemplateRenderer renderer,
                                   MoTwoFactorPluginConfiguration pluginConfiguration,
                                   MoTwoFactorPluginHandler pluginHandler) {
        this.settings = settings;
        this.offlineLicenseSettings = offlineLicenseSettings;
        this.renderer = renderer;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
    }

    @Override
    public void doGet(HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException {
        // A blank or null username is treated as not logged in and leads to the redirect below
        // instead of a render.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            HashMap<String, Object> context = new HashMap<String, Object>();
            context.put("isLicenseConfigured",offlineLicenseSettings.getIsValidLicenseFileConfigured());
            context.put("isDatacenter",offlineLicenseSettings.isDatacenter());
            // daysLeft and daysLeftToExpire get the same computed value under two keys; POST sets
            // only daysLeft.
            context.put("daysLeft",offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate()));
            context.put("daysLeftToExpire",offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate()));
            // Only the text before the first space of the stored expiry date is shown, so a value
            // like "A B" becomes "A".
            context.put("licenseExpiryDate",offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0]);
            context.put("settings",settings);
            context.put("req",request);
            context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
            context.put("pagesAccessibleToUser", pluginHandler.getUserAccessiblePages());
            context.put("isAdmin", pluginHandler.isSystemAdministrator());
            response.setContentType("text/html;charset=utf-8");
            renderer.render(Handled_UPLOADED_LICENSE_VM, context, response.getWriter());
        } else {
            LOGGER.debug("user is not logged in " );
            response.sendRedirect(pluginConfiguration.getBaseUrl());

        }
    }

    /**
     * Always renders the page: isLicenseConfigured is TRUE only when a non-empty key was read and
     * passed validation, and FALSE for an empty read, a failed validation or any exception.
     */
    public void doPost(HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException {
        HashMap<String, Object> context = new HashMap<String, Object>();
        try {
               LOGGER.debug("Do post is called from MoTwoFactorHandleUploadedLicense");
               String licenseKey = handleUploadedLicense();
               if (StringUtils.isNotEmpty(licenseKey)) {
                       if (offlineLicenseSettings.validateOfflineLicense(licenseKey, pluginConfiguration.getBaseUrl())) {
                           // The key is saved only after validation succeeds, so a rejected upload
                           // leaves any previously stored key unchanged.
                           settings.setOfflineLicenseKey(licenseKey);
                           context.put("isLicenseConfigured",Boolean.TRUE);
                       } else {
                           context.put("isLicenseConfigured",Boolean.FALSE);
                       }
               } else {
                   LOGGER.error("Error in Uploading License key.");
                   context.put("isLicenseConfigured",Boolean.FALSE);
               }
        } catch (Exception e) {
            LOGGER.error("Error in Uploading License key:", e);
            context.put("isLicenseConfigured",Boolean.FALSE);
        }
        // These entries are added after the try block, so the template receives them whatever the
        // upload outcome.
        context.put("isDatacenter",offlineLicenseSettings.isDatacenter());
        context.put("daysLeft",offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate()));
        context.put("licenseExpiryDate",offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0]);
        context.put("settings",settings);
        context.put("req",request);
        context.put("multiLingualSupportToggle", settings.getMultiLingualSupportToggle());
        context.put("pagesAccessibleToUser", pluginHandler.getUserAccessiblePages());
        context.put("isAdmin", pluginHandler.isSystemAdministrator());
        response.setContentType("text/html;charset=utf-8");
        renderer.render(Handled_UPLOADED_LICENSE_VM, context, response.getWriter());

    }

    /**
     * Returns the file's full text, or null when the field is absent, its first entry is null, or
     * reading fails.
     */
    public String handleUploadedLicense() {
        try {
            // If the current Struts request is not a multipart wrapper, the cast throws, the catch
            // below handles it, and null is returned.
            MultiPartRequestWrapper wrapper = (MultiPartRequestWrapper) ServletActionContext.getRequest();
            if (wrapper.getFiles("licenseFile") == null) {
                LOGGER.error("Unable to find License file.");
                return null;
            }

            // Only the first file under the field is read; an empty array throws an index
            // exception, which the catch turns into null.
            licenseFile = wrapper.getFiles("licenseFile")[0];
            if(licenseFile==null)
            {
                return null;
            }
            // The uploaded content is opened as a File, and try-with-resources closes the stream
            // even when reading throws.
            try (FileInputStream inputStream = new FileInputStream((File)licenseFile.getContent())) {
                String licenseKey = IOUtils.toString(inputStream);
                return licenseKey;
            }
        } catch (Exception e) {
            // Only the exception message is logged here, without a stack trace, unlike the error
            // logging in doPost.
            LOGGER.error("Error occured while processing the file: " + e.getMessage());
            return null;
        }
    }


}
