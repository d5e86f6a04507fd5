/*
 * Holds the endpoint and auth URL for a batch request, plus a nested type for each object's
 * bucket, key and local file. Both are filled from JSON through Gson, so the field names must
 * match the incoming keys.
 */
package com.zalrevio.plugin.alioss;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;

import org.json.JSONObject;

public class OSSObjectBatchInfo {
    private String endPoint;
    private String federationAuthUrl;

    /**
     * Only the two shared connection fields are read here. Per-object entries are parsed one by
     * one with OSSObject.withJson.
     */
    public static OSSObjectBatchInfo withJson(JSONObject json) {
        return GsonInit.fromJson(json, OSSObjectBatchInfo.class);
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getFederationAuthUrl() {
        return federationAuthUrl;
    }

    public static class OSSObject {
        private String bucket;
        private String objectKey;
        private String objectLocalPath;

        public static OSSObject withJson(JSONObject json) {
            return GsonInit.fromJson(json, OSSObject.class);
        }

        public String getBucket() {
            return bucket;
        }

        public String getObjectKey() {
            return objectKey;
        }

        /**
         * Returns the stored path after FileManager resolves it to an absolute path. The raw JSON
         * value is never handed out.
         */
        public String getObjectLocalPath() {
            return FileManager.getAbsolutePath(objectLocalPath);
        }
    }
}
