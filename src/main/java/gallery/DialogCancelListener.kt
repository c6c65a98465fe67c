package gallery

import android.content.DialogInterface

/** "Cancel" of the delete confirmation: closes it. */
class DialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
