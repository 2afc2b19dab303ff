/*
 * Builds a chooser dialog of every activity that accepts a plain-text ACTION_SEND. When the user
 * taps one, it hands that app's label and a ready intent to the caller. The dialog lists the query
 * results through ShareIntentListAdapter. Nothing is started here, so the callback decides whether
 * to launch the intent.
 */
package de.qualatra.essenundtrinken.components

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import de.qualatra.essenundtrinken.R

class ShareHelper {
    companion object {
        fun share(context: Context, title: String, subject: String, body: String,
                         callback: (String, Intent) -> Unit) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // Flag 0 adds no match restriction, so each matching activity becomes one row of the
            // dialog.
            val resInfo = context.packageManager.queryIntentActivities(intent, 0)
            val alert: AlertDialog.Builder = AlertDialog.Builder(context)
            alert.setTitle(title)
            val array = ArrayList<ResolveInfo>(resInfo)
            val opts = ShareIntentListAdapter(context, R.layout.share_option_item, R.id.text, array)
            alert.setAdapter(opts, object : DialogInterface.OnClickListener {
                public override fun onClick(dialog: DialogInterface, which: Int) {
                    val info = opts.getItem(which)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    val appName = info.activityInfo.applicationInfo.loadLabel(context.packageManager).toString()
                    // Naming package and class makes the intent explicit, so it goes straight to
                    // the chosen activity instead of opening the system chooser again.
                    shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, body)
                    callback(appName, shareIntent)
                }
            })

            alert.create().show()
        }
    }
}
