package com.dalsanex.android;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options that {@link GlideRequests} stores as its defaults. Glide's annotation
 * processor would generate this class, like GlideRequests and GlideRequest; the app adds no
 * options of its own, so it holds nothing beyond RequestOptions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
