/*
 * Narrows the return type of each chainable option, listener, thumbnail and load method of the
 * Glide request builder from the generic base type to GlideRequest, so a chain of calls keeps this
 * subclass to the end. Each override only forwards to the superclass method and casts its result.
 * No state is added here. New builders come from GlideRequests.as, or from the copying constructor
 * when a File-producing request is needed. The casts rely on each superclass method handing back
 * either this builder or a copy made through clone(), whose runtime class stays GlideRequest.
 */
package com.dalsanex.android;

import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

/**
 * A {@link com.bumptech.glide.RequestBuilder} extension whose builder methods return
 * {@link GlideRequest}.
 *
 * @see GlideOptions
 */
public class GlideRequest<TranscodeType>
        extends com.bumptech.glide.RequestBuilder<TranscodeType>
        implements Cloneable {

    /**
     * Builds a new request from an existing builder but with a different result type;
     * getDownloadOnlyRequest uses it to switch the result to File.
     */
    GlideRequest(@NonNull Class<TranscodeType> transcodeClass,
                 @NonNull com.bumptech.glide.RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Used by GlideRequests.as: binds the builder to the Glide instance, to the manager that will
     * track it, to the result class and to the Context.
     */
    GlideRequest(@NonNull com.bumptech.glide.Glide glide,
                 @NonNull com.bumptech.glide.RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass,
                 @NonNull android.content.Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @CheckResult
    @SuppressWarnings("unchecked")
    @Override
    protected GlideRequest<java.io.File> getDownloadOnlyRequest() {
        // The raw-type construction is why the unchecked warning is suppressed. The File result
        // comes from passing File.class, and DOWNLOAD_ONLY_OPTIONS, inherited from the base
        // builder, is applied to the new copy, not to this builder.
        return new GlideRequest(java.io.File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(@FloatRange(from = 0.0,
            to = 1.0) float sizeMultiplier) {
        // The range annotation asks for a factor from 0 to 1 of the target size; for example, 0.5
        // on a 200 by 100 pixel target loads at 100 by 50.
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean
            useUnlimitedSourceGeneratorsPool) {
        // Forwarded unchanged; the cast alone lets the next chained call see GlideRequest's own
        // return types.
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool
                (useUnlimitedSourceGeneratorsPool);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        // Forwarded unchanged; the boolean is passed straight to the superclass, which decides how
        // the cache is used.
        return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull
            com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        // A null strategy breaks the NonNull contract; the value is passed on without checks.
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> priority(@NonNull com.bumptech.glide.Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> placeholder(@Nullable android.graphics.drawable.Drawable
            drawable) {
        // Null is allowed here, so a caller can clear a placeholder set earlier in the chain.
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
        // The int must be a drawable resource id, as the annotation says; the Drawable overload
        // above takes the image itself.
        return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> fallback(@Nullable android.graphics.drawable.Drawable
            drawable) {
        // In Glide a fallback is shown when the model passed to load is null, while error below
        // covers a load that failed.
        return (GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> fallback(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.fallback(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> error(@Nullable android.graphics.drawable.Drawable
            drawable) {
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
        // Resource-id form of the error image; the RequestBuilder overload further down takes a
        // whole request to run instead.
        return (GlideRequest<TranscodeType>) super.error(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> theme(@Nullable android.content.res.Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.theme(theme);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> override(int width, int height) {
        // Width and height are target sizes in pixels that replace the size measured from the
        // view.
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> override(int size) {
        // One value for both sides, so override(300) asks for the same size as override(300, 300).
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> signature(@NonNull com.bumptech.glide.load.Key
            signature) {
        // The key is passed to the superclass unchanged; this class does nothing further with it.
        return (GlideRequest<TranscodeType>) super.signature(signature);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> set(@NonNull com.bumptech.glide.load.Option<Y>
            option, @NonNull Y value) {
        // The type parameter Y ties the value to the option's own type, so a mismatched pair fails
        // at compile time.
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> decode(@NonNull Class<?> clazz) {
        return (GlideRequest<TranscodeType>) super.decode(clazz);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> encodeFormat(@NonNull android.graphics.Bitmap.CompressFormat
            format) {
        return (GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> encodeQuality(@IntRange(from = 0, to = 100) int quality) {
        // Quality is a percentage from 0 to 100, as the annotation states; values outside that
        // range are not checked here.
        return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> frame(@IntRange(from = 0) long frameTimeMicros) {
        // Time is in microseconds and must not be negative; a frame two seconds into a video is
        // 2000000.
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> format(@NonNull com.bumptech.glide.load.DecodeFormat
            format) {
        return (GlideRequest<TranscodeType>) super.format(format);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> downsample(@NonNull com.bumptech.glide.load
            .resource.bitmap.DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> timeout(@IntRange(from = 0) int timeoutMs) {
        // Milliseconds, not negative by the annotation; passed through unchanged.
        return (GlideRequest<TranscodeType>) super.timeout(timeoutMs);
    }

    @NonNull
    @CheckResult
    @SuppressWarnings(value={"checkstyle:RedundantModifier"})
    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        // This and the seven crop and fit methods below take no arguments and only change the
        // return type, so they mix freely with the other options in a chain.
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @NonNull
    @CheckResult
    @SuppressWarnings(value={"checkstyle:RedundantModifier"})
    @Override
    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @NonNull
    @CheckResult
    @SuppressWarnings(value={"checkstyle:RedundantModifier"})
    @Override
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @NonNull
    @CheckResult
    @SuppressWarnings(value={"checkstyle:RedundantModifier"})
    @Override
    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    @NonNull
    @CheckResult
    @SuppressWarnings(value={"checkstyle:RedundantModifier"})
    @Override
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @NonNull
    @CheckResult
    @SuppressWarnings(value={"checkstyle:RedundantModifier"})
    @Override
    public GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    @NonNull
    @CheckResult
    @SuppressWarnings(value={"checkstyle:RedundantModifier"})
    @Override
    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    @NonNull
    @CheckResult
    @SuppressWarnings(value={"checkstyle:RedundantModifier"})
    @Override
    public GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> transform(@NonNull com.bumptech.glide.load
            .Transformation<android.graphics.Bitmap> transformation) {
        // Single bitmap transformation; the overloads below take several at once or tie one to
        // another resource class.
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> transform(@NonNull com.bumptech.glide.load
            .Transformation<android.graphics.Bitmap>... transformations) {
        // Several bitmap transformations in one call; Glide runs them in the order given.
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    @Deprecated
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> transforms(@NonNull com.bumptech.glide.load
            .Transformation<android.graphics.Bitmap>... transformations) {
        // Kept as a deprecated forward; the varargs transform above takes the same arguments.
        return (GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalTransform(@NonNull com.bumptech.glide.load
            .Transformation<android.graphics.Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> optionalTransform(@NonNull Class<Y> resourceClass,
            @NonNull com.bumptech.glide.load.Transformation<Y> transformation) {
        // The resource class names which decoded type Y the transformation applies to.
        return (GlideRequest<TranscodeType>) super.optionalTransform(resourceClass, transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> GlideRequest<TranscodeType> transform(@NonNull Class<Y> resourceClass,
            @NonNull com.bumptech.glide.load.Transformation<Y> transformation) {
        // Same class-keyed form as the optional variant above, forwarded to the non-optional
        // superclass method.
        return (GlideRequest<TranscodeType>) super.transform(resourceClass, transformation);
    }

    @NonNull
    @CheckResult
    @SuppressWarnings(value={"checkstyle:RedundantModifier"})
    @Override
    public GlideRequest<TranscodeType> dontTransform() {
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    @NonNull
    @CheckResult
    @SuppressWarnings(value={"checkstyle:RedundantModifier"})
    @Override
    public GlideRequest<TranscodeType> dontAnimate() {
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> apply(@NonNull com.bumptech.glide.request
            .BaseRequestOptions<?> options) {
        // Any options object is accepted, including GlideOptions, and merged into this builder by
        // the superclass.
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> transition(@NonNull com.bumptech.glide.TransitionOptions<?,
            ? super TranscodeType> options) {
        // The bound "? super TranscodeType" accepts transition options written for a supertype of
        // the result; for example, one for Drawable fits a BitmapDrawable request.
        return (GlideRequest<TranscodeType>) super.transition(options);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> listener(@Nullable com.bumptech.glide.request
            .RequestListener<TranscodeType> listener) {
        // In Glide, listener sets this one listener and drops earlier ones, while addListener
        // below keeps them and appends.
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> addListener(@Nullable com.bumptech.glide.request
            .RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.addListener(listener);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> error(@Nullable com.bumptech.glide
            .RequestBuilder<TranscodeType> builder) {
        // The builder given here runs only if this request fails, and it must produce the same
        // result type.
        return (GlideRequest<TranscodeType>) super.error(builder);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> thumbnail(@Nullable com.bumptech.glide
            .RequestBuilder<TranscodeType> builder) {
        // Single thumbnail request, loaded alongside the main one.
        return (GlideRequest<TranscodeType>) super.thumbnail(builder);
    }

    /**
     * SafeVarargs is allowed only on static, final or private methods, which is why this override
     * is final.
     */
    @SafeVarargs
    @NonNull
    @Override
    public final GlideRequest<TranscodeType> thumbnail(@Nullable com.bumptech.glide
            .RequestBuilder<TranscodeType>... builders) {
        return (GlideRequest<TranscodeType>) super.thumbnail(builders);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        // Loads the same model at a fraction of the target size as the thumbnail; 0.25 on a 400
        // pixel target gives 100.
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Object model) {
        // Catch-all model overload; the typed overloads below pick a more specific path in the
        // superclass. Null is allowed by the annotation.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable android.graphics.Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable android.graphics.drawable.Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable android.net.Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable java.io.File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable @DrawableRes @RawRes Integer
            resourceId) {
        // The Integer may name either a drawable or a raw resource, as the two annotations say.
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    @Deprecated
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> load(@Nullable java.net.URL url) {
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable byte[] model) {
        // The byte array is the encoded image data itself.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @CheckResult
    @Override
    public GlideRequest<TranscodeType> clone() {
        // Object.clone keeps the runtime class, which is what lets this cast, and the casts above
        // that receive a clone, hold.
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
