// Stand-in for the host's template renderer.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Renders templates with a context of named values.
 */
public interface TemplateRenderer {

    /** Renders the template found at the resource path into the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;

    /** Renders the template text itself and returns the result. */
    String renderFragment(String fragment, Map<String, Object> context);
}
