/*
 * Provides a lazily created singleton that decides whether the preview file-type map must be
 * fetched before the caller continues. When UtilFile.DOC_PREVIEW_FILES_TYPE_HASH_MAP is null,
 * checkServerPreviewType fetches account settings on a background task behind a loading dialog;
 * otherwise it calls back at once. configPreviewFileHashMap fills that static map from cached
 * settings.
 */
package com.velvovik.cloud.net;

import android.content.Context;
import android.os.AsyncTask;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.SettingListData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;

/**
 * 检查取得预览服务器所支持的文件类型
 */
public class ServerTypeCheckHelper {
    private AsyncTask mCheckTask;

    private ServerTypeCheckHelper() {
    }

    /**
     * 单例holder
     */
    private static class SingletonHolder {
        /**
         * Created on the first getInstance call, through class initialisation of the holder, which
         * the JVM performs once.
         */
        private static final ServerTypeCheckHelper INSTANCE = new ServerTypeCheckHelper();
    }

    public static ServerTypeCheckHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * 检查服务器所支持的文件类型。
     */
    public void checkServerPreviewType(final Context context, final CallBack callBack) {
        // When the map is already set, no request is made and the callback runs synchronously on
        // the calling thread.
        if (UtilFile.DOC_PREVIEW_FILES_TYPE_HASH_MAP == null) {
            UtilDialog.showDialogLoading(context, context.getString(R.string.tip_is_handling), mCheckTask);

            mCheckTask = new AsyncTask<Void, Void, Object>() {

                @Override
                protected Object doInBackground(Void... voids) {
                    return YKHttpEngine.getInstance()
                            .getAccountSetting();
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    // The dialog is dismissed before the result is judged, so it closes on success
                    // and failure alike.
                    UtilDialog.dismissLoadingDialog(context);

                    // Success means a non-null result whose code is 200; any other result shows a
                    // toast, and the callback still runs in every outcome.
                    boolean isGetSettingSuccess = false;

                    if (o != null) {
                        SettingListData settingListData = (SettingListData) o;

                        if (settingListData.getCode() == 200) {
                            isGetSettingSuccess = true;
                        }
                    }

                    if (!isGetSettingSuccess) {
                        UtilDialog.showNormalToast(R.string.tip_get_preview_setting_fail);
                    }

                    callBack.call();
                }
            };
            mCheckTask.execute(new Void[0]);
        }else{
            callBack.call();
        }
    }

    /**
     * 设置静态变量中预览支持的文件类型
     * 从缓存中读取SettingListData数据，转换出类型的ArrayMap。
     * 若缓存数据为空，不做任何操作。
     */
    public void configPreviewFileHashMap() {

        SettingListData settingListData = YKUtilOffline.getCacheAccountSettingDataList();
        if(settingListData!=null){
            // Replaces the static map only when cached settings exist; with no cache the previous
            // value, possibly null, stays.
            UtilFile.DOC_PREVIEW_FILES_TYPE_HASH_MAP = settingListData.getPreviewArrayMap();
        }
    }
}
