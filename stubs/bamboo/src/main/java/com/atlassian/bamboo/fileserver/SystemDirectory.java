// Stand-in for the build server host's directory locator.
package com.atlassian.bamboo.fileserver;

import java.io.File;

/**
 * Locates the host's directories. The home directory is the system property {@code bamboo.home},
 * by default {@code bamboo-home} under the temporary directory.
 */
public class SystemDirectory {

    public static File getApplicationHome() {
        return new File(System.getProperty("bamboo.home",
                new File(System.getProperty("java.io.tmpdir"), "bamboo-home").getPath()));
    }
}
