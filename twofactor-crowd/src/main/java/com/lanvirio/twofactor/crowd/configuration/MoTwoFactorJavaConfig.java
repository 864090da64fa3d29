/*
 * Spring Java configuration that builds this plugin's object graph inside the Crowd host. Host
 * services (user, directory, mail, property, license, scheduling, persistence, i18n) are pulled
 * from the OSGi service registry as beans. The plugin's own settings, handlers, services and event
 * classes are then created from them by constructor injection, and Spring derives the creation
 * order from the parameter types. Two of those objects, the audit log scheduler and the license
 * updater, are also published back to OSGi as LifecycleAware services so the host can drive their
 * start-up.
 */
package com.lanvirio.twofactor.crowd.configuration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.mail.MailManager;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.ModuleFactoryBean;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.PluginAccessorBean;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.twofactor.crowd.MoTwoFactorCrowdPluginSettings;
import com.lanvirio.twofactor.crowd.migration.MoTwoFactorMigrationEvent;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.crowd.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.crowd.PluginInstallEvent;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.service.MoAdminsAuditService;
import com.lanvirio.twofactor.crowd.common.service.MoAdminsAuditServiceImpl;
import com.lanvirio.twofactor.crowd.common.service.MoLogEntityService;
import com.lanvirio.twofactor.crowd.common.service.MoLogEntityServiceImpl;
import com.lanvirio.twofactor.crowd.eventlistener.MoTwoFactorUserEvent;
import com.lanvirio.twofactor.crowd.scheduler.AuditLogScheduler;
import com.lanvirio.twofactor.crowd.scheduler.UpdateLicenseService;
import com.lanvirio.twofactor.crowd.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.crowd.webauthn.MoPluginManager;
import com.lanvirio.twofactor.webauthn.MoSettings;
import com.lanvirio.twofactor.crowd.webauthn.dto.Credential;
import com.lanvirio.twofactor.crowd.webauthn.servlets.DataStore;
import com.lanvirio.twofactor.crowd.webauthn.servlets.MoSecureUtil;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ModuleFactoryBean.class,PluginAccessorBean.class})
public class MoTwoFactorJavaConfig {

    // Each import method looks up the host's existing service of that type through the OSGi
    // registry instead of building one. A @Bean method does not need to be public, so the
    // package-private methods here register their beans like the public ones.
    @Bean
    CrowdService crowdService(){return OsgiServices.importOsgiService(CrowdService.class);}

    @Bean
    public UserManager userManager(){ return OsgiServices.importOsgiService(UserManager.class); }

    @Bean
    public TemplateRenderer templateRenderer(){ return OsgiServices.importOsgiService(TemplateRenderer.class); }

    @Bean
    public ApplicationProperties applicationProperties(){ return OsgiServices.importOsgiService(ApplicationProperties.class); }

    @Bean
    public DirectoryManager directoryManager(){ return OsgiServices.importOsgiService(DirectoryManager.class); }

    @Bean
    public PluginSettingsFactory pluginSettingsFactory() { return OsgiServices.importOsgiService(PluginSettingsFactory.class);}

    @Bean
    public I18nHelper i18nHelper(){
        return OsgiServices.importOsgiService(I18nHelper.class);
    }

    @Bean
    public LicenseHandler licenseHandler(){
       return OsgiServices.importOsgiService(LicenseHandler.class);
    }

    @Bean
    public PropertyManager propertyManager(){
        return OsgiServices.importOsgiService(PropertyManager.class);
    }

    @Bean
    public MailManager mailManager(){
        return OsgiServices.importOsgiService(MailManager.class);
    }

    @Bean
    ApplicationManager applicationManager(){
        return OsgiServices.importOsgiService(ApplicationManager.class);
    }

    @Bean
    LoginUriProvider loginUriProvider() { return OsgiServices.importOsgiService(LoginUriProvider.class); }

    @Bean
    public TransactionTemplate transactionTemplate(){ return OsgiServices.importOsgiService(TransactionTemplate.class); }

