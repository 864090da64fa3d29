// Stand-in for the identity server host's start: loads the Crowd add-on from its descriptor and serves it on localhost.
package host.crowd;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.mail.MailManager;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.web.Condition;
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

import host.DirectoryCrowdService;
import host.ExecutorScheduler;
import host.HostServices;
import host.HostUrls;
import host.HsqlActiveObjects;
import host.MemoryPluginSettings;
import host.PropertiesI18nResolver;
import host.UnlicensedPluginLicenseManager;
import host.VelocityTemplateRenderer;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the add-on's atlassian-plugin.xml from the classpath, offers the host's services, runs the
 * add-on's Spring Java configuration, creates each servlet, filter and web-item condition of the
 * descriptor with constructor injection from that context (a bean the configuration declares is
 * taken as is), serves them with the host's console pages in Jetty on localhost, calls onStart of
 * every LifecycleAware service the add-on exports, and hands the user directory's events to the
 * beans' {@link EventListener} methods. Servlets are mounted under /plugins/servlet, filters at the
 * root.
 */
public class CrowdHost {

    private static final Log LOGGER = LogFactory.getLog(CrowdHost.class);

    private final VendorLicenceServer licenceServer;
    private final Server server;
    private final ServerConnector connector;
    private final CrowdUserDirectory directory;
    private final CrowdUserManager userManager;
    private final AnnotationConfigApplicationContext context;

