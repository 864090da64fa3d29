// Stand-in for the identity server host's error for an unknown application.
package com.atlassian.crowd.exception;

/**
 * Thrown when no application has the given name.
 */
public class ApplicationNotFoundException extends Exception {

    public ApplicationNotFoundException(String applicationName) {
        super("Application <" + applicationName + "> not found");
    }
}
