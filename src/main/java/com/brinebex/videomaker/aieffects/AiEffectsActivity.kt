/*
 * The category pages come from RetrofitHelper's effects list, one AiEffectFragment per page, and
 * the chosen effect lives in the view model's selectedEffect. apply() runs one coroutine: it posts
 * a create request for the picked file and polls getResult, waiting the server's waitTime, until
 * status 2 gives a link. It then downloads that link on the IO dispatcher and, on Android R and
 * later, copies the file into the gallery before the completion dialog opens. The progress bar and
 * the Apply button stay locked for the whole run.
 */
package com.brinebex.videomaker.aieffects

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.brinebex.videomaker.AppSettings
import com.brinebex.videomaker.R
import com.brinebex.videomaker.activities.PremiumActivity
import com.brinebex.videomaker.aieffects.api.ApiCalls
import com.brinebex.videomaker.aieffects.api.OfficialApi
import com.brinebex.videomaker.aieffects.api.OfficialRetrofitHelper
import com.brinebex.videomaker.aieffects.api.RetrofitHelper
import com.brinebex.videomaker.aieffects.models.SelectedEffect
import com.brinebex.videomaker.aieffects.models.create.PicInfo
import com.brinebex.videomaker.aieffects.models.create.PostCreateBody
import com.brinebex.videomaker.aieffects.models.effects.Data
import com.google.android.material.tabs.TabLayoutMediator
import databinding.ActivityAiEffectsBinding
import databinding.DialogProcessCompleteBinding
import effects.AiEffectsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import utils.FileHelper
import utils.SharedPrefUtils
import utils.VersionUtils
import java.io.File

/**
 * Applies an AI effect to the picked video ("pickedFile"): effect categories as pages, then the effect
 * service (create, poll the result until done); the result is downloaded and saved in the "AI Effects" folder.
 */
