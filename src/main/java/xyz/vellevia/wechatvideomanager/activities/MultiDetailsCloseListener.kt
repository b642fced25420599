/*
 * Shared button handler that dismisses the dialog it is attached to; the multi-file details dialog
 * uses it for its close button.
 */
package xyz.vellevia.wechatvideomanager.activities

import android.content.DialogInterface

internal object MultiDetailsCloseListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
