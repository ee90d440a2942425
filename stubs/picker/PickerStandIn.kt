/*
 * Stand-in for the system's content picker, which Robolectric lacks (the user would choose a file
 * in another app). An ActivityResultRegistry, so a composition given it as its
 * LocalActivityResultRegistryOwner launches through it: each GetContent launch is answered with
 * the file the run names in [file], as a file Uri, when the file matches the requested MIME
 * filter (any type, a family such as images, or one exact type); otherwise, and for any other
 * contract, the pick is cancelled.
 */
package com.drarolix.stubs.picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import java.net.URLConnection

class PickerStandIn(var file: File? = null) : ActivityResultRegistry(), ActivityResultRegistryOwner {
    override val activityResultRegistry: ActivityResultRegistry get() = this

    override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
        val f = file
        val filter = input as? String
        // Any contract other than GetContent is cancelled here rather than launched.
        val picked = f != null && contract is ActivityResultContracts.GetContent && filter != null && matches(f, filter)
        // This returns a file Uri, whereas the system picker answers with a content Uri.
        if (picked) dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        else dispatchResult(requestCode, Activity.RESULT_CANCELED, null)
    }

    // A filter of any type takes every file, a family filter (such as images) a file whose name
    // gives a type of that family, any other filter that exact type.
    private fun matches(f: File, filter: String): Boolean {
        val type = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
        return filter == "*/*" || filter == type ||
            (filter.endsWith("/*") && type.startsWith(filter.removeSuffix("*")))
    }
}
