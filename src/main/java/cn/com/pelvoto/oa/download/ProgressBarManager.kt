/*
 * Exposes an Android ProgressBar to React Native under the name ProgressBar, and its progress prop
 * sets the bar's value.
 */
package cn.com.pelvoto.oa.download

import android.view.LayoutInflater
import android.widget.ProgressBar

import cn.com.pelvoto.oa.R

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class ProgressBarManager : SimpleViewManager<ProgressBar>() {
    override fun createViewInstance(reactContext: ThemedReactContext?): ProgressBar {
        // Inflates from the current activity when there is one, and otherwise from the themed
        // context. With a null root, the layout params from the XML root are not applied.
        val view = LayoutInflater.from(reactContext?.currentActivity ?: reactContext).inflate(R.layout.layout_progress, null, false)
        return view as ProgressBar
    }

    override fun getName(): String {
        return "ProgressBar"
    }

    @ReactProp(name = "progress")
    fun setProgress(progressBar: ProgressBar, progress: Int) {
        progressBar.progress = progress
    }
}
