package chartletdata

/** One chartlet item: a text, a sticker (asset path under stickers/), or both; x, y place it in the ChartletView. */
class ChartletData(var text: String?, var imagePath: String?) {
    var x = 0f
    var y = 0f

    /** A text, or a sticker when the value is a sticker asset path. */
    constructor(value: String) : this(value.takeUnless { isSticker(it) }, value.takeIf { isSticker(it) })

    /** A text-and-image item with a default text and sticker. */
    constructor() : this("Text", "stickers/emoji_smileys_0001.png")

    companion object {
        private fun isSticker(value: String) = value.startsWith("stickers/") && value.endsWith(".png")
    }
}
