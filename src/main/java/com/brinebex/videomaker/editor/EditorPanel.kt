package com.brinebex.videomaker.editor

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.brinebex.videomaker.R
import editing.EditorViewModel

/** The editor host of a panel fragment (see EditorActivity.launchFragment). */
val Fragment.editorActivity: EditorActivity get() = requireActivity() as EditorActivity

/** Way back from a panel: hides it and lowers the flag launchFragment raised for its container. */
fun Fragment.closeEditorPanel() {
    val vm = ViewModelProvider(requireActivity())[EditorViewModel::class.java]
    (if (id == R.id.fullFragment) vm.isFullFragmentVisible else vm.isFragmentVisible).postValue(false)
    parentFragmentManager.beginTransaction().hide(this).commit()
}
