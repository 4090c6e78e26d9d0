/*
 * Shows a photo passed as encoded image bytes in an intent extra under photoExtraKey, and closes
 * when the action button is tapped.
 */
package com.ralvero.robotmon

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.binding.PhotoViewerBinding

class PhotoViewActivity: AppCompatActivity() {
    companion object {
        var photoExtraKey = "photo_view"
    }

    private lateinit var binding: PhotoViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PhotoViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without the extra nothing is set, and bytes that fail to decode give a null bitmap,
        // which leaves the view empty.
        intent.getByteArrayExtra(photoExtraKey)?.let {
            val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
            binding.photoView.setImageBitmap(bitmap)
        }

        binding.actionButton.setOnClickListener(this::onCloseClicked)
    }

    private fun onCloseClicked(view: View) {
        finish()
    }
}