    @Bean
    public ActiveObjects activeObjects(){ return OsgiServices.importOsgiService(ActiveObjects.class);}

    @Bean
    public PluginScheduler pluginScheduler() {
        return OsgiServices.importOsgiService(PluginScheduler.class);
    }

    @Bean
    public I18nResolver i18nResolver(){return OsgiServices.importOsgiService(I18nResolver.class); }

    @Bean
    public PluginLicenseManager pluginLicenseManager(){return OsgiServices.importOsgiService(PluginLicenseManager.class); }

    // PluginSettings is imported as a service on its own and is also handed, together with the
    // factory, to each of the three settings classes below.
    @Bean
    public PluginSettings pluginSettings() { return OsgiServices.importOsgiService(PluginSettings.class); }

    // Built only from host services, this common settings object is the shared state that most
    // plugin beans below take. It is created before any of them whatever the method order in this
    // class.
    @Bean
    public MoTwoFactorCommonPluginSettings moTwoFactorCommonPluginSettings(PluginSettingsFactory pluginSettingsFactory, PluginSettings pluginSettings){
        return new MoTwoFactorCommonPluginSettings(pluginSettingsFactory,pluginSettings);
    }

    // Needs the common settings bean, so Spring builds that one first.
    @Bean
    public MoTwoFactorPluginConfiguration moTwoFactorPluginConfiguration(UserManager userManager, CrowdService crowdService, PropertyManager propertyManager, ApplicationProperties applicationProperties, MoTwoFactorCommonPluginSettings pluginSettings){
        return new MoTwoFactorPluginConfiguration(userManager,crowdService,propertyManager,applicationProperties,pluginSettings);
    }

    // Crowd-specific settings sit on top of both the common settings and the plugin configuration,
    // and also read the license handler and property manager.
    @Bean
    public MoTwoFactorCrowdPluginSettings moTwoFactorCrowdPluginSettings(PluginSettingsFactory pluginSettingsFactory,PluginSettings pluginSettings,MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginConfiguration pluginConfiguration, LicenseHandler licenseHandler, PropertyManager propertyManager){
        return new MoTwoFactorCrowdPluginSettings(pluginSettingsFactory,pluginSettings,settings,pluginConfiguration,licenseHandler,propertyManager);
    }

    // The handler has the widest set of dependencies, including the audit and log services, so
    // those services, the configuration and both settings beans all exist before it. MoSecureUtil,
    // the audit scheduler, the license updater and the migration event all take this one instance.
    @Bean
    public MoTwoFactorPluginHandler moTwoFactorPluginHandler(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager, CrowdService crowdService, MoTwoFactorCrowdPluginSettings pluginSettings, MailManager mailManager, TransactionTemplate transactionTemplate, MoAdminsAuditService moAdminsAuditService, MoLogEntityService moLogEntityService, DirectoryManager directoryManager, ApplicationManager applicationManager){
        return new MoTwoFactorPluginHandler(settings, pluginConfiguration,userManager,crowdService,pluginSettings,mailManager,transactionTemplate,moAdminsAuditService,moLogEntityService,directoryManager,applicationManager);
    }

    // The audit service and the log service below both persist through the shared ActiveObjects
    // instance and read the common settings.
    @Bean
    public MoAdminsAuditServiceImpl moAdminsAuditServiceImpl(ActiveObjects activeObjects, MoTwoFactorCommonPluginSettings settings){
        return new MoAdminsAuditServiceImpl(activeObjects,settings);
    }

    @Bean
    public MoLogEntityServiceImpl moLogEntityServiceImpl(ActiveObjects activeObjects, MoTwoFactorCommonPluginSettings settings){
        return new MoLogEntityServiceImpl(activeObjects,settings);
    }

    // MoSettings uses the factory and settings directly rather than the common settings bean, and
    // adds i18n and user lookup.
    @Bean
    public MoSettings moSettings(PluginSettingsFactory pluginSettingsFactory,PluginSettings pluginSettings,ApplicationProperties applicationProperties,I18nResolver i18nResolver,UserManager userManager){
        return new MoSettings(pluginSettingsFactory,pluginSettings,applicationProperties,i18nResolver,userManager);
    }

