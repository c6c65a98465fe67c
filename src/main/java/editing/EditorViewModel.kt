/*
 * Holds the editor's state as MutableLiveData. The three visibility flags start false, while the
 * player, volume, speed and music values start unset, so their observers receive nothing until a
 * value is set.
 */
package editing

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Editor state shared between EditorActivity and the panels it opens. */
class EditorViewModel : ViewModel() {
    val isTrimOrCutOpened = MutableLiveData(false)
    val isFragmentVisible = MutableLiveData(false)
    val isFullFragmentVisible = MutableLiveData(false)
    val playerStateChanged = MutableLiveData<Boolean>()
    val selectedVideoVolume = MutableLiveData<Float>()
    val selectedVideoSpeed = MutableLiveData<Float>()
    val selectedMusic = MutableLiveData<model.MusicItem>()
}
