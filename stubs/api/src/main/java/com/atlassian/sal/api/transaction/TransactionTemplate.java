// Stand-in for the host's transaction template (SAL). The add-on holds it and calls no member.
package com.atlassian.sal.api.transaction;

/**
 * The host's transaction template.
 */
public interface TransactionTemplate {
}
