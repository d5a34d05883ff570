package cn.com.pelvoto.oa.cydelix

import android.view.LayoutInflater
import android.widget.RelativeLayout
import cn.com.pelvoto.oa.R
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

/**
 * React Native view manager that exposes the address book layout as "AddressBook".
 */
class AddressBookFragmentManager : SimpleViewManager<RelativeLayout>() {

    override fun getName(): String {
        return "AddressBook"
    }

    /**
     * Inflates with no parent, so root layout_ attributes are dropped; the cast throws unless the
     * layout root is a RelativeLayout.
     */
    override fun createViewInstance(reactContext: ThemedReactContext?): RelativeLayout =
        LayoutInflater.from(reactContext).inflate(R.layout.layout_address_book, null, false) as RelativeLayout

    /**
     * 页面关闭时把布局里的 fragment 从 Activity 移除，页面再次显示时同一 id 的 fragment 可以再次创建。
     */
    override fun onDropViewInstance(view: RelativeLayout) {
        super.onDropViewInstance(view)
        removeLayoutFragment(view, R.id.frg_address_book)
    }
}