    // Because it takes the plugin handler, this bean is created only after the whole handler chain
    // above.
    @Bean
    public MoSecureUtil moSecureUtil(MoSettings moSettings, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler){
        return new MoSecureUtil(moSettings,settings,pluginHandler);
    }

    @Bean
    public MoPluginManager moPluginManager(PluginLicenseManager pluginLicenseManager){
        return new MoPluginManager(pluginLicenseManager);
    }

    // The data store combines MoSettings with MoPluginManager, which wraps the plugin license
    // manager.
    @Bean
    public DataStore dataStore(I18nResolver i18nResolver, MoSettings moSettings, MoPluginManager moPluginManager){
        return new DataStore(i18nResolver,moSettings,moPluginManager);
    }

    // The scheduler is created as an ordinary bean here; on its own it is not visible to the host.
    @Bean
    public AuditLogScheduler auditLogScheduler(MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginHandler pluginHandler,MoTwoFactorPluginConfiguration pluginConfiguration,PluginScheduler pluginScheduler,MoLogEntityService moLogEntityService) {
        return new AuditLogScheduler(settings,pluginHandler,pluginConfiguration,pluginScheduler,moLogEntityService);
    }
    // Publishing the scheduler under the LifecycleAware interface lets the SAL lifecycle manager
    // find it and call its start-up hook once the host is ready. The FactoryBean yields the
    // ServiceRegistration that holds the export. Without this bean the scheduler would be
    // constructed but never started by the host.
    @Bean
    public FactoryBean<ServiceRegistration> registerAuditLogScheduler(AuditLogScheduler auditLogScheduler) {
        return OsgiServices.exportOsgiService(auditLogScheduler, ExportOptions.as(LifecycleAware.class));
    }

    // The license updater takes the Crowd-specific settings rather than the common ones, along
    // with the host scheduler and the plugin handler.
    @Bean
    public UpdateLicenseService updateLicenseService(MoTwoFactorCrowdPluginSettings settings, PluginScheduler pluginScheduler, MoTwoFactorPluginHandler pluginHandler) {
        return new UpdateLicenseService(settings,pluginScheduler,pluginHandler);
    }

    // The export is the same as for the audit scheduler: the license updater is exposed only as
    // LifecycleAware so the host triggers its start.
    @Bean
    public FactoryBean<ServiceRegistration> registerUpdateLicenseService(UpdateLicenseService updateLicenseService) {
        return OsgiServices.exportOsgiService(updateLicenseService, ExportOptions.as(LifecycleAware.class));
    }

    // PluginInstallEvent depends only on the Crowd-specific settings, so it can be created as soon
    // as that chain exists.
    @Bean
    public PluginInstallEvent pluginInstallEvent(MoTwoFactorCrowdPluginSettings settings) {
        return new PluginInstallEvent(settings);
    }

    // The migration event receives the same handler and common settings instances used by the rest
    // of the plugin.
    @Bean
    public MoTwoFactorMigrationEvent moTwoFactorMigrationEvent(MoTwoFactorCommonPluginSettings settings,MoTwoFactorPluginHandler pluginHandler) {
        return new MoTwoFactorMigrationEvent(settings,pluginHandler);
    }

    // The user event needs the configuration bean, which is built from the user manager, crowd
    // service, property manager, application properties and common settings.
    @Bean
    public MoTwoFactorUserEvent moTwoFactorUserEvent(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration) {
        return new MoTwoFactorUserEvent(settings, pluginConfiguration);
    }

    // The utility takes no dependencies, so Spring can create it at any point.
    @Bean
    public MoTwoFactorUtility moTwoFactorUtility() { return new MoTwoFactorUtility(); }

    // A single shared Credential is registered, so every class that injects Credential receives
    // this same object rather than a fresh one.
    @Bean
    public Credential credential(){
        return new Credential();
    }
}
