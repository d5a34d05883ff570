/*
 * Provides an empty fragment that inflates fragment_empty once, keeps that view for reuse, and
 * reports each lifecycle step to the NBS instrumentation. Each override brackets its superclass
 * call with NBS begin and end calls, so the superclass work falls inside the recorded span. When
 * its view is destroyed, it also removes the fragment registered under frg_empty.
 */
package cn.com.pelvoto.oa.cydelix

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.com.pelvoto.oa.R
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit

@NBSInstrumented
class EmptyFragment : Fragment() {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null
    /**
     * Holds the first inflated view for the lifetime of the fragment instance, so a view recreated
     * after onDestroyView is the same object.
     */
    private var content:View?=null

    // The inflated view is cached and reused on later calls
    override fun onCreateView(
        inflater: LayoutInflater,
         container: ViewGroup?,
         savedInstanceState: Bundle?
    ): View? {
        NBSFragmentSession.fragmentOnCreateViewBegin(javaClass.name, "cn.com.pelvoto.oa.cydelix.EmptyFragment")
        // Inflates with a null parent, so the container's layout parameters are not applied; later
        // calls return the cached view.
        val view = content?:inflater.inflate(R.layout.fragment_empty , null , false)?.also {content=it}?: content
        NBSFragmentSession.fragmentOnCreateViewEnd(javaClass.name, container, "cn.com.pelvoto.oa.cydelix.EmptyFragment")
        return view
    }

    override fun onDestroyView() {
       super.onDestroyView()
       // Removes whatever fragment holds frg_empty, if one exists; commitAllowingStateLoss() only
       // schedules the removal, it does not run it at once.
       fragmentManager.findFragmentById(R.id.frg_empty)?.also {frg->
           fragmentManager.beginTransaction().remove(frg).commitAllowingStateLoss()
       }
    }

    override fun onCreate(bundle: Bundle?) {
        // Tracing starts before super.onCreate, so the superclass work is counted.
        NBSTraceEngine.startTracingInFragment(javaClass.name)
        super.onCreate(bundle)
        NBSFragmentSession.fragmentOnCreateEnd(javaClass.name)
    }

    override fun onPause() {
        // Reports whether the fragment is still visible before super.onPause runs.
        NBSFragmentSession.getInstance().fragmentSessionPause(javaClass.name, isVisible)
        super.onPause()
    }

    override fun onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(javaClass.name, "cn.com.pelvoto.oa.cydelix.EmptyFragment")
        super.onResume()
        NBSFragmentSession.fragmentSessionResumeEnd(javaClass.name, "cn.com.pelvoto.oa.cydelix.EmptyFragment")
    }

    override fun onStart() {
        NBSFragmentSession.getInstance()
            .fragmentSessionStarted(javaClass.name, "cn.com.pelvoto.oa.cydelix.EmptyFragment")
        super.onStart()
        NBSFragmentSession.fragmentStartEnd(javaClass.name, "cn.com.pelvoto.oa.cydelix.EmptyFragment")
    }


}
