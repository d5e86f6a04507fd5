/*
 * Describes one object transfer that is parsed from JSON by Gson: where to connect, which bucket
 * and key, the local file, and the settings that the resumed download reads. Field names must
 * match the JSON keys, and fields missing from the JSON keep their Java defaults (null, false, 0).
 */
package com.zalrevio.plugin.alioss;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;

import org.json.JSONObject;

public class OSSObjectInfo {
    private String endPoint;
    private String federationAuthUrl;
    private String bucket;
    private String objectKey;
    private String objectLocalPath;
    /**
     * When true, a resumed download keeps bytes already on disk and appends. When false, it
     * refetches the whole object.
     */
    private boolean enableCheckPoint;
    /**
     * Size of the next chunk to fetch in checkpoint mode, added to the current file length to get
     * the range end.
     */
    private long downloadLength;
    /**
     * Full object size. A range end beyond it is turned into a read to the end.
     */
    private long totalLength;

    public static OSSObjectInfo withJson(JSONObject json) {
        return GsonInit.fromJson(json, OSSObjectInfo.class);
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getFederationAuthUrl() {
        return federationAuthUrl;
    }

    public String getBucket() {
        return bucket;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getObjectLocalPath() {
        return FileManager.getAbsolutePath(objectLocalPath);
    }

    public boolean isEnableCheckPoint() {
        return enableCheckPoint;
    }

    public long getDownloadLength() {
        return downloadLength;
    }

    public long getTotalLength() {
        return totalLength;
    }
}
