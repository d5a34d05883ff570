/*
 * Fills one list row's views from a Manifest, a Folder or a SmartManifest. createItemView inflates
 * the row layout, keeps its child views in this holder's public fields and stores the holder as
 * the view's tag, so a reused row can fetch it back with getTag. The public setItemValue overloads
 * check the item's runtime type and pass it to a private binder for that type. Rows are reused for
 * different item types, so each binder sets the visibility of the subtitle, the number area and
 * the action area itself. The row's first background is captured once, so manifest rows can switch
 * between it and the archived color.
 */
package com.sellelor.tasksdk.ui.mf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.util.DimenUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.ManifestUtil;
import com.sellelor.tasksdk.util.NumUtil;
import com.sellelor.tasksdk.util.UserUtil;

import java.util.List;

public class MFViewHolder {
    public RelativeLayout itemBgRL;
    public View deviderView;
    public ImageView avatarIV;
    public ImageView selectBox;
    public TextView titleTV;
    public TextView newFlagTV;
    public TextView subTitleTV;
    public ViewGroup numArea;
    public ViewGroup actionArea;
    public TextView totalNumTV;
    public TextView expireNumTV;
    public ImageButton menuBtn;
    public ImageView showBtn;
    private Drawable defaultItemBg;

    public View createItemView(Context context) {
        // With a null parent and attachToRoot false, the view is returned unattached and the
        // adapter adds it to the list itself.
        View convertView = LayoutInflater.from(context).inflate(R.layout.ts_mf_list_item, null, false);
        initViewHolder(convertView);
        // Storing the holder in the tag lets a caller reuse both the row view and its looked-up
        // children without calling findViewById again.
        convertView.setTag(this);
        return convertView;
    }

    protected void initViewHolder(View convertView) {
        itemBgRL = (RelativeLayout) convertView.findViewById(R.id.ts_mf_item_bg);
        // This must be read before any binding changes the background, because manifest rows that
        // are not archived set it back to this drawable.
        defaultItemBg = itemBgRL.getBackground();
        avatarIV = (ImageView) convertView.findViewById(R.id.ts_common_item_avatar_iv);
        titleTV = (TextView) convertView.findViewById(R.id.ts_common_item_title_tv);
        newFlagTV = (TextView) convertView.findViewById(R.id.ts_common_item_new_flag);
        subTitleTV = (TextView) convertView.findViewById(R.id.ts_common_item_subtitle_tv);
        numArea = (ViewGroup) convertView.findViewById(R.id.ts_mf_item_num_area);
        actionArea = (ViewGroup) convertView.findViewById(R.id.ts_mf_item_action_area);
        totalNumTV = (TextView) convertView.findViewById(R.id.ts_common_item_num_tv);
        expireNumTV = (TextView) convertView.findViewById(R.id.ts_mf_item_expire_num_tv);
        menuBtn = (ImageButton) convertView.findViewById(R.id.ts_common_item_more_btn);
        showBtn = (ImageView) convertView.findViewById(R.id.ts_common_item_show_btn);
        deviderView = convertView.findViewById(R.id.ts_common_item_devider);
        selectBox = (ImageView) convertView.findViewById(R.id.ts_common_item_select_box);
    }

    /**
     * An item of any other type leaves every view as it was bound before, which on a reused row is
     * the previous item's content.
     */
    public void setItemValue(Object item, int totalNum, int expireNum) {
        if (item instanceof Manifest) {
            setItemValue((Manifest) item, totalNum, expireNum);
        } else if (item instanceof Folder) {
            setItemValue((Folder) item);
        } else if (item instanceof SmartManifest) {
            setItemValue((SmartManifest) item, totalNum, expireNum);
        }
    }

    /**
     * Used for the selection list: manifests get zero counts and show or hide the select box from
     * isSelect. Folders always hide the box, and smart manifests ignore the flag.
     */
    public void setItemValue(Object item, boolean isSelect) {
        if (item instanceof Manifest) {
            nSetItemValue((Manifest) item, 0, 0, isSelect);
        } else if (item instanceof Folder) {
            setItemValue((Folder) item);
        } else if (item instanceof SmartManifest) {
            setItemValue((SmartManifest) item, 0, 0);
        }
    }

    private void setItemValue(Manifest item, int totalNum, int expireNum) {
        nSetItemValue(item, totalNum, expireNum, false);
    }

