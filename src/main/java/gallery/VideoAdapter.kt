/*
 * Binds each file of the caller's list into a grid cell and turns taps into intents or delete
 * requests. The activity must be set through setActivity before a cell or Share is tapped, because
 * the content uri is built from it through FileProvider under the package name plus ".provider".
 * The delete host is that same activity, cast to OnDeleteFileListener.
 */
package gallery

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemSavedVideoBinding
import utils.FileHelper
import java.io.File

/**
 * Square grid cells of [gridCellPx] for saved outputs: tap opens the file, Share shares it, Delete
 * asks the host (an OnDeleteFileListener) to delete it.
 */
class VideoAdapter(private val gridCellPx: Int, private val files: MutableList<File>) :
    RecyclerView.Adapter<VideoAdapter.ViewHolder>() {

    private var activity: Activity? = null

    class ViewHolder(val binding: ItemSavedVideoBinding) : RecyclerView.ViewHolder(binding.root)

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun getItemCount() = files.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSavedVideoBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Only the height is forced to gridCellPx here; the width comes from the item layout.
        binding.ivThumbnail.layoutParams.height = gridCellPx
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = files[position]
        val isAudio = file.extension.equals("mp3", true)
        holder.binding.tvName.text = file.name
        // Recycled holders would keep the previous file's frame until the new one loads, so the
        // image is cleared first.
        holder.binding.ivThumbnail.setImageDrawable(null)
        if (!isAudio) FileHelper.loadThumbnail(file.path, holder.binding.ivThumbnail)
        holder.binding.root.setOnClickListener {
            start(Intent(Intent.ACTION_VIEW).setDataAndType(uriOf(file), if (isAudio) "audio/*" else "video/*"))
        }
        holder.binding.btnShare.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType(if (isAudio) "audio/*" else "video/*")
                .putExtra(Intent.EXTRA_STREAM, uriOf(file))
            start(Intent.createChooser(send, null))
        }
        // The position is read at click time, so it follows items that moved after binding.
        holder.binding.btnDelete.setOnClickListener {
            (activity as? OnDeleteFileListener)?.onDeleteFile(file, holder.bindingAdapterPosition)
        }
    }

    private fun uriOf(file: File) = activity!!.let { FileProvider.getUriForFile(it, it.packageName + ".provider", file) }

    private fun start(intent: Intent) {
        // The read grant lets the receiving app open the FileProvider uri.
        activity?.startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
