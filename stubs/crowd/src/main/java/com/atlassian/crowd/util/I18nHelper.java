// Stand-in for the identity server host's message helper.
package com.atlassian.crowd.util;

/**
 * Looks up the text of a message key.
 */
public interface I18nHelper {

    String getText(String key);
}
