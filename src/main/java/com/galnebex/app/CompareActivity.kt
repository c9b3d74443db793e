/*
 * Shows two photos side by side with their quality scores, all read from intent extras, and a line
 * about how the scores differ. onCreate inflates the layout, decodes each path into its image
 * view, fills in both score texts and wires the done button to close the screen.
 */
package com.galnebex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galnebex.app.databinding.ActivityCompareBinding

class CompareActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCompareBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCompareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val guidedPath = intent.getStringExtra("GUIDED_PATH").orEmpty()
        val freePath = intent.getStringExtra("FREE_PATH").orEmpty()
        val gs = intent.getIntExtra("GUIDED_SCORE", 0)
        val fs = intent.getIntExtra("FREE_SCORE", 0)
        binding.imgGuided.setImageBitmap(decode(guidedPath))
        binding.imgFree.setImageBitmap(decode(freePath))
        binding.tvGuidedScore.text = String.format(L10n.t("质量分 %s"), gs)
        binding.tvFreeScore.text = String.format(L10n.t("质量分 %s"), fs)
        // Positive when the guided shot scored higher: guided 82 and free 75 give 7 and the "+7"
        // message, while equal scores fall through to the else branch.
        val d = gs - fs
        binding.tvDelta.text = when {
            d > 0 -> String.format(L10n.t("系统帮你多拿了 +%s 分 ✨"), d)
            d < 0 -> "这把随手更好（$d），下次乖乖跟系统摆"
            else -> L10n.t("两张质量持平，再试一次看看差别")
        }
        binding.btnDone.setOnClickListener { finish() }
    }

    /**
     * decodeFile returns null for a path it cannot read, which leaves the view empty; the stock
     * gallery icon appears only when an error is thrown.
     */
    private fun decode(path: String): Bitmap? = try {
        BitmapFactory.decodeFile(path)
    } catch (e: Throwable) {
        BitmapFactory.decodeResource(resources, android.R.drawable.ic_menu_gallery)
    }
}
