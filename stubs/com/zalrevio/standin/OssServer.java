// Stands in for the Aliyun OSS service and its STS federation-token URL: a local HTTP server (own
// code on okhttp's MockWebServer Dispatcher) that keeps objects in a folder. It answers the calls
// the OSS Android SDK makes for PutObject, GetObject (Range), HeadObject and the resumable upload
// (initiate, upload part, list parts, complete), and GET /.sts with a new token. Signatures are not checked.
package com.zalrevio.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * Objects live at {@code <root>/<key>} (the request path: the SDK leaves the bucket out for an
 * endpoint named by host), their Content-Type and x-oss-meta-* headers in
 * {@code <root>/.meta/<key>}, the parts of an unfinished multipart upload in
 * {@code <root>/.uploads/<uploadId>/}.
 */
public class OssServer extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final File root;

    /** Listens on the loopback address; port 0 takes a free one. */
    public OssServer(File root, int port) throws IOException {
        this.root = root;
        root.mkdirs();
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    /**
     * The endPoint to give the SDK, e.g. http://localhost:9000: named by host, since SDK 2.9.5 sends
     * an IP endpoint a null Host header (unless ipWithHeader is set).
     */
    public String url() {
        return "http://localhost:" + server.getPort();
    }

    /** The federationAuthUrl. */
    public String stsUrl() {
        return url() + "/.sts";
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** java com.zalrevio.standin.OssServer FOLDER [PORT] */
    public static void main(String[] args) throws IOException {
        OssServer oss = new OssServer(new File(args.length > 0 ? args[0] : "oss-data"), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("OSS stand-in at " + oss.url() + ", federation token at " + oss.stsUrl() + ", objects in " + oss.root.getAbsolutePath());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            return handle(request);
        } catch (Exception e) {
            return error(500, "InternalError", String.valueOf(e));
        }
    }

    private MockResponse handle(RecordedRequest request) throws Exception {
        String method = request.getMethod();
        HttpUrl url = request.getRequestUrl();
        String key = String.join("/", url.pathSegments());
        String uploadId = url.queryParameter("uploadId");
        File object = new File(root, key);
        File meta = new File(root, ".meta/" + key);
        File upload = uploadId == null ? null : new File(root, ".uploads/" + uploadId);

        if (key.equals(".sts")) {
            String expiration = format("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date(System.currentTimeMillis() + 3600_000L));
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody("{\"AccessKeyId\":\"STS." + id() + "\",\"AccessKeySecret\":\"" + id()
                            + "\",\"SecurityToken\":\"" + id() + "\",\"Expiration\":\"" + expiration + "\"}");
        } else if (upload != null && !upload.isDirectory()) {
            return error(404, "NoSuchUpload", "The specified upload does not exist.");
        } else if (method.equals("POST") && url.queryParameterNames().contains("uploads")) {
            String newId = id();
            File dir = new File(root, ".uploads/" + newId);
            dir.mkdirs();
            saveMeta(request.getHeaders(), new File(dir, "meta"));
            return xml("<InitiateMultipartUploadResult><Key>" + key + "</Key><UploadId>" + newId + "</UploadId></InitiateMultipartUploadResult>");
        } else if (method.equals("PUT") && upload != null) {
            File part = new File(upload, url.queryParameter("partNumber"));
            save(request.getBody(), part);
            return new MockResponse().setHeader("ETag", etag(part));
        } else if (method.equals("GET") && upload != null) {
            File[] parts = upload.listFiles((dir, name) -> name.matches("\\d+"));
            Arrays.sort(parts, Comparator.comparingInt(part -> Integer.parseInt(part.getName())));
            // IsTruncated is always false and max-parts and part-number-marker are ignored, so
            // every part comes back in one page, unlike OSS, which pages the list (by default at
            // most 1000 parts per page).
            StringBuilder xml = new StringBuilder("<ListPartsResult><Key>" + key + "</Key><UploadId>" + uploadId + "</UploadId><IsTruncated>false</IsTruncated>");
            for (File part : parts) {
                xml.append("<Part><PartNumber>").append(part.getName())
                        .append("</PartNumber><LastModified>").append(format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Date(part.lastModified())))
                        .append("</LastModified><ETag>").append(etag(part))
                        .append("</ETag><Size>").append(part.length()).append("</Size></Part>");
            }
            return xml(xml.append("</ListPartsResult>").toString());
        } else if (method.equals("POST") && upload != null) {
            // Joins the parts in the order the CompleteMultipartUpload body lists them.
            Matcher numbers = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(request.getBody().readUtf8());
            object.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(object)) {
                // The ETags in the body are not compared with the stored parts, and no part size
                // is checked. A listed part that was never uploaded makes Files.copy throw, which
                // dispatch turns into a 500 InternalError; OSS answers 400 InvalidPart instead,
                // and EntityTooSmall for a part under 100 KB that is not the last.
                while (numbers.find()) {
                    Files.copy(new File(upload, numbers.group(1)).toPath(), out);
                }
            }
            meta.getParentFile().mkdirs();
            Files.move(new File(upload, "meta").toPath(), meta.toPath(), StandardCopyOption.REPLACE_EXISTING);
            for (File file : upload.listFiles()) {
                file.delete();
            }
            upload.delete();
            // This ETag is the MD5 of the joined object, unlike OSS, which gives a multipart
            // object an ETag that is not its content MD5 and ends in a dash and the part count.
            return xml("<CompleteMultipartUploadResult><Location>" + url() + "/" + key + "</Location><Key>" + key
                    + "</Key><ETag>" + etag(object) + "</ETag></CompleteMultipartUploadResult>");
        } else if (method.equals("PUT")) {
            save(request.getBody(), object);
            meta.getParentFile().mkdirs();
            saveMeta(request.getHeaders(), meta);
            // No x-oss-hash-crc64ecma header is sent here or on GET, unlike OSS, which returns the
            // object's CRC-64.
            return new MockResponse().setHeader("ETag", etag(object));
        } else if ((method.equals("GET") || method.equals("HEAD")) && object.isFile()) {
            return getOrHead(method, request.getHeader("Range"), object, meta);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            MockResponse missing = error(404, "NoSuchKey", "The specified key does not exist.");
            return method.equals("HEAD") ? missing.setBody("") : missing;
        }
        return error(405, "MethodNotAllowed", method + " " + key);
    }

    private MockResponse getOrHead(String method, String rangeHeader, File object, File meta) throws Exception {
        MockResponse response = new MockResponse().setHeader("Content-Type", "application/octet-stream");
        Properties stored = new Properties();
        if (meta.isFile()) {
            try (InputStream in = new FileInputStream(meta)) {
                stored.load(in);
            }
        }
        for (String name : stored.stringPropertyNames()) {
            response.setHeader(name, stored.getProperty(name));
        }
        response.setHeader("ETag", etag(object))
                .setHeader("Last-Modified", format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", new Date(object.lastModified())))
                .setHeader("Accept-Ranges", "bytes");
        long length = object.length();
        long start = 0;
        long end = length - 1;
        // "bytes=a-b", "bytes=a-" or "bytes=-n"; a range that does not fit gives the whole object.
        Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(rangeHeader));
        if (range.matches() && !(range.group(1).isEmpty() && range.group(2).isEmpty())) {
            long a = range.group(1).isEmpty() ? length - Long.parseLong(range.group(2)) : Long.parseLong(range.group(1));
            long b = range.group(1).isEmpty() || range.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(range.group(2)), length - 1);
            if (a >= 0 && a <= b) {
                start = a;
                end = b;
                response.setResponseCode(206).setHeader("Content-Range", "bytes " + a + "-" + b + "/" + length);
            }
        }
        if (method.equals("HEAD")) {
            return response.setHeader("Content-Length", length);
        }
        Buffer body = new Buffer();
        try (BufferedSource source = Okio.buffer(Okio.source(object))) {
            source.skip(start);
            body.write(source, end - start + 1);
        }
        return response.setBody(body);
    }

    /** Writes the request body to the file; reading it empties the buffer the server keeps. */
    private static void save(Buffer body, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            body.writeTo(out);
        }
    }

    /** Keeps Content-Type and the x-oss-meta-* headers of a PUT or an initiate. */
    private static void saveMeta(Headers headers, File file) throws IOException {
        Properties props = new Properties();
        for (String name : headers.names()) {
            if (name.equalsIgnoreCase("Content-Type") || name.toLowerCase(Locale.US).startsWith("x-oss-meta-")) {
                props.setProperty(name, headers.get(name));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }

    private static MockResponse xml(String xml) {
        return new MockResponse().setHeader("Content-Type", "application/xml")
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
    }

    /**
     * The request ID appears only in the error body, unlike OSS, which also sends it as the
     * x-oss-request-id header on every response.
     */
    private static MockResponse error(int code, String errorCode, String message) {
        return xml("<Error><Code>" + errorCode + "</Code><Message>" + message + "</Message><RequestId>" + id() + "</RequestId></Error>")
                .setResponseCode(code);
    }

    /** The MD5 of the file in upper-case hex, in quotes, as OSS gives it. */
    private static String etag(File file) throws IOException {
        return "\"" + ByteString.of(Files.readAllBytes(file.toPath())).md5().hex().toUpperCase(Locale.US) + "\"";
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }
}
