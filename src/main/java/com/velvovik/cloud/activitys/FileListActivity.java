/*
 * Hosts a LibraryFileFragment for the library given by mount_id and forwards redirects, camera
 * results and back presses to it. The static helpers send broadcasts carrying a mount_id or a
 * style-refresh action, which any open list can use to refresh or close.
 */
package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.fragmentitem.LibraryFileFragment;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.net.UIConstant;
import com.velvovik.library.activitys.BaseActionBarActivity;

/**
 * 库的文件列表（mount_id；is_redirect 时按 fullpath、dir 定位）
 */
public class FileListActivity extends BaseActionBarActivity {

    private LibraryFileFragment mFragment;

    /**
     * 通知打开着的库刷新库信息
     */
    public static void notifyLibraryFileList(Context context, int mountId) {
        Intent intent = new Intent(UIConstant.ACTION_REFRESH_LIBRARY_BY_MOUNTID);
        intent.putExtra("mount_id", mountId);
        context.sendBroadcast(intent);
    }

    /**
     * 通知打开着的库关闭（库被删除或退出）
     */
    public static void notifyLibraryFileListFinish(Context context, int mountId) {
        Intent intent = new Intent(UIConstant.ACTION_FINISH_LIBRARY_BY_MOUNTID);
        intent.putExtra("mount_id", mountId);
        context.sendBroadcast(intent);
    }

    /**
     * 下载状态变化后刷新列表项的样式
     */
    public static void refreshLibraryFileListStyle() {
        // This helper sends through the application instance, so it needs no Context from the
        // caller.
        GKApplication.getInstance().sendBroadcast(new Intent(UIConstant.ACTION_REFRESH_LIBRARY_FILE_STYLE));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mountId = getIntent().getIntExtra("mount_id", 0);
        // The mount_id extra defaults to 0 when it is absent. The lookup result is used straight
        // away for the title and for the fragment binding.
        CompareMount mount = MountDataBaseManager.getInstance().getMountByMountId(mountId);
        setTitle(mount.getOrgName());
        mFragment = new LibraryFileFragment();
        mFragment.bindMountData(mount);
        getSupportFragmentManager().beginTransaction().replace(R.id.view_holder, mFragment).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so later getIntent calls see it. Only intents
        // flagged is_redirect are handed to the fragment's dealWithRedirect.
        setIntent(intent);
        if (mFragment != null && intent.getBooleanExtra("is_redirect", false)) {
            mFragment.dealWithRedirect(intent);
        }
    }

    /**
     * 相机（REQUESTCODE_TAKE_PIC）与其权限（REQUESTCODE_PERMISSION_REQUEST_CAMERA）由本界面申请，结果交给文件列表
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the take-picture request code reaches the fragment. Every other result is left to
        // super.
        if (mFragment != null && requestCode == Constants.REQUESTCODE_TAKE_PIC) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera permission request is passed on, which matches the results forwarded in
        // onActivityResult.
        if (mFragment != null && requestCode == Constants.REQUESTCODE_PERMISSION_REQUEST_CAMERA) {
            mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 返回键先回到上一级文件夹，在库的根目录时关闭
     */
    @Override
    public void onBackPressed() {
        // The fragment handles back only when its edit mode state is 0 and its full path is
        // non-empty. An empty path or any other edit state falls through to the default back
        // handling.
        if (mFragment != null && mFragment.getEditModeState() == 0 && !TextUtils.isEmpty(mFragment.getFullPath())) {
            mFragment.onBackEvent();
        } else {
            super.onBackPressed();
        }
    }
}
