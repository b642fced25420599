/*
 * Provides a shared dialog click listener that dismisses the dialog whichever button was pressed.
 */
package xyz.vellevia.wechatvideomanager.fragments

import android.content.DialogInterface

internal object MultiDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
