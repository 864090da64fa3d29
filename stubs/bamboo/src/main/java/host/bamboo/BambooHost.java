// Stands in for the build server host's start: loads the add-on from its atlassian-plugin.xml (components with
// constructor injection by Spring, servlets and filters in Jetty, actions in Struts 2, web items) and serves on localhost.
package host.bamboo;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.plugin.web.Condition;
import com.atlassian.bamboo.admin.configuration.MailConfigurationService;
import com.atlassian.bamboo.fileserver.SystemDirectory;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.xwork2.config.providers.XmlDocConfigurationProvider;

import host.DirectoryCrowdService;
import host.ExecutorScheduler;
import host.HsqlActiveObjects;
import host.MemoryPluginSettings;
import host.PropertiesI18nResolver;
import host.UnlicensedPluginLicenseManager;
import host.UserDirectory;
import host.VelocityTemplateRenderer;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The host with the add-on loaded. {@link #start(int, Path)} (port 0 picks a free one) or {@link #main} (arguments or
 * system properties {@code bamboo.port}, default 8085, and {@code bamboo.users}, default stubs/bamboo/users.txt).
 */
public class BambooHost {

    private static final Log LOGGER = LogFactory.getLog(BambooHost.class);
    public static final String DESCRIPTOR = "atlassian-plugin.xml";
    private static final String SERVLET_PATH = "/plugins/servlet";

    private final Server server;
    private final GenericWebApplicationContext spring;
    private final String baseUrl;

