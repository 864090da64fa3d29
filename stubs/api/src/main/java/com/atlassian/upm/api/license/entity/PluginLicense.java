// Stand-in for an add-on licence as the plugin manager (UPM) reports it.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/**
 * An installed add-on licence.
 */
public interface PluginLicense {

    /** The licensed user tier, when the licence has one. */
    Option<Integer> getEdition();

    boolean isValid();

    /** The reason the licence is unusable, when there is one. */
    Option<String> getError();

    boolean isEvaluation();

    boolean isSubscription();
}
