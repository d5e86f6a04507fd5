/*
 * Wraps the OSS SDK for this plugin: it builds or reuses an OSSClient for an endpoint, then runs
 * single calls on it to upload, download, resume an upload, resume a download by byte range, or
 * read object metadata. The credential provider built in getOSSClient is what every later call
 * relies on: it uses a token passed in the options when there is one, or else fetches one from the
 * auth URL on demand. Clients with the default timeout are cached per endpoint, so callers should
 * get a client through getOSSClient and pass it to the transfer methods. The transfer methods
 * throw SDK and IO errors back to the caller.
 */
package com.zalrevio.plugin.alioss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.Range;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Response;

import org.json.JSONObject;

import timber.log.Timber;

public class OSSHelper {
    /**
     * Caches default-timeout clients by endpoint. WeakHashMap holds its keys weakly, so an entry
     * can vanish once its endpoint string is no longer referenced elsewhere, and a new client is
     * then built.
     */
    private static final Map<String, OSSClient> OSS_CLIENT_POOL = new WeakHashMap<>();

    /**
     * Synchronized so that two threads asking for the same endpoint cannot both miss the cache and
     * each build a client.
     */
    public synchronized static OSSClient getOSSClient(final Context context, final String endPoint, final String federationAuthUrl, final OSSOptionsInfo optionsInfo) {
        // The SDK calls this provider when it needs credentials, not when the client is built, so
        // the auth request runs lazily on a transfer thread.
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                // A token given in the options wins, and no network request is made.
                if (optionsInfo != null) {
                    OSSFederationToken ossFederationToken = optionsInfo.getOSSFederationToken();
                    if (ossFederationToken != null) {
                        return ossFederationToken;
                    }
                }
                if (federationAuthUrl == null) {
                    Timber.e("federationAuthUrl is null");
                    return null;
                }
                try {
                    HttpHeaders httpHeaders = new HttpHeaders();
                    if (optionsInfo != null) {
                        // Copies the caller's header fields onto the token request, for example an
                        // auth header the token service expects.
                        for (Map.Entry<String, String> entry : optionsInfo.getHttpHeaderFields().entrySet()) {
                            httpHeaders.put(entry.getKey(), entry.getValue());
                        }
                    }
                    Response response = OkGo.get(federationAuthUrl).headers(httpHeaders).execute();
                    // The body must be JSON with AccessKeyId, AccessKeySecret, SecurityToken and
                    // Expiration. If a key is missing, getString throws, the catch logs it, and
                    // null is returned.
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        return new OSSFederationToken(jsonObject.getString("AccessKeyId"),
                                jsonObject.getString("AccessKeySecret"),
                                jsonObject.getString("SecurityToken"),
                                jsonObject.getString("Expiration"));
                    }
                    // A failed answer is closed, so its connection goes back to the pool.
                    IOUtils.closeQuietly(response);
                } catch (Exception e) {
                    Timber.e(e);
                }
                // Null means no credentials could be had, and the SDK request that asked for them
                // then fails.
                return null;
            }
        };
        OSSClient ossClient;
        // A positive timeout gives a fresh client on every call, which is never cached. The value
        // is in seconds, so 30 becomes 30000 ms for both the connect and the socket timeout.
        if (optionsInfo.getRequestTimeout() > 0) {
            ossClient = new OSSClient(context, endPoint, credentialProvider, new ClientConfiguration() {
                {
                    setConnectionTimeout(optionsInfo.getRequestTimeout() * 1000);
                    setSocketTimeout(optionsInfo.getRequestTimeout() * 1000);
                    setMaxConcurrentRequest(10);
                    setMaxErrorRetry(1);
                }
            });
        } else {
            // With no custom timeout, one client per endpoint is shared, using 60 s timeouts.
            ossClient = OSS_CLIENT_POOL.get(endPoint);
            if (ossClient == null) {
                ossClient = new OSSClient(context, endPoint, credentialProvider, new ClientConfiguration() {
                    {
                        setConnectionTimeout(60 * 1000);
                        setSocketTimeout(60 * 1000);
                        setMaxConcurrentRequest(10);
                        setMaxErrorRetry(1);
                    }
                });
                OSS_CLIENT_POOL.put(endPoint, ossClient);
                Timber.d("new oss client with %s", endPoint);
            }
        }
        // A cached client may hold a provider from an earlier call, so it is replaced here with
        // one bound to this call's options and auth URL.
        ossClient.updateCredentialProvider(credentialProvider);
        return ossClient;
    }

    public static void upload(OSSClient ossClient, OSSObjectBatchInfo.OSSObject ossObject) throws Exception {
        // A simple single-request upload of the local file, with no resume and no progress
        // reporting.
        PutObjectResult putObjectResult = ossClient.putObject(new PutObjectRequest(ossObject.getBucket(), ossObject.getObjectKey(), ossObject.getObjectLocalPath()));
        Timber.d("upload -----> uploadFilePath: %s, statusCode: %s, eTag: %s",
                ossObject.getObjectLocalPath(),
                putObjectResult.getStatusCode(),
                putObjectResult.getETag());
    }

    public static void download(OSSClient ossClient, OSSObjectBatchInfo.OSSObject ossObject) throws Exception {
        File file = new File(ossObject.getObjectLocalPath());
        // Creates the parent folder first so that the FileOutputStream below can open the target
        // path.
        IOUtils.createFolder(file.getParent());
        GetObjectResult getObjectResult = ossClient.getObject(new GetObjectRequest(ossObject.getBucket(), ossObject.getObjectKey()));
        Timber.d("download -----> statusCode: %s", getObjectResult.getStatusCode());
        InputStream inputStream = getObjectResult.getObjectContent();
        FileOutputStream fileOutputStream = null;
        try {
            // Opens without append, so an existing file is overwritten from its start.
            fileOutputStream = new FileOutputStream(file);
            int bytesRead;
            byte[] buffer = new byte[4096];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
            Timber.d("download -----> downloadFilePath: %s", ossObject.getObjectLocalPath());
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    public static void resumeUpload(Context context, OSSClient ossClient, OSSObjectInfo ossObjectInfo, OSSProgressCallback<?> progressCallback) throws Exception {
        // The SDK keeps its resume records in this folder, so an interrupted upload of the same
        // file and key can carry on from its saved parts.
        File recordDirectory = new File(context.getFilesDir(), "oss_record");
        IOUtils.createFolder(recordDirectory);
        ResumableUploadRequest resumableUploadRequest = new ResumableUploadRequest(
                ossObjectInfo.getBucket(), ossObjectInfo.getObjectKey(),
                ossObjectInfo.getObjectLocalPath(),
                recordDirectory.getAbsolutePath());
        resumableUploadRequest.setProgressCallback(progressCallback);
        ResumableUploadResult resumableUploadResult = ossClient.resumableUpload(resumableUploadRequest);
        Timber.d("resumeUpload -----> uploadFilePath: %s, statusCode: %s, eTag: %s",
                ossObjectInfo.getObjectLocalPath(),
                resumableUploadResult.getStatusCode(),
                resumableUploadResult.getETag());
    }

    public static void resumeDownload(OSSClient ossClient, OSSObjectInfo ossObjectInfo, OSSProgressCallback<?> progressCallback) throws Exception {
        File file = new File(ossObjectInfo.getObjectLocalPath());
        IOUtils.createFolder(file.getParent());
        long startPos = 0;
        long endPos;
        long bytesDownloadCompleted = 0;
        // With checkpointing, bytes already on disk are kept and only the next chunk is fetched.
        // For example, a 1000-byte local file with downloadLength 500 asks for the range 1000 to
        // 1500. With totalLength 1200, 1500 is past the end, so the range is opened to the end.
        if (ossObjectInfo.isEnableCheckPoint()) {
            if (file.exists() && file.isFile()) {
                startPos = file.length();
            }
            endPos = startPos + ossObjectInfo.getDownloadLength();
            bytesDownloadCompleted = startPos;
            // Range.INFINITE reads to the end of the object
            if (endPos > ossObjectInfo.getTotalLength()) {
                endPos = Range.INFINITE;
            }
        } else {
            // Without checkpointing, the whole object is fetched from byte 0.
            endPos = Range.INFINITE;
        }
        Range range = new Range(startPos, endPos);
        Timber.d("resumeDownload -----> range: %s", range.toString());
        GetObjectRequest getObjectRequest = new GetObjectRequest(ossObjectInfo.getBucket(), ossObjectInfo.getObjectKey());
        getObjectRequest.setRange(range);
        // The SDK reports sizes for this range only, so the bytes already on disk are added. With
        // 1000 bytes kept and 200 read, the callback gets 1200.
        final long downloadedOffset = bytesDownloadCompleted;
        getObjectRequest.setProgressListener((request, currentSize, totalSize) -> progressCallback.onProgress(null, downloadedOffset + currentSize, downloadedOffset + totalSize));
        GetObjectResult getObjectResult = ossClient.getObject(getObjectRequest);
        Timber.d("resumeDownload -----> statusCode: %s", getObjectResult.getStatusCode());
        InputStream inputStream = getObjectResult.getObjectContent();
        FileOutputStream fileOutputStream = null;
        try {
            // Appends only in checkpoint mode, so the new range lands right after the kept prefix.
            // Otherwise the file is rewritten.
            fileOutputStream = new FileOutputStream(file, ossObjectInfo.isEnableCheckPoint());
            int bytesRead;
            byte[] buffer = new byte[4096];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
            Timber.d("resumeDownload -----> downloadFilePath: %s", ossObjectInfo.getObjectLocalPath());
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    public static JSONObject head(OSSClient ossClient, OSSObjectInfo ossObjectInfo) throws Exception {
        HeadObjectResult headObjectResult = ossClient.headObject(new HeadObjectRequest(ossObjectInfo.getBucket(), ossObjectInfo.getObjectKey()));
        Timber.d("head -----> statusCode: %s", headObjectResult.getStatusCode());
        // Returns the object's raw response headers, such as its length or ETag, as a JSON object
        // without fetching the body.
        Map<String, Object> metadata = headObjectResult.getMetadata().getRawMetadata();
        return new JSONObject(metadata);
    }
}
