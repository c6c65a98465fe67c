package shared

import com.brinebex.videomaker.aieffects.models.effects.Item

/** The effects shown by the catalogue and handed to the reels. */
object EffectsStore {
    var selectedItem: Item? = null
    val effects: MutableList<Item> = mutableListOf()
}