    /**
     * Starts the host and waits until it stops.
     *
     * @param args the port (default: system property crowd.port, else 4990; 0 takes a free one) and
     *             the users file (default: system property crowd.users, else stubs/crowd/users.txt)
     */
    public static void main(String[] args) throws Exception {
        CrowdHost host;
        try {
            host = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("crowd.port", 4990),
                    Path.of(args.length > 1 ? args[1] : System.getProperty("crowd.users", "stubs/crowd/users.txt")));
        } catch (Exception e) {
            LOGGER.error("The host did not start", e);
            System.exit(1);
            return;
        }
        host.server.join();
    }

    /**
     * Starts the host with the add-on loaded.
     *
     * @param port      the port on localhost; 0 takes a free one
     * @param usersFile the host's users (format of host.UserDirectory)
     * @return the running host
     */
    public static CrowdHost start(int port, Path usersFile) throws Exception {
        return new CrowdHost(port, usersFile);
    }

    private CrowdHost(int port, Path usersFile) throws Exception {
        licenceServer = new VendorLicenceServer();
        server = new Server();
        connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        connector.open();
        System.setProperty("host.port", String.valueOf(connector.getLocalPort()));
        directory = new CrowdUserDirectory(usersFile, this::publish);
        userManager = new CrowdUserManager(directory);
        Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(CrowdHost.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")).getDocumentElement();
        offerServices(descriptor);

        context = new AnnotationConfigApplicationContext(
                Class.forName(child(descriptor, "spring-java-config").getAttribute("class")));

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        handler.addFilter(new FilterHolder(userManager), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element module : children(descriptor, "servlet-filter")) {
            FilterHolder filter = new FilterHolder((Filter) create(module.getAttribute("class")));
            for (Element pattern : children(module, "url-pattern")) {
                // Each filter is mapped for REQUEST dispatch alone, and the module's location and
                // weight attributes and its dispatcher elements are not read, unlike the plugin
                // framework, which orders servlet filters by location and weight and maps them for
                // the dispatchers the module names.
                handler.addFilter(filter, pattern.getTextContent(), EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (Element module : children(descriptor, "servlet")) {
            ServletHolder servlet = new ServletHolder((Servlet) create(module.getAttribute("class")));
            for (Element pattern : children(module, "url-pattern")) {
                handler.addServlet(servlet, "/plugins/servlet" + pattern.getTextContent());
            }
        }
        List<CrowdConsole.WebItem> webItems = new ArrayList<>();
        for (Element item : children(descriptor, "web-item")) {
            Condition condition = (Condition) create(child(item, "condition").getAttribute("class"));
            // Init always gets an empty map here, so the descriptor's param elements under the
            // condition are never read, unlike the plugin framework, which hands a condition the
            // params declared in its module.
            condition.init(Map.of());
            webItems.add(new CrowdConsole.WebItem(item.getAttribute("section"), child(item, "label").getTextContent(),
                    child(item, "link").getTextContent(), condition));
        }
        ServletHolder console = new ServletHolder(new CrowdConsole(directory, webItems));
        handler.addServlet(console, "/console/*");
        handler.addServlet(console, "");
        server.setHandler(handler);
        server.start();

        for (LifecycleAware service : HostServices.all(LifecycleAware.class)) {
            LOGGER.info("Starting " + service.getClass().getName());
            service.onStart();
        }
        LOGGER.info("Crowd host with the add-on at " + getBaseUrl() + ", log in at " + getBaseUrl()
                + CrowdUserManager.LOGIN_PATH);
    }

    /** The base URL of the running host, http://localhost:port. */
    public URI getBaseUrl() {
        return URI.create("http://localhost:" + connector.getLocalPort());
    }

    /** The host's user directory; changing it publishes its events to the add-on. */
    public CrowdUserDirectory getDirectory() {
        return directory;
    }

    /** Returns the add-on's bean of that type from its Spring context. */
    public <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    /** Stops the add-on's LifecycleAware services, the context, the server and the licence server stand-in. */
    public void stop() throws Exception {
        for (LifecycleAware service : HostServices.all(LifecycleAware.class)) {
            service.onStop();
        }
        server.stop();
        context.close();
        directory.close();
        licenceServer.stop();
        HostServices.clear();
    }

    // The services the add-on's configuration imports
    private void offerServices(Element descriptor) throws Exception {
        HostUrls urls = new HostUrls(CrowdUserManager.LOGIN_PATH);
        UserDirectoryManager directories = new UserDirectoryManager(directory);
        MemoryPluginSettings settings = new MemoryPluginSettings();
        String i18n = child(descriptor, "resource").getAttribute("location").replace('/', '.');
        List<Class<?>> entities = new ArrayList<>();
        for (Element entity : children(child(descriptor, "ao"), "entity")) {
            entities.add(Class.forName(entity.getTextContent().trim()));
        }
        offer(CrowdService.class, new DirectoryCrowdService(directory));
        offer(DirectoryManager.class, directories);
        offer(ApplicationManager.class, directories);
        offer(UserManager.class, userManager);
        offer(LoginUriProvider.class, urls);
        offer(ApplicationProperties.class, urls);
        offer(PropertyManager.class, new HostPropertyManager(urls, directory));
        offer(PluginSettingsFactory.class, settings);
        offer(PluginSettings.class, settings.createGlobalSettings());
        offer(TemplateRenderer.class, new VelocityTemplateRenderer());
        offer(I18nResolver.class, new PropertiesI18nResolver(i18n));
        offer(I18nHelper.class, new PropertiesI18nHelper(i18n));
        offer(LicenseHandler.class, new LicenseHandler() {
        });
        offer(PluginLicenseManager.class, new UnlicensedPluginLicenseManager());
        offer(PluginScheduler.class, new ExecutorScheduler());
        offer(MailManager.class, new SmtpMailManager());
        offer(TransactionTemplate.class, new TransactionTemplate() {
        });
        offer(ActiveObjects.class, new HsqlActiveObjects(entities.toArray(new Class[0])));
    }

    // Offers the service under that type alone, as the host's registry hands out services: the add-on's
    // configuration takes each service by type, so none may be of a second offered type.
    private static <T> void offer(Class<T> type, T service) {
        HostServices.add(type, type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    try {
                        return method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                })));
    }

    // A bean of the add-on's context, or a new object of the class built from the context's beans
    private Object create(String className) throws ClassNotFoundException {
        return create(Class.forName(className));
    }

    private <T> T create(Class<T> type) {
        return context.getBeanProvider(type).getIfUnique(() -> context.getAutowireCapableBeanFactory().createBean(type));
    }

    // Hands the event to each listener method of the add-on's beans that takes it
    private void publish(Object event) {
        // Every bean of the add-on's context with a matching listener method receives the event
        // without registering, unlike the host's EventPublisher, which calls only listeners that
        // were registered with it.
        for (Object bean : context.getBeansOfType(Object.class).values()) {
            for (Method method : bean.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(bean, event);
                    } catch (ReflectiveOperationException e) {
                        LOGGER.error("Listener " + method + " failed on " + event, e);
                    }
                }
            }
        }
    }

    private static Element child(Element parent, String name) {
        return children(parent, name).get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }
}
