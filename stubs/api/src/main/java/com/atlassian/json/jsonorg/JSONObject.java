// Stand-in for the host's bundled JSON object; the work is done by org.json.
package com.atlassian.json.jsonorg;

/**
 * A JSON object (org.json).
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }
}
