// Stand-in for the identity server host's application manager.
package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.model.application.Application;

import java.util.List;

/**
 * Looks up the applications the host knows.
 */
public interface ApplicationManager {

    Application findByName(String name) throws ApplicationNotFoundException;

    List<Application> findAll();
}
