package listeners

import android.view.View
import androidx.activity.ComponentActivity

/** The saved-videos toolbar back button: a normal back press. */
class BackPressClickListener(private val mode: Int, private val activity: ComponentActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onBackPressedDispatcher.onBackPressed()
    }
}
