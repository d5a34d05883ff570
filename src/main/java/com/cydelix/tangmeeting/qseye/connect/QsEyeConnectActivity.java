/*
 * Shows guidance for connecting a new camera, then closes back to the screen that opened it.
 */
package com.cydelix.tangmeeting.qseye.connect;

import android.view.View;

import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.components.AppBar;

/**
 * 连接新摄像头的指引：把摄像头接入与手机相同的网络后返回重新扫描，
 * 关闭时返回12
 */
public class QsEyeConnectActivity extends BaseToolbarActivity {

    @Override
    protected int getContentLayoutID() {
        return R.layout.gnet_activity_qseye_connect;
    }

    @Override
    protected void initViewsAndEvents() {
        AppBar appBar = (AppBar) findViewById(R.id.gnet_qseye_connect_appbar);
        appBar.setAppBarActionListener(new AppBar.AppBarActionListener() {
            @Override
            public void onUpButtonClicked() {
                // The up button reports result code 12. Rescan finishes without setting a result,
                // so the caller gets RESULT_CANCELED and can tell the two apart.
                setResult(12);
                finish();
            }
        });
        findViewById(R.id.gnet_qseye_connect_rescan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
