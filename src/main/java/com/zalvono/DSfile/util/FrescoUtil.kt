/*
 * Configures and loads an image into a SimpleDraweeView through a chainable builder. Setter calls
 * only record a source, an optional low-resolution source, cache and autoplay flags and an overlay
 * on the instance; draw() turns them into a Fresco controller and attaches it to the view. A
 * source must be set before draw(), and flags take effect only if set before it. Photo-zoom views
 * additionally receive image sizes and the low-resolution preview.
 */
package com.zalvono.DSfile.util

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.webkit.URLUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File
import me.relex.photodraweeview.PhotoDraweeView

class FrescoUtil(val drawer: SimpleDraweeView) {
    private val hierarchy = drawer.hierarchy

    var isCacheSmall = false
        private set
    var isAutoPlay = false
        private set

    private var imageRequestBuilder: ImageRequestBuilder? = null
    private var smallImageRequestBuilder: ImageRequestBuilder? = null
    private var overlay: Drawable? = null

    /**
     * Fit-center scaling is applied once at construction, before any image is loaded.
     */
    init {
        hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER
    }

    fun placeHolder(res: Int): FrescoUtil {
        hierarchy.setPlaceholderImage(res)
        return this
    }

    fun cacheSmall(): FrescoUtil {
        isCacheSmall = true
        return this
    }

    fun autoPlay(): FrescoUtil {
        isAutoPlay = true
        return this
    }

    fun draw(request: ImageRequest) {
        val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(isAutoPlay)

        // The size listener and the low-res request are attached only for PhotoDraweeView, so a
        // plain view ignores smallSource().
        if (drawer is PhotoDraweeView) {
            controller.setControllerListener(object : BaseControllerListener<ImageInfo>() {
                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    super.onFinalImageSet(id, imageInfo, animatable)
                    // Both intermediate and final images resize the zoom view, so the preview and
                    // the full image each get correct bounds.
                    imageInfo ?: return
                    (drawer as PhotoDraweeView).update(imageInfo.width, imageInfo.height)
                }

                override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
                    super.onIntermediateImageSet(id, imageInfo)
                    imageInfo ?: return
                    (drawer as PhotoDraweeView).update(imageInfo.width, imageInfo.height)
                }
            })

            smallImageRequestBuilder?.run {
                // The low-res request is always routed to the small-image cache.
                controller.setLowResImageRequest(this.setCacheChoice(ImageRequest.CacheChoice.SMALL).build())
            }
        }

        drawer.controller = controller.build()
    }

    fun draw() {

        if (imageRequestBuilder == null) {
            throw IllegalStateException("You must call source() before draw()")
        }

        // This changes the stored builder, so later draw() calls on the same instance also use the
        // small cache.
        if (isCacheSmall) {
            imageRequestBuilder!!.setCacheChoice(ImageRequest.CacheChoice.SMALL)
        }

        val request = imageRequestBuilder!!.build()
        draw(request)
    }

    fun source(res: Int): FrescoUtil {
        imageRequestBuilder = ImageRequestBuilder.newBuilderWithResourceId(res)
        return this
    }

    fun source(uri: Uri): FrescoUtil {
        imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri)
        return this
    }

    fun source(url: String): FrescoUtil {
        if (URLUtil.isValidUrl(url)) {
            source(Uri.parse(url))
        } else {
            source(File(url))
        }
        return this
    }

    fun source(file: File): FrescoUtil {
        imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file))
        return this
    }

    fun smallSource(url: String?): FrescoUtil {
        // A null URL leaves any previously set small source in place.
        url?.run {
            smallImageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(this))
        }
        return this
    }

    fun isSourceValid(): Boolean {
        return imageRequestBuilder != null
    }

    fun isSmallSourceValid(): Boolean {
        return smallImageRequestBuilder != null
    }

    fun overlay(drawable: Drawable): FrescoUtil {
        overlay = drawable
        return this
    }

    fun overlayAvailable(): Boolean {
        return overlay != null
    }

    fun overlayEnable(enable: Boolean): FrescoUtil {
        // overlay() only stores the drawable; enabling before a drawable is set passes null, which
        // shows no overlay.
        if(enable) {
            hierarchy.setOverlayImage(overlay)
        } else {
            hierarchy.setOverlayImage(null)
        }
        return this
    }
}
