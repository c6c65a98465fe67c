/*
 * For non-blank text, Add makes the editor's tagView visible, hands the text to the editor
 * activity's addTextTag and clears the field so the next tag starts empty. Done closes the panel
 * through closeEditorPanel.
 */
package com.brinebex.videomaker.childtimeline.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brinebex.videomaker.editor.closeEditorPanel
import com.brinebex.videomaker.editor.editorActivity
import databinding.FragmentAddStickerBinding

/** Text sticker panel: Add puts the typed text on the tag line at the current time. */
class AddStickerFragment : Fragment() {
    private lateinit var binding: FragmentAddStickerBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAddStickerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnAdd.setOnClickListener {
            val text = binding.etText.text.toString()
            // Blank or whitespace-only input is ignored and left in the field.
            if (text.isNotBlank()) {
                editorActivity.binding.tagView.visibility = View.VISIBLE
                editorActivity.addTextTag(text)
                binding.etText.text.clear()
            }
        }
        binding.btnDone.setOnClickListener { closeEditorPanel() }
    }
}
