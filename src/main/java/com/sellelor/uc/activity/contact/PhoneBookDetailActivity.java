/*
 * Shows one phone-book contact passed in the launching Intent: an avatar, name, company, and a
 * list of phone numbers followed by an optional email. findViews binds the views and shows the
 * add-conference button only when the user's config allows both external invites and conferences.
 * initData then fills everything from the contact. Tapping a number row dials it, while the email
 * row does nothing. The conference button starts AddConferenceActivity with this contact as a
 * one-element list. The lifecycle overrides surround the base calls with monitoring-agent hooks.
 */
package com.sellelor.uc.activity.contact;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.conf.AddConferenceActivity;
import com.sellelor.uc.adapter.PhoneUserDetailAdapter;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.widget.CircleImageView;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class PhoneBookDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private static String TAG = "PhoneBookDetailActivity";

    public NBSTraceUnit _nbs_trace;

    private Context mContext;

    private ImageView backBtn;
    private TextView titleTv;
    private View addConference;
    private CircleImageView headCircleImg;
    private TextView headShowText;
    private TextView userNameTv;
    private TextView companyTv;
    private ListView telephoneLv;
    private PhoneUserDetailAdapter phoneDetailAdapter;
    /**
     * Read from the "extra_phone_details" extra in initData. Both initData and the conference
     * click depend on it.
     */
    private PhoneContacter phoneDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressbook_phone_detail_layout);

        // The order matters: findViews sets mContext and the view fields that initData uses.
        findViews();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findViews()
    {
        mContext = this;
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        titleTv = (TextView) findViewById(R.id.common_title_tv);
        headCircleImg = (CircleImageView) findViewById(R.id.head_circle_img);
        headShowText = (TextView) findViewById(R.id.head_show_text);
        userNameTv = (TextView) findViewById(R.id.contacter_name_tv);
        companyTv = (TextView) findViewById(R.id.company_text);
        telephoneLv = (ListView) findViewById(R.id.telephone_listview);

        backBtn.setVisibility(View.VISIBLE);
        titleTv.setText(getString(R.string.contact_phoneuser_detail));

        addConference = findViewById(R.id.add_conference);
        addConference.setOnClickListener(this);

        // Both flags start false, so a missing user or config leaves the conference button as the
        // layout declares it.
        boolean allowExtAttend = false;
        boolean canUseConf = false;
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if(user != null && user.config != null)
        {
            allowExtAttend = user.config.canInivitEmailParticipant();
            canUseConf = user.config.canUseConf();
        }

        if (allowExtAttend && canUseConf) {
            addConference.setVisibility(View.VISIBLE);
        }
    }

    private void initData()
    {
        backBtn.setOnClickListener(this);
        // The extra is required. A missing one leaves this null, and the first getPhotoId call
        // throws.
        phoneDetail = (PhoneContacter)getIntent().getSerializableExtra("extra_phone_details");

        // The photo is used only when there is a photo id and a decoded bitmap. Otherwise the
        // initials of the display name are shown over a solid color chosen from the contact's
        // pinyin.
        if(!TextUtils.isEmpty(phoneDetail.getPhotoId())&&phoneDetail.getPhotoBmp() != null)
        {
            headShowText.setVisibility(View.GONE);
            headCircleImg.setImageBitmap(phoneDetail.getPhotoBmp());
        }
        else
        {
            headShowText.setVisibility(View.VISIBLE);
            String headText = AvatarUtil.truncateHeadName(phoneDetail.getDisplayName());
            headShowText.setText(headText);
            Drawable headDrawable = new ColorDrawable(AvatarUtil.randomPortraitColor(phoneDetail.getPinyin()));
            headCircleImg.setImageDrawable(headDrawable);
        }
        userNameTv.setText(phoneDetail.getDisplayName());
        companyTv.setText(phoneDetail.getCompany());

        phoneDetailAdapter = new PhoneUserDetailAdapter(mContext);
        telephoneLv.setAdapter(phoneDetailAdapter);
        telephoneLv.setOnItemClickListener(this);

        // Phone numbers are set first and the email is appended after them. The adapter's
        // isEmailPosition is how click handling tells the email row apart.
        phoneDetailAdapter.setData(phoneDetail.getMobileList());
        if(!TextUtils.isEmpty(phoneDetail.getEmail()))
        {
            phoneDetailAdapter.addEmail(phoneDetail.getEmail());
        }
        // One refresh after both the numbers and the email are in place.
        phoneDetailAdapter.notifyDataSetChanged();
    }

    /**
     * Treats photoId as a numeric contact id for the system contacts provider, so a non-numeric
     * value makes Long.parseLong throw. An empty id returns the bundled default portrait.
     */
    private Bitmap getHeadPortrait(Context context, String photoId)
    {
        Bitmap bitmap;
        if(!TextUtils.isEmpty(photoId))
        {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(photoId));
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
            bitmap = NBSBitmapFactoryInstrumentation.decodeStream(input);
        }
        else
        {
            bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.im_contacter_card_default_portrait);
        }

        return bitmap;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        LogUtil.d(TAG, "onItemClick->start calling id: " + id);
        // Only number rows dial. The email row is ignored on tap.
        if (!phoneDetailAdapter.isEmailPosition(position))
        {
            final String phoneNum = (String) phoneDetailAdapter.getItem(position);
            DeviceUtil.dialNumber(this, phoneNum);
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if(v.getId() == R.id.common_back_btn)
        {
            onBackPressed();
        }
        else if (v.getId() == R.id.add_conference && phoneDetail != null)
        {
            Intent intent = new Intent(this, AddConferenceActivity.class);
            // The target screen takes a list, so the single contact is wrapped. ArrayList is
            // Serializable, which makes the cast valid for the extra.
            List<PhoneContacter> data = new ArrayList<PhoneContacter>(1);
            data.add(phoneDetail);
            intent.putExtra("extra_phone_contacter_data", (Serializable)data);

            startActivity(intent);
        }
        NBSActionInstrumentation.onClickEventExit();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Reports the key to the monitoring agent, then leaves handling to the base class.
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart(){
        // Each lifecycle override surrounds the base call with begin and end hooks so the agent
        // can time it.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume(){
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart(){
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop(){
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
