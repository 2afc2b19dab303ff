/*
 * Renders each ResolveInfo row of the share dialog as the app's label and icon, both loaded from
 * the package manager on every getView call.
 */
package de.qualatra.essenundtrinken.components

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import de.qualatra.essenundtrinken.R

class ShareIntentListAdapter(context: Context, val layoutId: Int, val labelId: Int,
                                    val items: ArrayList<ResolveInfo>) : ArrayAdapter<ResolveInfo>(context, layoutId, labelId, items) {

        public override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val layoutInflater: LayoutInflater = LayoutInflater.from(context)
            // A recycled convertView is reused as is, so both the label and the image are
            // overwritten below for the new position.
            val view = convertView ?: layoutInflater.inflate(layoutId, null)
            (view.findViewById<View>(labelId) as TextView).let {
                // The application label is shown, not the activity label, so two activities of one
                // app get the same text.
                it.text = items[pos].activityInfo.applicationInfo.loadLabel(context.packageManager).toString()
            }
            (view.findViewById<View>(R.id.image) as ImageView).let {
                it.setImageDrawable(items[pos].activityInfo.applicationInfo.loadIcon(context.packageManager))
            }
            return view
        }
}
