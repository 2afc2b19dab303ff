/*
 * Loads an image URL into an ImageView through Picasso. It tries the local cache first and uses
 * the network only when that attempt fails. A null or blank URL clears the view instead.
 */
package de.qualatra.essenundtrinken.extensions

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

/**
 * Lets callers add request options, and tells them whether the request is the cache-only attempt.
 */
fun RequestCreator.inject(injection: (RequestCreator, Boolean) -> RequestCreator, forOffline: Boolean): RequestCreator {
    return injection(this, forOffline)
}

fun loadImage(context: Context, imgUrl: String?, image: ImageView, inject: (RequestCreator, Boolean) -> RequestCreator = { request, _ -> request }) {
    if (imgUrl == null || imgUrl.isBlank()) {
        image.setImageDrawable(null)
    } else {
        Picasso.with(context)
                .load(imgUrl)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .inject(inject, forOffline = true)
                .into(image, object : Callback {
                    override fun onSuccess() {}
                    override fun onError() {
                        // On a cache miss or error, retry without the offline policy so the image
                        // can come from the network.
                        Picasso.with(context)
                                .load(imgUrl)
                                .inject(inject, forOffline = false)
                                .into(image)
                    }
                })
    }
}
