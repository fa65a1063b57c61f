/*
 * RequestManager subclass that narrows Glide's builder types. Its as() is where GlideRequest
 * builders are created, and the parent's asBitmap, asGif, asDrawable, load and download methods
 * build their requests through it, so each override here only delegates and casts the result to
 * GlideRequest. setRequestOptions keeps stored options as GlideOptions, and the default-option
 * methods return this type so calls can be chained.
 */
package com.zalvono.DSfile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Options that are already GlideOptions are stored as given; any other options are applied
        // onto a fresh GlideOptions, so every options object stored through this method has that
        // type.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }

    @SuppressWarnings("rawtypes")
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every builder this manager hands out comes from here, which is why the casts in the
        // methods below succeed.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Kept synchronized like the parent; the parent returns this manager, so the cast only
        // restores the narrower type.
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Replaces the default options, unlike applyDefaultRequestOptions, which merges into them.
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
        // The listener is added to every request this manager starts afterwards.
        return (GlideRequests) super.addDefaultRequestListener(listener);
    }

    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // The parent requests Bitmap through as() and adds its bitmap decoding options to that
        // builder.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    public GlideRequest<GifDrawable> asGif() {
        // Same pattern for animated GIF resources, decoded as GifDrawable.
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        // The load overloads below start from this Drawable builder.
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // Each load overload asks the parent for a Drawable builder and sets the given model; only
        // the return type differs from the parent.
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public GlideRequest<Drawable> load(@DrawableRes @RawRes Integer resourceId) {
        // The annotations mark the Integer as a drawable or raw resource id.
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @SuppressWarnings({"RedundantMethodOverride", "deprecation"})
    @Override
    @Deprecated
    public GlideRequest<Drawable> load(@Nullable URL url) {
        // Deprecated in the parent as well; the override only exists to return the narrower type.
        return (GlideRequest<Drawable>) super.load(url);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {
        // Catch-all overload for any model type a registered loader can handle.
        return (GlideRequest<Drawable>) super.load(model);
    }

    @NonNull
    @Override
    public GlideRequest<File> downloadOnly() {
        // The parent builds this on a File builder set up for download-only loading, so the result
        // is a file rather than a decoded image.
        return (GlideRequest<File>) super.downloadOnly();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> download(@Nullable Object model) {
        // Equivalent to downloadOnly followed by load of the model.
        return (GlideRequest<File>) super.download(model);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @NonNull
    @Override
    public GlideRequest<File> asFile() {
        // Like downloadOnly, the result is delivered as a File.
        return (GlideRequest<File>) super.asFile();
    }
}
