package cn.com.pelvoto.oa.cydelix

import android.view.LayoutInflater
import android.view.View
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

    /**
     * 页面关闭时把布局里的 fragment 从 Activity 移除，页面再次显示时同一 id 的 fragment 可以再次创建。
     */
    override fun onDropViewInstance(view: RelativeLayout) {
        super.onDropViewInstance(view)
        removeLayoutFragment(view, R.id.frg_empty)
    }
}

/**
 * 把视图所在 Activity 里布局声明的 fragment（id）移除，同一 id 的 fragment 可以再次创建。
 */
internal fun removeLayoutFragment(view: View, id: Int) {
    val fm = (view.context as ThemedReactContext).currentActivity?.fragmentManager ?: return
    fm.findFragmentById(id)?.also { frg ->
        fm.beginTransaction().remove(frg).commitAllowingStateLoss()
        fm.executePendingTransactions()
    }
}
