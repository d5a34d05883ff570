/*
 * Hosts one fragment in the fragment_container layout, chosen by the string extra under
 * FRAGMENT_TAG. SESSION_LIST shows the session list, ADDRESS_BOOK shows the address book, and any
 * other value or a missing extra leaves the content area empty. Most lifecycle overrides report to
 * NBS instrumentation around their super calls, with a begin call before and an end call after the
 * platform work.
 */
package cn.com.pelvoto.oa

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent

import com.sellelor.uc.activity.contact.AddressBookFragment
import com.sellelor.uc.activity.msgmgr.SessionListFragment
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit

@NBSInstrumented
class FragmentContainer : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.getName())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container)
        // Runs after setContentView so that the R.id.content container the transaction targets is
        // already in the view hierarchy.
        setDefaultFragment()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * 设置 fragment
     */
    private fun setDefaultFragment() {
        val fm = getFragmentManager()
        val transaction = fm.beginTransaction()
        // Each known tag replaces whatever is in R.id.content and then commits. An unknown tag
        // never commits, so the transaction is left unused.
        var tag: String? = intent.getStringExtra(FRAGMENT_TAG)
        if (tag != null) {
            when (tag) {
                SESSION_LIST -> {
                    transaction.replace(R.id.content, SessionListFragment())
                    transaction.commit()
                }
                ADDRESS_BOOK -> {
                    transaction.replace(R.id.content, AddressBookFragment())
                    transaction.commit()
                }
                else -> {
                }
            }
        }
    }
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    /**
     * These are the key and values a caller puts on the launching Intent to choose the fragment,
     * e.g. putExtra(FRAGMENT_TAG, ADDRESS_BOOK).
     */
    companion object {
        const val FRAGMENT_TAG = "fragment_tag"
        const val SESSION_LIST = "session_list"
        const val ADDRESS_BOOK = "address_book"
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.getName())
        return super.onKeyDown(keyCode, event)
    }

    override
    fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.getName())
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override
    fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.getName())
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override
    fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.getName())
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override
    fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.getName())
        super.onStop()
    }
}
