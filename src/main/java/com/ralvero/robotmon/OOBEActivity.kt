/*
 * Shows a first-run intro whose slides come from parallel resource arrays of titles, descriptions
 * and images, and stores a preference flag when the user presses done. The skip button is hidden
 * and back is ignored, so neither of them leaves the intro.
 */
package com.ralvero.robotmon

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.AppIntro2
import com.github.paolorotolo.appintro.AppIntroFragment
import com.shawnlin.preferencesmanager.PreferencesManager

class OOBEActivity: AppIntro2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val slideTitles = resources.getStringArray(ArrayResources.slideTitles)
        val slideDescriptions = resources.getStringArray(ArrayResources.slideDescriptions)
        val slideImages = resources.obtainTypedArray(ArrayResources.slideImages)

        // The title array sets the slide count, so the description and image arrays need at least
        // as many entries.
        for (index in slideTitles.indices) {
            addSlide(AppIntroFragment.newInstance(slideTitles[index], slideDescriptions[index],
                slideImages.getResourceId(index, -1), ContextCompat.getColor(this, ColorRes.slideBackground)))
        }
        // The typed array is recycled only after every slide has read its image ID.
        slideImages.recycle()

        showSkipButton(false)
    }

    override fun onDonePressed(currentFragment: Fragment) {
        super.onDonePressed(currentFragment)
        PreferencesManager.putBoolean("oobe", true)
        finish()
    }

    override fun onBackPressed() {}

}
