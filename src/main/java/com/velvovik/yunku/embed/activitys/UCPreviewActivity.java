/*
 * Shows a file preview in a variant of the parent preview screen, with share, save-to-library and,
 * for text notes, text-encoding menu actions. onCreate flags the launching Intent before the
 * parent sets up, then reads the file data and preview type that the menu actions use. The options
 * menu depends on the fragment in the holder: text-edit mode is chosen from the file type, and the
 * encoding items appear only once that fragment reports it is ready. Items not handled here are
 * passed on to that fragment in text-edit mode. The lifecycle overrides wrap each parent call in
 * the NBS tracing calls.
 */
package com.velvovik.yunku.embed.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.file.HandleFileDialogManger;
import com.velvovik.cloud.fragmentitem.GKNotePreviewFragment;
import com.velvovik.cloud.fragmentitem.NotePreviewFragment;
import com.velvovik.library.util.UtilFile;
import com.velvovik.yunku.embed.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class UCPreviewActivity extends PreviewActivity {

    public static final String MD_FILE_EXTENSION = "md";
    public NBSTraceUnit _nbs_trace;
    /**
     * Read from the "preview_type" extra, defaulting to 1; it is the key used to look up the
     * download type when sharing.
     */
    private int mPreviewType;
    private FileData mFileData;
    /**
     * Recomputed on every menu creation; onOptionsItemSelected relies on it to decide whether
     * unknown items go to the fragment.
     */
    private boolean isTextEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());

        Intent intent = getIntent();
        // Added to the activity's own Intent before super.onCreate, so the parent's onCreate can
        // already read the flag.
        intent.putExtra("extra_is_uc_preview", true);

        super.onCreate(savedInstanceState);

        mFileData = intent.getParcelableExtra("filedata");
        mPreviewType = intent.getIntExtra("preview_type", 1);

        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        String fileType = getIntent().getStringExtra("preview_file_type");
        // Only "gknote" and "txt" enable text-edit mode; a missing or empty type gives false.
        isTextEdit = !TextUtils.isEmpty(fileType) && (fileType.equals("gknote") || fileType.equals("txt"));

        if (isTextEdit) {

            // While the fragment is not ready, nothing is inflated, so the edit menu only shows up
            // on a later menu creation after the fragment is ready.
            if (!isInited()) {
                return super.onCreateOptionsMenu(menu);
            }

            getMenuInflater().inflate(R.menu.menu_uc_preview, menu);

            MenuItem changeCodeMenuItem = menu.findItem(R.id.btn_menu_change_code);

            // The encoding switch is hidden for Markdown files; for example "Notes.MD" gives
            // extension "md" after lowercasing, so the item is hidden.
            changeCodeMenuItem.setVisible(!isMdFile(mFileData.getFilename()));

            // Empty unless the fragment is a NotePreviewFragment; in that case no encoding item
            // gets checked.
            String code = getEncodeCode();

            if (!TextUtils.isEmpty(code)) {
                switch (code) {
                    case "GBK":
                        menu.findItem(R.id.menu_code_gbk).setChecked(true);
                        break;

                    case "UTF-8":
                        menu.findItem(R.id.menu_code_utf8).setChecked(true);
                        break;

                    case "Unicode":
                        menu.findItem(R.id.menu_code_unicode).setChecked(true);
                        break;

                    case "Big5":
                        menu.findItem(R.id.menu_code_big5).setChecked(true);
                        break;

                    // Any other non-empty name, such as "ISO-8859-1", checks the auto item.
                    default:
                        menu.findItem(R.id.menu_code_auto).setChecked(true);
                        break;
                }
            }
        } else {
            // Non-text previews get the same menu resource, but without any encoding check state.
            getMenuInflater().inflate(R.menu.menu_uc_preview, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);

        int itemId = item.getItemId();
        if (itemId == R.id.menu_uc_btn_share) {
            // Passes action 2 and the download type mapped from mPreviewType to the shared file
            // dialog handler.
            HandleFileDialogManger.getInstance().handle(this, mFileData, 2, Constants.DOWNLOAD_TYPE_MAP.get(mPreviewType));

        } else if (itemId == R.id.menu_save_to_yunku) {
            // Hash, size and name of the previewed file go to FolderActivity as an upload request,
            // so the user picks the target folder there.
            Bundle params = new Bundle();

            params.putString("filehash", mFileData.getFilehash());
            params.putLong("filesize", mFileData.getFilesize());
            params.putString("filename", mFileData.getFilename());

            Intent intent = new Intent(UCPreviewActivity.this, FolderActivity.class);

            intent.putExtra("folder_action", "upload_file");
            intent.putExtra("bundle_params", params);
            startActivity(intent);

        } else {
            // Other items, such as the encoding choices, are forwarded to the fragment only in
            // text-edit mode.
            if (isTextEdit) {
                Fragment f = getCurrentFragment();
                if (f != null) {
                    f.onOptionsItemSelected(item);
                }
            }
        }

        // The parent is still called for every item, including share and save, and its result is
        // what gets returned.
        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /**
     * Only the two note fragment types can report readiness; any other fragment, or none, counts
     * as not ready.
     */
    public boolean isInited() {

        Fragment f = getCurrentFragment();

        if (f != null) {
            if (f instanceof NotePreviewFragment) {
                return ((NotePreviewFragment) f).isInited();
            } else if (f instanceof GKNotePreviewFragment) {
                return ((GKNotePreviewFragment) f).isInited();
            }
        }

        return false;
    }

    public String getEncodeCode() {
        Fragment f = getCurrentFragment();

        if (f != null) {
            if (f instanceof NotePreviewFragment) {
                return ((NotePreviewFragment) f).getEncodeCode();
            }
        }

        return "";
    }

    /**
     * The comparison is case-insensitive because the extension is lowercased first.
     */
    private boolean isMdFile(String filename) {
        String extension = UtilFile.getExtension(filename);
        extension = extension.toLowerCase();

        return extension.equals(MD_FILE_EXTENSION);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Begin and end calls bracket super so the recorded timing covers the parent's work.
     */
    @Override
    protected void onRestart() {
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
        // The state monitor is told before super, in both onStart and onStop.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
