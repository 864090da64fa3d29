// Stand-in for the build server host's base class of web actions; the work is done by Struts 2.
package com.atlassian.bamboo.ww2;

import com.opensymphony.xwork2.ActionSupport;

/**
 * Base class of the host's Struts actions.
 */
public class BambooActionSupport extends ActionSupport {
}
