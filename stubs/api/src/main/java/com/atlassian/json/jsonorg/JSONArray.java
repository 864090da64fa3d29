// Stand-in for the host's bundled JSON array; the work is done by org.json.
package com.atlassian.json.jsonorg;

/**
 * A JSON array (org.json).
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }
}
