/*
 * Builds the address of a stored file from the base URL of the current environment and loads it
 * into an ImageView with Glide. rawUrl forms the address, and glideUrl pairs it with the API
 * client's headers. setPhotoFile feeds that GlideUrl into a bitmap request with placeholder,
 * cross-fade and cache options, then reports the outcome through an optional callback.
 */
package com.melvonix.tpg.common.android.view

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.TPGTumpangDomainUniverseDelegate
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

/**
 * The id is lowercased and raw=true is always appended, and preview adds preview=true, so a base B
 * gives B/files/<id>?raw=true&preview=true.
 */
fun <T : OMFile> OMReference<T>.rawUrl(preview: Boolean = false): String {
    var rawUrl = TPGTumpangDomainUniverseDelegate.baseUrlForEnvironment(OMUniverse.shared().environment)
    rawUrl = if (preview) {
        "${rawUrl}/files/${this.id.toString().toLowerCase()}?raw=true&preview=true"
    } else "${rawUrl}/files/${this.id.toString().toLowerCase()}?raw=true"
    return rawUrl
}

fun <T: OMFile> OMReference<T>.glideUrl(preview: Boolean = false): GlideUrl {
    val headers = LazyHeaders.Builder()

    // Every header the environment's API client reports is copied, so Glide's request carries the
    // same headers as that client at the moment this is called.
    TPGTumpangDomainUniverseDelegate.apiClientForEnvironment(OMUniverse.shared().environment).headers().let { headerMap ->
        for ((key, value) in headerMap) {
            headers.addHeader(key, value)
        }
    }

    return GlideUrl(this.rawUrl(preview), headers.build())
}

fun <T : OMFile> ImageView.setPhotoFile(
    context: Context,
    file: OMReference<T>,
    @DrawableRes placeholder: Int? = null,
    preview: Boolean = false,
    forceRefresh: Boolean = false,
    completion: ((Bitmap?, String?, Exception?) -> Unit)? = null) {

    val cross = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()

    // forceRefresh skips both the memory cache and the disk cache; otherwise only the decoded
    // resource is kept on disk, not the source data.
    Glide.with(context).asBitmap()
        .skipMemoryCache(forceRefresh)
        .diskCacheStrategy(if (forceRefresh) { DiskCacheStrategy.NONE } else { DiskCacheStrategy.RESOURCE })
        .placeholder(
            if (placeholder != null)
                ContextCompat.getDrawable(context, placeholder)
            else null)
        .transition(BitmapTransitionOptions.withCrossFade(cross)).load(file.glideUrl(preview))
        .addListener(object : RequestListener<Bitmap> {
            override fun onLoadFailed(error: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                completion?.invoke(null, file.rawUrl(), error)
                // Returning false lets Glide carry on with its default failure handling on the
                // view. The callback receives the URL built without preview.
                return false
            }

            override fun onResourceReady(result: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                // Returning false lets Glide set the bitmap on this view itself, so the callback
                // only observes the result.
                completion?.invoke(result, file.rawUrl(), null)
                return false
            }
        }).into(this)
}
