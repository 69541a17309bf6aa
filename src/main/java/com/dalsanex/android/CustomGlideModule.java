/*
 * Registers an OkHttp-backed loader for Glide's network loads, so that every GlideUrl fetched as
 * an InputStream goes through a network interceptor. The interceptor keeps each response's status
 * and headers but wraps its body so that reads from it report a whole download percentage to the
 * updater in the static field. That field is shared by all loads and is read again on every read
 * call. So setTextViewUpdater should be called before the load it is meant to follow, and a null
 * updater turns reporting off.
 */
package com.dalsanex.android;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * The app's Glide module. Network loads go through an OkHttp client whose interceptor counts the
 * bytes of each response and reports the percentage downloaded to the registered
 * ProgressTextViewUpdater.
 */
@GlideModule
public final class CustomGlideModule extends AppGlideModule {

    /**
     * Static and not tied to any one request, so two downloads running at once would both report
     * to the same updater.
     */
    private static CreateMapActivity.ProgressTextViewUpdater sTextViewUpdater;

    /**
     * Sets the updater that receives the download percentage of the following requests.
     */
    static void setTextViewUpdater(CreateMapActivity.ProgressTextViewUpdater textViewUpdater) {
        sTextViewUpdater = textViewUpdater;
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
                                   @NonNull Registry registry) {
        // A network interceptor, unlike an application interceptor, runs only for responses that
        // come over the network, so the wrapped body is the one being downloaded.
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Chain chain) throws IOException {
                        // The request is passed on unchanged, and only the body of the returned
                        // response is replaced.
                        Response response = chain.proceed(chain.request());
                        return response.newBuilder()
                                .body(new ProgressResponseBody(response.body()))
                                .build();
                    }
                })
                .build();
        // replace rather than append, so this OkHttp loader takes the place of Glide's default
        // GlideUrl to InputStream loader instead of competing with it.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }

    /**
     * A response body that reports how much of itself has been read, as a whole percentage of
     * its length, each time that percentage changes. A body of unknown length reports nothing.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mBody;
        private BufferedSource mSource;

        ProgressResponseBody(ResponseBody body) {
            mBody = body;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The counting source is built once and then returned on every call. Wrapping again
            // would start a second count at zero over the same underlying stream.
            if (mSource == null) {
                mSource = Okio.buffer(new ForwardingSource(mBody.source()) {
                    private long mBytesRead;
                    // Starts at -1 so the first nonzero read is always reported, even when it
                    // works out to 0%.
                    private int mLastPercent = -1;

                    @Override
                    public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        long length = contentLength();
                        CreateMapActivity.ProgressTextViewUpdater updater = sTextViewUpdater;
                        // super.read returns -1 at the end of the stream, which is passed back to
                        // the caller without being counted.
                        if (read != -1) {
                            mBytesRead += read;
                            // OkHttp gives -1 for an unknown length. Requiring a positive length
                            // also avoids dividing by zero on an empty body.
                            if (length > 0 && updater != null) {
                                // Multiplying before dividing keeps integer precision. For
                                // example, 37,500 bytes read of 150,000 gives 3,750,000 / 150,000
                                // = 25.
                                int percent = (int) (100 * mBytesRead / length);
                                // Many small reads inside the same whole percent produce a single
                                // update, not one per read.
                                if (percent != mLastPercent) {
                                    mLastPercent = percent;
                                    updater.update(percent);
                                }
                            }
                        }
                        return read;
                    }
                });
            }
            return mSource;
        }
    }
}
