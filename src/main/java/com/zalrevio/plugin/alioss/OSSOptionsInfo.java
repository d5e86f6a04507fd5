/*
 * Optional settings for OSS calls, parsed from JSON by Gson: extra headers for the token request,
 * a ready-made STS token, a request timeout in seconds and a mode flag. Null JSON gives an empty
 * instance whose defaults mean no extra headers, no given token and the cached default-timeout
 * client.
 */
package com.zalrevio.plugin.alioss;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.zalrevio.core.utils.GsonInit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OSSOptionsInfo {
    private int mode;
    private Map<String, String> httpHeaderFields;
    private FederationToken stsParams;
    private int requestTimeout;

    public static OSSOptionsInfo withJson(JSONObject json) {
        if (json == null) {
            return new OSSOptionsInfo();
        }
        return GsonInit.fromJson(json, OSSOptionsInfo.class);
    }

    public Map<String, String> getHttpHeaderFields() {
        // Never returns null, so callers can iterate without a check. A fresh empty map is
        // returned each time the field is unset.
        return httpHeaderFields == null ? new HashMap<>() : httpHeaderFields;
    }

    public boolean isInterrupt() {
        // Mode 0, which is also the default when it is omitted, counts as interrupt.
        return mode == 0;
    }

    public OSSFederationToken getOSSFederationToken() {
        if (stsParams == null) {
            return null;
        }
        // Builds a new SDK token on each call from the four fields given in the JSON.
        return new OSSFederationToken(stsParams.accessKey, stsParams.secretKey, stsParams.token, stsParams.expirationTimeInGMTFormat);
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public static class FederationToken {
        private String accessKey;
        private String secretKey;
        private String token;
        private String expirationTimeInGMTFormat;
    }
}
