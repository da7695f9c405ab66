package com.ixneren.readerapi.utils;

import org.json.JSONObject;

import java.util.Map;

/**
 * What a platform app returned for a sign-in (uid, name, token ...), handed to the page as JSON.
 */
public class ThirdLoginResult {
    private final String platform;
    private final Map<String, String> info;

    public ThirdLoginResult(String platform, Map<String, String> info) {
        this.platform = platform;
        this.info = info;
    }

    /** {"platform":..., and each returned field}; single quotes escaped for the JS string it goes into. */
    public String getAuthInfo() {
        JSONObject json = new JSONObject(info);
        try {
            json.put("platform", platform);
        } catch (Exception e) {
            // a String key and value always go in
        }
        return json.toString().replace("'", "\\'");
    }
}
