// Stands in for OkGo (com.lzy.net:okgo 3.x, not on Maven Central): written from this project's calls, over OkHttp 3.12.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.utils.HttpUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

/** A request on OkGo's global OkHttpClient; R is the concrete request type, returned by the builders. */
public abstract class Request<T, R extends Request> {
    protected final String url;
    protected final HttpHeaders headers = new HttpHeaders();

    /**
     * Starts with no headers; OkGo's Request also copies OkGo's common headers and params at this
     * point.
     */
    public Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R headers(HttpHeaders headers) {
        this.headers.headersMap.putAll(headers.headersMap);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    /** Sets the method and body on the builder. */
    protected abstract okhttp3.Request.Builder method(okhttp3.Request.Builder builder);

    public okhttp3.Request generateRequest() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url);
        for (Map.Entry<String, String> entry : headers.headersMap.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        return method(builder).build();
    }

    /** Synchronous: runs on the calling thread and hands back OkHttp's response. */
    public okhttp3.Response execute() throws IOException {
        return OkGo.getInstance().getOkHttpClient().newCall(generateRequest()).execute();
    }

    /** Asynchronous: the callback's methods run on the main thread; convertResponse runs on OkHttp's thread. */
    public void execute(final AbsCallback<T> callback) {
        HttpUtils.runOnUiThread(() -> callback.onStart(this));
        Call call;
        try {
            call = OkGo.getInstance().getOkHttpClient().newCall(generateRequest());
        } catch (RuntimeException e) {
            deliver(callback, Response.<T>error(null, e));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, Response.<T>error(null, e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                Response<T> result;
                try {
                    // Any code outside 2xx fails here, while OkGo 3 itself fails only 404 and
                    // codes from 500.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    result = Response.success(callback.convertResponse(response), response);
                } catch (Throwable e) {
                    result = Response.error(response, e);
                } finally {
                    response.close();
                }
                deliver(callback, result);
            }
        });
    }

    private void deliver(final AbsCallback<T> callback, final Response<T> result) {
        HttpUtils.runOnUiThread(() -> {
            if (result.getException() == null) {
                callback.onSuccess(result);
            } else {
                callback.onError(result);
            }
            callback.onFinish();
        });
    }
}
