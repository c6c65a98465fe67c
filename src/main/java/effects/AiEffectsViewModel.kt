package effects

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brinebex.videomaker.aieffects.models.SelectedEffect

/** State shared by the AI effect screen and its category pages. */
class AiEffectsViewModel : ViewModel() {
    /** true asks every page to rebind (e.g. after the selection moved). */
    val refreshEffects = MutableLiveData(false)
    val selectedEffect = MutableLiveData<SelectedEffect>()
}
