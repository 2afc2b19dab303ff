/*
 * Gives a Picasso image request the app's placeholder drawable; the forOffline flag is not used.
 */
package de.qualatra.essenundtrinken.activities

import com.squareup.picasso.RequestCreator
import de.qualatra.essenundtrinken.R

internal object PlaceholderTransform : (RequestCreator, Boolean) -> RequestCreator {
    override fun invoke(request: RequestCreator, forOffline: Boolean): RequestCreator = request.placeholder(R.drawable.placeholder)
}
