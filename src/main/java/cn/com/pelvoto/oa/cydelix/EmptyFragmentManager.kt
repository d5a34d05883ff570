package cn.com.pelvoto.oa.cydelix

import android.view.LayoutInflater
import android.widget.RelativeLayout
import cn.com.pelvoto.oa.R
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

/**
 * React Native view manager that exposes the empty layout as "Empty".
 */
class EmptyFragmentManager : SimpleViewManager<RelativeLayout>() {

    override fun getName(): String {
        return "Empty"
    }

    /**
     * Each call inflates a new view with no parent; the cast throws unless the layout root is a
     * RelativeLayout.
     */
    override fun createViewInstance(reactContext: ThemedReactContext?): RelativeLayout =
        LayoutInflater.from(reactContext).inflate(R.layout.layout_empty, null, false) as RelativeLayout

}
