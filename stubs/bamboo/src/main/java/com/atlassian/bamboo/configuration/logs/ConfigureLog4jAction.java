// Stand-in for the build server host's log level page action; the work is done by log4j.
package com.atlassian.bamboo.configuration.logs;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sets the log level of one logger name (a class or package).
 */
public class ConfigureLog4jAction {

    private String extraClassName;
    private String extraLevelName;

    public void setExtraClassName(String extraClassName) {
        this.extraClassName = extraClassName;
    }

    public void setExtraLevelName(String extraLevelName) {
        this.extraLevelName = extraLevelName;
    }

    /** Gives the named logger the named level; an unknown level name gives DEBUG. */
    public void add() {
        Logger.getLogger(extraClassName).setLevel(Level.toLevel(extraLevelName));
    }
}