class AiEffectsActivity : AppCompatActivity() {
    private val binding by lazy { ActivityAiEffectsBinding.inflate(layoutInflater) }
    private val vm: AiEffectsViewModel by viewModels()
    /**
     * Holds the "pickedFile" extra, or empty when the extra is absent.
     */
    private var pickedFile = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        pickedFile = intent.getStringExtra("pickedFile") ?: ""
        // This is set before observe is called. LiveData hands its current value to a new observer
        // once the activity starts, so the title shows the preset effect.
        AppSettings.selectedEffect?.let { vm.selectedEffect.value = it }
        vm.selectedEffect.observe(this) {
            binding.tvTitle.text = it.name
            vm.refreshEffects.value = true
        }
        binding.btnApply.setOnClickListener { apply() }
        loadCategories()
    }

    private fun loadCategories() {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Any network or parsing exception is treated like an empty answer: no categories, an
            // error toast and no pages.
            val categories = try {
                RetrofitHelper.getInstance().create(ApiCalls::class.java).getMainEffects().body()?.data
            } catch (e: Exception) {
                null
            }
            // lifecycleScope resumes on the main thread, so views can be touched after the suspend
            // call.
            binding.progress.visibility = View.GONE
            if (categories.isNullOrEmpty()) {
                toast(getString(R.string.msg_effects_error))
                return@launch
            }
            showCategories(categories)
        }
    }

    private fun showCategories(categories: List<Data>) {
        // A selection carried in from AppSettings may have only a name. The category whose list
        // holds that name fills in the position and type. sel is captured once, so if the name
        // appears in several categories, the last match wins.
        vm.selectedEffect.value?.let { sel ->
            categories.forEach { c ->
                val i = c.list?.indexOfFirst { it.name == sel.name } ?: -1
                if (i >= 0 && sel.category.isEmpty()) vm.selectedEffect.value = sel.copy(position = i, category = c.type)
            }
        }
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = categories.size
            override fun createFragment(position: Int): Fragment = AiEffectFragment().apply {
                list = categories[position].list
                categoryName = categories[position].type
            }
        }
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position -> tab.text = categories[position].type }.attach()
        // indexOfFirst returns -1 when no category matches. Page 0 is already shown, so only a
        // later page needs setCurrentItem, done without animation. Example: an effect in the third
        // category gives 2, and the pager jumps there.
        val selectedPage = categories.indexOfFirst { it.type == vm.selectedEffect.value?.category }
        if (selectedPage > 0) binding.viewPager.setCurrentItem(selectedPage, false)
    }

    private fun apply() {
        // toast returns Unit, so this elvis both shows the message and leaves apply.
        val effect: SelectedEffect = vm.selectedEffect.value ?: return toast(getString(R.string.msg_pick_effect))
        // A premium effect needs a premium user. Otherwise the offer screen opens and nothing is
        // sent.
        if (effect.isPremium && !SharedPrefUtils(this).isPremium()) {
            toast(getString(R.string.msg_effect_premium))
            startActivity(Intent(this, PremiumActivity::class.java))
            return
        }
        binding.progress.visibility = View.VISIBLE
        binding.btnApply.isEnabled = false
        lifecycleScope.launch {
            try {
                val api = OfficialRetrofitHelper.getInstance().create(OfficialApi::class.java)
                val input = File(pickedFile)
                val body = PostCreateBody(input.path, input.name, PicInfo(fileSize = input.length(), fileExt = input.extension), effect.name)
                val created = api.applyEffect(body)
                // error() throws IllegalStateException carrying the server's msg, or the HTTP code
                // when there is no body. The catch below turns it into the failure toast.
                val taskId = created.body()?.data?.taskId ?: error(created.body()?.msg ?: "HTTP ${created.code()}")
                var link = ""
                // Status 2 ends the loop with the link. Statuses 0 and 1 wait waitTime seconds, at
                // least 1, so a waitTime of 0 still pauses 1000 ms. Any other status throws. The
                // loop also stops if lifecycleScope is cancelled when the activity is destroyed.
                while (link.isEmpty()) {
                    val result = api.getResult(taskId)
                    val data = result.body()?.data ?: error(result.body()?.msg ?: "HTTP ${result.code()}")
                    when (data.status) {
                        2 -> link = data.fileLink
                        0, 1 -> delay(1000L * data.waitTime.coerceAtLeast(1))
                        else -> error(result.body()?.msg ?: "status ${data.status}")
                    }
                }
                // The blocking OkHttp call runs on the IO dispatcher, and the coroutine comes back
                // to the main thread for the UI steps.
                val output = withContext(Dispatchers.IO) { download(link, effect.name) }
                // From Android R, the file is also saved to the gallery under "AI Effects", and
                // the dialog opens with the path the callback returns. Earlier versions show the
                // downloaded file directly.
                if (VersionUtils.isSdkVersionAtLeastR()) {
                    FileHelper.saveToGallery(output.name, output.path, contentResolver, "AI Effects") { showProcessComplete(File(it)) }
                } else showProcessComplete(output)
            } catch (e: Exception) {
                toast(getString(R.string.msg_effect_failed, e.message ?: e.toString()))
            } finally {
                // This runs after both success and failure, so the button is re-enabled either
                // way.
                binding.progress.visibility = View.GONE
                binding.btnApply.isEnabled = true
            }
        }
    }

    /**
     * Writes the response body to <effectName>_<millis>.mp4 in the "AI Effects" output folder. The
     * millisecond stamp keeps repeated runs of one effect from sharing a name. The call blocks, so
     * it is only called from the IO dispatcher.
     */
    private fun download(link: String, effectName: String): File {
        val dir = FileHelper.getOutputDirectory("AI Effects", this, false)
        val out = File(dir, "${effectName}_${System.currentTimeMillis()}.mp4")
        // use closes the response on every path, including the error thrown for a non-2xx code.
        OkHttpClient().newCall(Request.Builder().url(link).build()).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code()}")
            out.outputStream().use { response.body()!!.byteStream().copyTo(it) }
        }
        return out
    }

    private fun showProcessComplete(output: File) {
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val dialogBinding = DialogProcessCompleteBinding.inflate(layoutInflater)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(dialogBinding.root)
        // Hides the dialog's ad slot and Home button. Done closes both the dialog and this screen,
        // while Close dismisses only the dialog.
        dialogBinding.adContainer.root.visibility = View.GONE
        dialogBinding.btnHome.visibility = View.GONE
        dialogBinding.btnClose.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnDone.setOnClickListener { dialog.dismiss(); finish() }
        dialogBinding.btnPlay.setOnClickListener { openResult(output, Intent.ACTION_VIEW) }
        dialogBinding.btnShare.setOnClickListener { openResult(output, Intent.ACTION_SEND) }
        // Skipped while finishing, so no dialog is attached to a window that is going away.
        if (!isFinishing) dialog.show()
    }

    private fun openResult(file: File, action: String) {
        // Shares the file through a FileProvider content URI whose authority is the package name
        // plus ".provider". The read grant flag lets the receiving app open it.
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
        val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (action == Intent.ACTION_SEND) intent.setType("video/*").putExtra(Intent.EXTRA_STREAM, uri)
        else intent.setDataAndType(uri, "video/*")
        startActivity(Intent.createChooser(intent, null))
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
