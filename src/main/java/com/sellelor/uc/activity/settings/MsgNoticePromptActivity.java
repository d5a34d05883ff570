/*
 * Lets the user pick a message notification sound from a list, plays a preview of each sound when
 * it is tapped, and returns the choice to the caller. onCreate sets up the views and loads every
 * clip in Constants.sound_res_id into a SoundPool keyed from 1. It then builds Voice rows from the
 * sound_name and sound_id resource arrays and reads the current choice from the launching intent.
 * The activity field selectedVoiceInt is shared with the nested adapter, which shows a check mark
 * on the row whose index matches it. Tapping the complete button saves the choice through the
 * settings manager and returns it under "extra_voice" with RESULT_OK.
 */
package com.sellelor.uc.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 消息提示声音设置
 */
@NBSInstrumented
public class MsgNoticePromptActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "MsgNoticePromptActivity";
    public NBSTraceUnit _nbs_trace;
    TextView titleTV;
    ImageView backBtn;
    Button commitBtn;
    ListView voiceLV;
    ImageView selBtn;
    private Context instance;
    private LayoutInflater inflater;
    /**
     * Holds a value taken from the sound_id array, not a list position; getView compares it with
     * Voice.index to decide where the check mark goes.
     */
    int selectedVoiceInt;
    List<Voice> list;
    private soundAdapter adapter;
    SoundPool soundPool;
    /**
     * Maps 1-based keys to SoundPool sound IDs, so list position p plays key p + 1.
     */
    SparseIntArray soundPoolArr;
    /**
     * Filled by initAdapter; processData and onItemClick both read it, so they only work after
     * initAdapter has run.
     */
    int[] sound_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_voice_list);
        instance = this;
        // Order matters: initAdapter uses voiceLV and backBtn from initView and fills sound_id,
        // which processData reads for its default. Running processData before initAdapter would
        // dereference a null array.
        initView();
        initSounds();
        initAdapter();
        processData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        commitBtn = (Button) findViewById(R.id.common_complete_btn);
        commitBtn.setVisibility(View.VISIBLE);
        voiceLV = (ListView) findViewById(R.id.list);
        selBtn = (ImageView) findViewById(R.id.common_prompt_sel);
        titleTV.setText(R.string.setting_base_notice_message_prompt);
        backBtn.setOnClickListener(this);
        voiceLV.setOnItemClickListener(this);
        commitBtn.setOnClickListener(this);
    }

    private void processData() {
        Intent data = getIntent();
        // When the caller passes no "extra_voice", the first configured sound id becomes the
        // selection.
        selectedVoiceInt = data.getIntExtra("extra_voice", sound_id[0]);
    }

    private void initAdapter() {
        String[] sound_name;
        sound_name = getResources().getStringArray(R.array.sound_name);
        sound_id = instance.getResources().getIntArray(R.array.sound_id);
        list = new ArrayList<Voice>();
        // The loop is bounded by the name array, so sound_id needs at least as many entries; entry
        // i of both arrays forms one row.
        int len = sound_name.length;
        for (int i = 0; i < len; i++) {
            Voice voice = new Voice();
            voice.index = sound_id[i];
            voice.voice = sound_name[i];
            list.add(voice);
        }
        if (list != null) {
            adapter = new soundAdapter(instance, list);
            voiceLV.setAdapter(adapter);
        }
        voiceLV.setOnItemClickListener(this);
        backBtn.setOnClickListener(this);
    }

    //初始化声音池
    private void initSounds() {
        // Allows up to 10 sounds playing at once on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPoolArr = new SparseIntArray();
        // Keys start at 1 to line up with the position + 1 used in onItemClick; this relies on
        // Constants.sound_res_id listing clips in the same order as the sound_name array.
        // SoundPool.load is asynchronous, so a clip tapped before it has loaded may not play.
        int i = 1;
        for (int soundId : Constants.sound_res_id) {
            soundPoolArr.put(i++, soundPool.load(this, soundId, 1));
        }
    }

    private void playSound(int sound, int loop) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Plays at the music stream's current level as a fraction of its maximum, e.g. volume 5 of
        // max 15 gives about 0.33 on both channels. A key missing from soundPoolArr reads as 0;
        // loop 0 plays once and rate 1f is normal speed.
        float volumnRatio = currentVolume / maxVolume;
        soundPool.play(soundPoolArr.get(sound), volumnRatio, volumnRatio, 1, loop, 1f);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_complete_btn) {
            commitNotice();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Releasing frees the loaded clips, and the fields are then nulled so the destroyed
        // activity no longer holds on to them.
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = null;
        soundPoolArr = null;
        voiceLV = null;
        instance = null;
        super.onDestroy();
    }

    public void commitNotice() {
        // The choice is saved before it is returned, so the setting is kept even if the caller
        // ignores the result intent.
        AppFactory.getSettingsMgr().updateVoicePromptType(selectedVoiceInt);

        Intent intent = new Intent();
        intent.putExtra("extra_voice", selectedVoiceInt);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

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
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    public class Voice implements Serializable {

        private static final long serialVersionUID = 6174546517729742347L;
        /**
         * Sound id for this row, compared with selectedVoiceInt; voice is the display name shown
         * in the list.
         */
        public int index;
        public String voice;

    }

    public class soundAdapter extends BaseAdapter {

        private List<Voice> list;
        /**
         * When true, getView hides every check mark whatever the selection is.
         */
        private boolean checkBtnHidden = false;

        public soundAdapter(Context context, List<Voice> list) {
            // Assigns the activity's inflater field, which getView then uses to inflate every row.
            inflater = LayoutInflater.from(context);
            this.list = list;
            this.checkBtnHidden = false;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        public void setCheckBtnHidden(boolean checkBtnHidden) {
            this.checkBtnHidden = checkBtnHidden;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Linear search by display name. When no row matches, a warning is logged and the last row
         * is returned, so the list must be non-empty; otherwise size - 1 becomes -1 and get
         * throws.
         */
        public Voice getVoice(String codeStr) {
            int size = this.getCount();
            for (int i = 0; i < size; i++) {
                if (codeStr.equals(list.get(i).voice)) {
                    return list.get(i);
                }
            }
            LogUtil.w(TAG, "getCountryCode-> can't countryCode by %s", codeStr);
            return list.get(size - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogUtil.d(TAG, "getView->position = %d", position);
            SoundItem item;
            LinearLayout linearLayout = (LinearLayout)convertView;
            // Only new rows inflate the layout and cache their child views in a SoundItem tag;
            // recycled rows read the tag back, so both branches leave item set.
            if (linearLayout == null) {
                item = new SoundItem();
                linearLayout = (LinearLayout) inflater.inflate(R.layout.setting_notice_message_prompt, null);
                item.soundNameTV = (TextView) linearLayout.findViewById(R.id.settings_sound_name_tv);
                item.checkBtn = (ImageView) linearLayout.findViewById(R.id.settings_sound_check_btn);

                linearLayout.setTag(item);
            } else {
                item = (SoundItem) linearLayout.getTag();
            }
            Voice voice = list.get(position);
            item.soundNameTV.setText(voice.voice);
            // Visibility is set on every pass, including GONE, because a recycled row may still
            // show the mark from the position it showed before.
            if (checkBtnHidden) {
                item.checkBtn.setVisibility(View.GONE);
            } else {
                if (selectedVoiceInt == voice.index) {
                    item.checkBtn.setVisibility(View.VISIBLE);
                } else {
                    item.checkBtn.setVisibility(View.GONE);
                }
            }
            return linearLayout;
        }

        public class SoundItem {
            TextView soundNameTV;
            ImageView checkBtn;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        LogUtil.d(TAG, "onItemClick->view.id = %d, position = %d, id = %d", view.getId(), position, id);
        // Plays a preview of the tapped sound once, then stores its id and redraws the list so the
        // check mark moves. Example: position 2 plays pool key 3 and selects sound_id[2].
        playSound(position + 1, 0);
        selectedVoiceInt = sound_id[position];
        LogUtil.d(TAG, "--selectedVoiceInt= %s", selectedVoiceInt);
        adapter.notifyDataSetChanged();
        NBSActionInstrumentation.onItemClickExit();
    }

}