    /**
     * The subtitle is built in steps: a name call writes the manager's name, then the "me" text
     * and the end text are appended to whatever that call left. For example, with relationType 1
     * and creatorId equal to managerId, the host label resource is passed along with the name. If
     * the manager is also the current user, the "me" text follows, and the end text comes last.
     */
    private void nSetItemValue(Manifest item, int totalNum, int expireNum, boolean isSelect) {
        AvatarUtil.setManifestAvatar(avatarIV, item, true);
        titleTV.setText(ManifestUtil.getManifestTitle(item, titleTV.getContext()));
        if (item.isSystemDefault) {
            subTitleTV.setVisibility(View.GONE);
        } else {
            // subTitle
            if (item.relationType == 1) {
                subTitleTV.setVisibility(View.VISIBLE);
                // set creator flag
                if (item.creatorId == item.managerId) {
                    UserUtil.setMemberNameWithText(subTitleTV, item.managerId, false, R.string.ts_mf_conf_host);

                } else {
                    UserUtil.setMemberName(subTitleTV, item.managerId);
                }
            } else {
                subTitleTV.setVisibility(View.VISIBLE);
                UserUtil.setMemberName(subTitleTV, item.managerId);
            }
            // The "me" suffix depends only on the manager id, so it is added in both relation
            // branches above.
            if (item.managerId == CacheManager.instance().getUserId()) {
                // set me flag
                subTitleTV.append(subTitleTV.getContext().getString(R.string.ts_common_mf_me));
            }
            subTitleTV.append(subTitleTV.getContext().getString(R.string.ts_common_mf_end));
        }
        if (item.isNewFlag) {
            newFlagTV.setVisibility(View.VISIBLE);
        } else {
            // keep left width
            newFlagTV.setVisibility(View.GONE);
            titleTV.setMaxWidth(DimenUtil.dip2px(titleTV.getContext(), 230));
        }
        actionArea.setVisibility(View.GONE);
        numArea.setVisibility(View.VISIBLE);
        NumUtil.setTotalNum(totalNumTV, totalNum);
        NumUtil.setExpireNum(expireNumTV, expireNum);

        // Only the select path passes true here; the count path always passes false, so the box is
        // hidden there.
        if (isSelect) {
            selectBox.setVisibility(View.VISIBLE);
        } else {
            selectBox.setVisibility(View.GONE);
        }

        // The background is changed only for archived manifests. Unarchived ones get back the
        // row's original background.
        if (item.isArchived) {
            itemBgRL.setBackgroundColor(itemBgRL.getResources().getColor(R.color.ts_mf_item_expand_bg));
        } else {
            itemBgRL.setBackgroundDrawable(defaultItemBg);
        }
    }

    /**
     * Folder types 1 and 2 get fixed string and icon resources. Every other type shows the
     * folder's own name with the normal icon.
     */
    private void setItemValue(Folder item) {
        // avatar
        if (item.folderType == 1L) {
            titleTV.setText(R.string.ts_inbox);
            avatarIV.setImageResource(R.mipmap.ts_folder_inbox_icon);
        } else if (item.folderType == 2L) {
            titleTV.setText(R.string.ts_conf_folder);
            avatarIV.setImageResource(R.mipmap.ts_folder_conf_icon);
        } else {
            titleTV.setText(item.folderName);
            avatarIV.setImageResource(R.mipmap.ts_folder_normal_icon);
        }

        // The new flag is only computed for the two fixed folder types and is shown if any child
        // manifest is new. For example, children with flags false, true, false stop the loop at
        // the second child and show the flag. A null child list hides it.
        if (item.folderType == 1L || item.folderType == 2L) {
            boolean isNew = false;
            List<Manifest> manifestList = item.getChildList();
            if (manifestList != null) {
                for (Manifest manifest : manifestList) {
                    if (manifest.isNewFlag) {
                        isNew = true;
                        break;
                    }
                }
                if (isNew) {
                    newFlagTV.setVisibility(View.VISIBLE);
                } else {
                    newFlagTV.setVisibility(View.GONE);
                }
            } else {
                newFlagTV.setVisibility(View.GONE);
            }
        } else {
            newFlagTV.setVisibility(View.GONE);
        }
        subTitleTV.setVisibility(View.GONE);
        // Folders show the action area in place of the counts and also hide the divider and the
        // select box.
        actionArea.setVisibility(View.VISIBLE);
        numArea.setVisibility(View.GONE);
        deviderView.setVisibility(View.GONE);
        selectBox.setVisibility(View.GONE);
    }

    /**
     * Smart manifests have no subtitle. They show the passed counts the same way as plain
     * manifests.
     */
    private void setItemValue(SmartManifest item, int totalNum, int expireNum) {
        AvatarUtil.setSmartMfAvatar(avatarIV, item);
        titleTV.setText(ManifestUtil.getSmartMfTitle(item, titleTV.getContext()));
        subTitleTV.setVisibility(View.GONE);
        actionArea.setVisibility(View.GONE);
        numArea.setVisibility(View.VISIBLE);
        NumUtil.setTotalNum(totalNumTV, totalNum);
        NumUtil.setExpireNum(expireNumTV, expireNum);
    }
}
