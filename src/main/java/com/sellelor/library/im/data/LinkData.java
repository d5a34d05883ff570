/*
 * Describes a link-share chat message with a title, description, url and thumbnail, exposing
 * linkUrl as its content url and adding menu code 2 to the base long-press rule.
 */
package com.sellelor.library.im.data;

import com.sellelor.library.im.R;

public class LinkData extends BaseData {
    public String linkTitle;
    public String linkDesc;
    public String linkUrl;
    public String linkThumb;

    @Override
    public int getContentLayoutResId() {
        return this.isFromMe() ? R.layout.im_chat_linkshare_send_item : R.layout.im_chat_linkshare_receive_item;
    }

    @Override
    public String getDataContentUrl() {
        return this.linkUrl;
    }

    @Override
    public boolean isSupportLongClickMenu(int menuCode) {
        switch (menuCode) {
            case 2:
                return true;
            default:
                return super.isSupportLongClickMenu(menuCode);
        }
    }
}