    private BambooHost(Server server, GenericWebApplicationContext spring, String baseUrl) {
        this.server = server;
        this.spring = spring;
        this.baseUrl = baseUrl;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("bamboo.port", "8085"));
        Path users = Paths.get(args.length > 1 ? args[1] : System.getProperty("bamboo.users", "stubs/bamboo/users.txt"));
        BambooHost host = start(port, users);
        LOGGER.info("The host is up at " + host.getBaseUrl());
        host.server.join();
    }

    /** Starts the host on localhost with the add-on whose descriptor is on the classpath. */
    public static BambooHost start(int port, Path usersFile) throws Exception {
        Document descriptor = descriptor();
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        connector.open();
        String baseUrl = "http://localhost:" + connector.getLocalPort();

        ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
        web.setContextPath("/");
        GenericWebApplicationContext spring = new GenericWebApplicationContext(web.getServletContext());
        UserDirectory directory = UserDirectory.read(usersFile);
        HostSession session = new HostSession(directory, baseUrl);
        registerHostServices(spring, descriptor, directory, session);

        for (Element component : elements(descriptor.getDocumentElement(), "component")) {
            RootBeanDefinition definition = new RootBeanDefinition(Class.forName(component.getAttribute("class")));
            definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
            spring.registerBeanDefinition(component.getAttribute("key"), definition);
        }
        for (Element imported : elements(descriptor.getDocumentElement(), "component-import")) {
            if (spring.getBeanFactory().getBeanNamesForType(Class.forName(imported.getAttribute("interface"))).length == 0) {
                throw new IllegalStateException("The host offers no " + imported.getAttribute("interface"));
            }
        }
        spring.refresh();

        web.addFilter(new FilterHolder(session), "/*", EnumSet.of(DispatcherType.REQUEST));
        List<Element> filters = elements(descriptor.getDocumentElement(), "servlet-filter");
        // Filters are ordered by weight alone, and a missing weight fails to parse. The plugin
        // framework groups filters by their location attribute first, gives a missing weight a
        // default and reads dispatcher elements. Here every filter sees only REQUEST dispatches.
        filters.sort(Comparator.comparingInt(filter -> Integer.parseInt(filter.getAttribute("weight"))));
        for (Element filter : filters) {
            FilterHolder holder = new FilterHolder((Filter) create(spring, filter.getAttribute("class")));
            holder.setName(filter.getAttribute("key"));
            for (Element pattern : elements(filter, "url-pattern")) {
                web.addFilter(holder, pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST));
            }
        }
        web.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
        FilterHolder struts = new FilterHolder(StrutsPrepareAndExecuteFilter.class);
        struts.setInitParameter("configProviders", DescriptorActions.class.getName());
        struts.setInitParameter("struts.objectFactory.spring.autoWire", "constructor");
        struts.setInitParameter("struts.objectFactory.spring.autoWire.alwaysRespect", "true");
        struts.setInitParameter("struts.action.extension", "action");
        struts.setInitParameter("struts.action.excludePattern", HostPages.LOGIN + "," + HostPages.LOGOUT);
        web.addFilter(struts, "/*", EnumSet.of(DispatcherType.REQUEST));

        for (Element servlet : elements(descriptor.getDocumentElement(), "servlet")) {
            // Init-param elements of servlets and filters are not passed on here, while the plugin
            // framework hands them to the servlet's or filter's config.
            ServletHolder holder = new ServletHolder(servlet.getAttribute("key"), (Servlet) create(spring, servlet.getAttribute("class")));
            for (Element pattern : elements(servlet, "url-pattern")) {
                web.addServlet(holder, SERVLET_PATH + pattern.getTextContent().trim());
            }
        }
        List<HostPages.WebItem> webItems = new ArrayList<>();
        for (Element item : elements(descriptor.getDocumentElement(), "web-item")) {
            List<Element> condition = elements(item, "condition");
            Condition shown = condition.isEmpty() ? null : (Condition) create(spring, condition.get(0).getAttribute("class"));
            if (shown != null) {
                // The condition always gets an empty map, so its param elements are ignored. The
                // plugin framework passes them to init and also reads conditions that are nested
                // or inverted, which this stub never does.
                shown.init(new HashMap<>());
            }
            // Label and link come from element text, so a label given only by its key attribute
            // shows empty here, where the plugin framework would look the key up. Web-item weight
            // and section are also ignored, so items keep descriptor order.
            webItems.add(new HostPages.WebItem(text(item, "label"), text(item, "link"), shown));
        }
        ServletHolder pages = new ServletHolder("hostPages", new HostPages(session, directory, spring.getBean(PluginLicenseManager.class),
                descriptor.getDocumentElement().getAttribute("name"), webItems));
        for (String path : new String[] {"", HostPages.LOGIN, HostPages.LOGOUT, HostPages.DASHBOARD, HostPages.ADD_ON_MANAGER}) {
            web.addServlet(pages, path);
        }
        server.setHandler(web);
        server.start();
        for (LifecycleAware component : spring.getBeansOfType(LifecycleAware.class).values()) {
            component.onStart();
        }
        return new BambooHost(server, spring, baseUrl);
    }

    /** The address the host serves at, e.g. http://localhost:8085. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Returns the host service or add-on component of the given type. */
    public <T> T getService(Class<T> type) {
        return spring.getBean(type);
    }

    public void stop() throws Exception {
        for (LifecycleAware component : spring.getBeansOfType(LifecycleAware.class).values()) {
            component.onStop();
        }
        server.stop();
        spring.close();
    }

    /** Hands the descriptor's Struts packages (its xwork modules) to Struts; named in the Struts filter's configProviders. */
    public static class DescriptorActions extends XmlDocConfigurationProvider {
        public DescriptorActions() throws Exception {
            super(actions());
        }

        private static Document[] actions() throws Exception {
            List<Document> actions = new ArrayList<>();
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            for (Element xwork : elements(descriptor().getDocumentElement(), "xwork")) {
                Document document = builder.newDocument();
                document.appendChild(document.importNode(xwork, true));
                actions.add(document);
            }
            return actions.toArray(new Document[0]);
        }
    }

    /** Offers the host's services to the add-on's components (its component-imports). */
    private static void registerHostServices(GenericWebApplicationContext spring, Document descriptor, UserDirectory directory,
                                             HostSession session) throws ClassNotFoundException {
        ConfigurableListableBeanFactory services = spring.getBeanFactory();
        services.registerSingleton("pluginSettings", new MemoryPluginSettings());
        services.registerSingleton("hostSession", session);
        services.registerSingleton("bambooUsers", new BambooUsers(directory));
        services.registerSingleton("crowdService", new DirectoryCrowdService(directory));
        services.registerSingleton("templateRenderer", new VelocityTemplateRenderer());
        services.registerSingleton("pluginLicenseManager", new UnlicensedPluginLicenseManager());
        services.registerSingleton("schedulerService", new ExecutorScheduler());
        services.registerSingleton("mailConfigurationService", new MailConfigurationService() { });
        services.registerSingleton("systemDirectory", new SystemDirectory());
        for (Element resource : elements(descriptor.getDocumentElement(), "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                services.registerSingleton("i18nResolver", new PropertiesI18nResolver(resource.getAttribute("location").replace('/', '.')));
            }
        }
        List<Class<?>> entities = new ArrayList<>();
        for (Element ao : elements(descriptor.getDocumentElement(), "ao")) {
            for (Element entity : elements(ao, "entity")) {
                entities.add(Class.forName(entity.getTextContent().trim()));
            }
        }
        services.registerSingleton("activeObjects", new HsqlActiveObjects(entities.toArray(new Class[0])));
        SecurityConfigFactory.setInstance(() -> new Authenticator() {
            @Override
            public String toString() {
                return "host login form authenticator";
            }
        });
    }

    private static Object create(GenericWebApplicationContext spring, String className) throws ClassNotFoundException {
        return spring.getAutowireCapableBeanFactory().createBean(Class.forName(className), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    static Document descriptor() throws Exception {
        try (InputStream in = BambooHost.class.getClassLoader().getResourceAsStream(DESCRIPTOR)) {
            if (in == null) {
                throw new IllegalStateException("No " + DESCRIPTOR + " on the classpath");
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && child.getNodeName().equals(name)) {
                result.add((Element) child);
            }
        }
        return result;
    }

    private static String text(Element parent, String name) {
        List<Element> found = elements(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }
}
