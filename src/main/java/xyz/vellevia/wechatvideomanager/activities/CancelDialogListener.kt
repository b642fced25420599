/*
 * Shared button handler that dismisses whichever dialog it is attached to; the delete prompt uses
 * it for its cancel button.
 */
package xyz.vellevia.wechatvideomanager.activities

import android.content.DialogInterface

internal object CancelDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
