/*
 * Shows a preview screen whose content depends on the "preview_file_type" intent extra. onCreate
 * reads that extra twice. First it adjusts the window or theme for images and video, then it maps
 * the value to a code that picks one of six preview fragments for fragment_holder. onBackPressed
 * gives the back key to the two note fragments before the default handling. The other lifecycle
 * and key overrides wrap their super calls in NBS instrumentation calls.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.WindowCompat;
import android.view.KeyEvent;

import com.velvovik.cloud.R;
import com.velvovik.cloud.fragmentitem.DocPreviewFragment;
import com.velvovik.cloud.fragmentitem.GKNotePreviewFragment;
import com.velvovik.cloud.fragmentitem.GalleryPreviewFragment;
import com.velvovik.cloud.fragmentitem.NotePreviewFragment;
import com.velvovik.cloud.fragmentitem.UnsupportedPreviewFragment;
import com.velvovik.cloud.fragmentitem.VideoPreviewFragment;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class PreviewActivity extends BaseActionBarActivity{
    public NBSTraceUnit _nbs_trace;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before any window setup, so the trace covers the whole of onCreate up to
        // activityCreateEndIns at its end.
        NBSTraceEngine.startTracing(getClass().getName());
        String content_type = getIntent().getStringExtra("preview_file_type");
        // Window features and theme have to be applied before super.onCreate
        switch (content_type){
            case "image":
                // With the overlay feature the action bar is drawn over the content instead of
                // pushing it down.
                supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY);
                break;
            case "video":
                setTheme(R.style.Theme_VideoPreview);
                break;
        }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yk_activity_preview);

        // The string is mapped to codes 0 to 5, and -1 stays for any value not listed. With -1
        // neither switch does anything, so no fragment is placed in the holder.
        int code = -1;
        switch (content_type){
            case "doc":
                code = 0;
                break;
            case "image":
                code = 1;
                break;
            case "video":
                code = 2;
                break;
            case "gknote":
                code = 3;
                break;
            case "txt":
                code = 4;
                break;
            case "unsupport_format":
                code = 5;
                break;
        }

        switch (code){
            case 0:
                // replace is used rather than add. When the activity is recreated, the fragment
                // the system restored into fragment_holder is swapped out, so a second copy is
                // never stacked on top of it.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new DocPreviewFragment()).commit();
                break;
            case 1:
                // For images the divider line is hidden and the action bar shows the custom
                // gallery title layout, which works with the overlay requested above.
                setDivideLineVisible(false);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setCustomView(R.layout.yk_gallery_title_view);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new GalleryPreviewFragment()).commit();
                break;
            case 2:
                // Video hides only the divider line, because its look comes from
                // Theme_VideoPreview set before super.onCreate.
                setDivideLineVisible(false);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new VideoPreviewFragment()).commit();
                break;
            case 3:
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new GKNotePreviewFragment()).commit();
                break;
            case 4:
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new NotePreviewFragment()).commit();
                break;
            case 5:
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new UnsupportedPreviewFragment()).commit();
                break;
        }
        NBSAppInstrumentation.activityCreateEndIns();
	}

    @Override
    public void onBackPressed() {
        // Only the fragment currently in fragment_holder is checked. A NotePreviewFragment or
        // GKNotePreviewFragment handles the back press itself, and the early return keeps the
        // activity from finishing. With any other fragment, or none, the default back behaviour
        // runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if(fragment != null){
            if(fragment instanceof NotePreviewFragment){
                ((NotePreviewFragment)fragment).onBackEvent();
                return;
            }
            else if(fragment instanceof GKNotePreviewFragment){
                ((GKNotePreviewFragment)fragment).onBackBtnClick();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key code is recorded before delegating, and the result of super is returned
        // unchanged.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // The begin and end calls wrap super.onRestart, so the recorded span covers only the
        // superclass work.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        // The state monitor hears about the start before super runs, and the end call follows it.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        // The stop is reported before super.onStop, with no matching end call.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
