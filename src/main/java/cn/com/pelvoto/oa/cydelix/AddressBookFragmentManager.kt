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

}
