/*
 * Row holder for a plain file message. On top of the base row fields it shows a type icon chosen
 * from the file name, the name itself and a size formatted to 2 decimals. Bound data must be a
 * FileData, because setItemValue casts to it.
 */
package com.sellelor.library.im.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.local.FileUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.FileData;
import com.sellelor.library.im.listener.OnMsgShowListener;

public class FileViewHolder extends BaseHolder {

    public ImageView fileIconIV;
    public TextView fileNameTV;
    public TextView fileSizeTV;

    public FileViewHolder() {
        super();
    }

    /**
     * The base fields are filled first, then the three file views, which the layout must contain.
     */
    @Override
    protected void initViewHolder(View convertView) {
        super.initViewHolder(convertView);

        fileIconIV = (ImageView) convertView.findViewById(R.id.chat_file_icon);
        fileNameTV = (TextView) convertView.findViewById(R.id.chat_file_name_tv);
        fileSizeTV = (TextView) convertView.findViewById(R.id.chat_file_size_tv);
    }

    @Override
    public void setItemValue(BaseData data, int position, ChatUIConfig uiConfig, OnMsgShowListener showListener) {
        super.setItemValue(data, position, uiConfig,showListener);

        FileData content = (FileData) data;

        FileUtil.setFileIcon(fileIconIV, content.fileName);

        fileNameTV.setText(content.fileName);
        fileSizeTV.setText(TxtUtil.getFileLength(content.fileSize, 2));
    }
}
