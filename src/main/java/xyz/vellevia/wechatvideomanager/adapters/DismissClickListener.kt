/*
 * Stateless dialog button listener that closes the dialog, whatever button was pressed.
 */
package xyz.vellevia.wechatvideomanager.adapters

import android.content.DialogInterface

object DismissClickListener:DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
}
