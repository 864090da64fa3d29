// Stand-in for the host's template rendering error.
package com.atlassian.templaterenderer;

/**
 * Thrown when a template cannot be found or rendered.
 */
public class RenderingException extends RuntimeException {

    public RenderingException(String message, Throwable cause) {
        super(message, cause);
    }
}
