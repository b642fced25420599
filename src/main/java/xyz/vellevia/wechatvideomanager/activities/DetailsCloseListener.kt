/*
 * Shared button handler that dismisses the dialog it is attached to; the single-file details
 * dialog uses it for its close button.
 */
package xyz.vellevia.wechatvideomanager.activities

import android.content.DialogInterface

internal object DetailsCloseListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
