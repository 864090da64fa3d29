// Stand-in for the host's lifecycle callbacks (SAL): called once the host has started and when it stops.
package com.atlassian.sal.api.lifecycle;

/**
 * A component told when the host has started and when it stops.
 */
public interface LifecycleAware {

    void onStart();

    void onStop();
}
