// Host-side template renderer (plays the host's template renderer); the work is done by Apache Velocity.
package host;

import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders Velocity templates found on the classpath (a leading slash in the name is ignored) and
 * Velocity template text.
 */
public class VelocityTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();

    public VelocityTemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        String path = templateName.replaceFirst("^/+", "");
        try {
            engine.getTemplate(path, "UTF-8").merge(new VelocityContext(context), writer);
        } catch (ResourceNotFoundException e) {
            throw new RenderingException("No template " + templateName + " on the classpath", e);
        } catch (VelocityException e) {
            throw new RenderingException("Could not render template " + templateName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        try {
            engine.evaluate(new VelocityContext(context), writer, "fragment", fragment);
        } catch (VelocityException e) {
            throw new RenderingException("Could not render template text: " + e.getMessage(), e);
        }
        return writer.toString();
    }
}
