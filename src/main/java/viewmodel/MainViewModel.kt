package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brinebex.videomaker.aieffects.models.effects.Effects

/** Home state for the effects catalogue: the fetched effects and the fetch result callback ("" = success). */
class MainViewModel : ViewModel() {
    val openFirstEffect = MutableLiveData(false)
    var effects: Effects? = null
    var onError: ((String) -> Unit)? = null
}
