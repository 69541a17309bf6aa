/*
 * Hands out GlideRequest builders from a Glide request manager and keeps its default request
 * options typed as GlideOptions. New builders are made in as, and the casts in asBitmap, asGif,
 * asDrawable, the load overloads and the download methods depend on the superclass creating those
 * builders through it. setRequestOptions copies any plain options object into a fresh GlideOptions
 * before storing it. The other overrides only narrow return types.
 */
package com.dalsanex.android;

import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

/**
 * A {@link com.bumptech.glide.RequestManager} whose request methods return
 * {@link GlideRequest} and whose request options are wrapped in {@link GlideOptions}.
 */
public class GlideRequests extends com.bumptech.glide.RequestManager {

    /**
     * The lifecycle and tree node are passed to RequestManager, which uses them to pause, resume
     * and clear this manager's requests.
     */
    public GlideRequests(@NonNull com.bumptech.glide.Glide glide,
                         @NonNull com.bumptech.glide.manager.Lifecycle lifecycle,
                         @NonNull com.bumptech.glide.manager.RequestManagerTreeNode
                                 treeNode, @NonNull android.content.Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        // The glide and context fields are inherited from RequestManager; passing this lets the
        // manager track each builder it hands out.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(
            @NonNull com.bumptech.glide.request.RequestOptions defaultOptions) {
        // Merges the given options into the current defaults; synchronized to match the superclass
        // method it overrides.
        return (GlideRequests) super.applyDefaultRequestOptions(defaultOptions);
    }

    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(
            @NonNull com.bumptech.glide.request.RequestOptions defaultOptions) {
        // Replaces the defaults instead of merging them, which is how it differs from
        // applyDefaultRequestOptions above.
        return (GlideRequests) super.setDefaultRequestOptions(defaultOptions);
    }

    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(
            @NonNull com.bumptech.glide.request.RequestListener<Object> requestListener) {
        // The listener is typed to Object so one listener can receive callbacks from requests of
        // any result type.
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<android.graphics.Bitmap> asBitmap() {
        // Result type Bitmap; the cast holds because the builder was created through as.
        return (GlideRequest<android.graphics.Bitmap>) super.asBitmap();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<com.bumptech.glide.load.resource.gif.GifDrawable> asGif() {
        return (GlideRequest<com.bumptech.glide.load.resource.gif.GifDrawable>) super.asGif();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<android.graphics.drawable.Drawable> asDrawable() {
        return (GlideRequest<android.graphics.drawable.Drawable>) super.asDrawable();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<android.graphics.drawable.Drawable> load(@Nullable android.graphics.Bitmap
            bitmap) {
        // On the manager every load overload produces a Drawable request; a Bitmap result needs
        // asBitmap().load(...) instead.
        return (GlideRequest<android.graphics.drawable.Drawable>) super.load(bitmap);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<android.graphics.drawable.Drawable> load(@Nullable
            android.graphics.drawable.Drawable drawable) {
        return (GlideRequest<android.graphics.drawable.Drawable>) super.load(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<android.graphics.drawable.Drawable> load(@Nullable String string) {
        return (GlideRequest<android.graphics.drawable.Drawable>) super.load(string);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<android.graphics.drawable.Drawable> load(@Nullable android.net.Uri uri) {
        return (GlideRequest<android.graphics.drawable.Drawable>) super.load(uri);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<android.graphics.drawable.Drawable> load(@Nullable java.io.File file) {
        return (GlideRequest<android.graphics.drawable.Drawable>) super.load(file);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<android.graphics.drawable.Drawable> load(@Nullable @DrawableRes @RawRes
            Integer resourceId) {
        return (GlideRequest<android.graphics.drawable.Drawable>) super.load(resourceId);
    }

    @Deprecated
    @CheckResult
    @Override
    public GlideRequest<android.graphics.drawable.Drawable> load(@Nullable java.net.URL url) {
        // Deprecated URL form, kept only to narrow the return type like the others.
        return (GlideRequest<android.graphics.drawable.Drawable>) super.load(url);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<android.graphics.drawable.Drawable> load(@Nullable byte[] model) {
        return (GlideRequest<android.graphics.drawable.Drawable>) super.load(model);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<android.graphics.drawable.Drawable> load(@Nullable Object model) {
        return (GlideRequest<android.graphics.drawable.Drawable>) super.load(model);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<java.io.File> downloadOnly() {
        // downloadOnly, download and asFile all produce File requests.
        return (GlideRequest<java.io.File>) super.downloadOnly();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<java.io.File> download(@Nullable Object model) {
        return (GlideRequest<java.io.File>) super.download(model);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<java.io.File> asFile() {
        return (GlideRequest<java.io.File>) super.asFile();
    }

    @Override
    protected void setRequestOptions(
            @NonNull com.bumptech.glide.request.RequestOptions toSet) {
        // Options that are already GlideOptions are stored as they are.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            // Other options are copied onto a fresh GlideOptions, so callers can pass a plain
            // RequestOptions and the stored defaults still match the GlideOptions type.
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
