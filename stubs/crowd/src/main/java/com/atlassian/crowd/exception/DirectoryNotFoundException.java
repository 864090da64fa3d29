// Stand-in for the identity server host's error for an unknown directory.
package com.atlassian.crowd.exception;

/**
 * Thrown when no directory has the given name or id.
 */
public class DirectoryNotFoundException extends Exception {

    public DirectoryNotFoundException(String directory) {
        super("Directory <" + directory + "> not found");
    }
}
