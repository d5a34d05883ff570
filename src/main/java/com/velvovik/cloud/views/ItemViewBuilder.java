/*
 * Builds single list rows in code, choosing the layout and content from an integer type. Types 3
 * and 4 take String data and return a padded TextView. Every other type builds an icon plus a
 * title and description column and fills it from the data object cast for that type. Search titles
 * pass through highlight using the current keyword, which can be changed between calls with
 * setKeyWord. Unknown types get a row with empty texts and no icon image.
 */
package com.velvovik.cloud.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.library.imageutils.ImageFetcher;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilFile;

/**
 * 搜索结果与详情页中的单行视图。type：0 文件，1 消息，2 成员，3 分组标题，4 “更多”，5 库，7 部门，10 成员的第 index 个角色，
 * 12 讨论。行的 tag 为对应的数据
 */
public class ItemViewBuilder {

    /**
     * Keyword handed to Util.getHighlightString for titles; the no-argument constructor sets it to
     * an empty string.
     */
    private String mKeyWord;

    public ItemViewBuilder() {
        this("");
    }

    public ItemViewBuilder(String keyWord) {
        mKeyWord = keyWord;
    }

    public void setKeyWord(String keyWord) {
        mKeyWord = keyWord;
    }

    /**
     * The data must match the type, because each case casts without checking; for example, type 2
     * with a FileData throws ClassCastException.
     */
    public View create(Context context, int type, int index, Object data, ImageFetcher imageFetcher) {
        switch (type) {
            case 3:
                return createText(context, (String) data, R.color.color_9, 13, R.color.color_f);
            case 4:
                return createText(context, (String) data, R.color.standard_text_blue_color, 14, android.R.color.white);
            default:
                return createRow(context, type, index, data, imageFetcher);
        }
    }

    private View createText(Context context, String text, int colorRes, int textSize, int backgroundRes) {
        TextView textView = new TextView(context);
        int padding = Util.dip2px(context, 12);
        // 12 dp horizontally and 6 dp vertically.
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setText(text);
        textView.setTextColor(context.getResources().getColor(colorRes));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setBackgroundResource(backgroundRes);
        return textView;
    }

    /**
     * A null text gives an empty title; otherwise the work goes to Util.getHighlightString with
     * the keyword and two color resources.
     */
    private CharSequence highlight(Context context, String text) {
        if (text == null) {
            return "";
        }
        return Util.getHighlightString(context, text, mKeyWord, R.color.color_2, R.color.theme_main_color);
    }

    private View createRow(Context context, int type, int index, Object data, ImageFetcher imageFetcher) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(R.drawable.listview_selector);
        int padding = Util.dip2px(context, 12);
        row.setPadding(padding, padding, padding, padding);
        ImageView icon = new ImageView(context);
        // The icon is square, with both sides set to the list_item_image_size dimension.
        int size = context.getResources().getDimensionPixelSize(R.dimen.list_item_image_size);
        row.addView(icon, new LinearLayout.LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Left padding only, which separates the text column from the icon by 12 dp.
        texts.setPadding(padding, 0, 0, 0);
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TextView desc = new TextView(context);
        desc.setTextColor(context.getResources().getColor(R.color.color_9));
        texts.addView(title);
        texts.addView(desc);
        row.addView(texts);
        row.setTag(data);

        switch (type) {
            case 0: {
                FileData file = (FileData) data;
                title.setText(highlight(context, file.getFilename()));
                // The dateline is multiplied by 1000 before formatting, and the 1000L keeps the
                // product in long; for example, 1,500,000,000 becomes 1,500,000,000,000.
                desc.setText(file.getLastMemberName() + "  "
                        + Util.formateTime(file.getDateline() * 1000L, "yyyy-MM-dd HH:mm", context));
                // The extension icon is set first and stays unless a thumbnail load replaces it.
                icon.setImageResource(file.getExt(context));
                // A thumbnail is fetched only when a fetcher is given, getDir() is not 1, the name
                // is an image file and a small thumb URL exists.
                if (imageFetcher != null && file.getDir() != 1 && UtilFile.isImageFile(file.getFilename())
                        && !TextUtils.isEmpty(file.getThumbSmall())) {
                    icon.setTag(0);
                    imageFetcher.loadImage(file.getThumbSmall(), icon, false);
                }
                break;
            }
            case 1: {
                DialogMessageData message = (DialogMessageData) data;
                // The raw content goes through createReceiveMessageContent before it is
                // highlighted.
                title.setText(highlight(context, DialogMessageData.createReceiveMessageContent(message.getContent())));
                desc.setText(Util.getChatTimeFormat(message.getDateline(), context));
                icon.setImageResource(R.drawable.yk_dialog_ic_global);
                break;
            }
            case 2: {
                MemberData member = (MemberData) data;
                title.setText(highlight(context, member.getName()));
                desc.setText(member.getEmail());
                ImageLoader.getInstance().loadImage(context, member, icon);
                break;
            }
            case 5: {
                CompareMount mount = (CompareMount) data;
                title.setText(highlight(context, mount.getOrgName()));
                ImageLoader.getInstance().loadImage(context, mount, icon);
                break;
            }
            case 7: {
                GroupData group = (GroupData) data;
                // Department names are shown without keyword highlighting.
                title.setText(group.getName());
                icon.setImageResource(R.drawable.department_head_icon);
                break;
            }
            case 10: {
                MemberData member = (MemberData) data;
                SparseArray<String> roleNames = MountDataBaseManager.getInstance().getRoleNamesFromEnt(member.getEntId(),
                        context);
                // The index picks one role id from the member's role array. For example, with
                // roles [3, 7], index 1 gives 7.
                int roleId = member.getRoleArr().get(index);
                // If the enterprise has no name for that role id, the row falls back to the
                // no-role string.
                title.setText(roleNames.get(roleId, context.getString(R.string.lib_member_no_role)));
                icon.setImageResource(R.drawable.person);
                break;
            }
            case 12: {
                DialogData dialog = (DialogData) data;
                title.setText(highlight(context, dialog.getName()));
                ImageLoader.getInstance().loadImage(context, dialog, icon);
                break;
            }
            default:
                break;
        }
        return row;
    }
}
