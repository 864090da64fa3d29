// Stand-in for the host's message resolver (SAL).
package com.atlassian.sal.api.message;

/**
 * Looks up the text of a message key.
 */
public interface I18nResolver {

    String getText(String key);
}
