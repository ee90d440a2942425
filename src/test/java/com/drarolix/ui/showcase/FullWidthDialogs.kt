/*
 * Replaces Dialog.show for tests that list this shadow. The shadow's usual show runs first, then
 * the dialog's window is stretched to the screen's width while its height follows the content.
 */
package com.drarolix.ui.showcase

import android.app.Dialog
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog

/**
 * Dialogs at the screen's width under Robolectric (@Config(shadows = [FullWidthDialogs::class])).
 * With the platform's minimum dialog width, a Compose dialog holding a text field is measured
 * again on every frame here and the UI never idles; only the width differs from a device's.
 */
@Implements(Dialog::class)
class FullWidthDialogs : ShadowDialog() {
    @RealObject private lateinit var dialog: Dialog

    @Implementation
    override fun show() {
        super.show()
        // This runs after super.show, so the window already exists with its default layout. A
        // dialog with no window is left as it is.
        dialog.window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
    }
}
