/*
 * Backs a draggable expandable list whose top-level entries are folders, manifests and smart
 * manifests, and whose children are the manifests held by parent groups. Group data lives in
 * dataList, which is sorted by MFListComparator when the whole set is replaced, when a folder or
 * smart manifest is added, after a folder is deleted, or on request. Positions are passed around
 * as {group, child} arrays, where a negative child means the group itself. Id-based lookups find a
 * manifest's container through its folderUid, so that field must match where the manifest actually
 * sits. During a drag the isSupport* callbacks decide what is allowed, move carries it out, and
 * dragPosition keeps the dragged row hidden while rows are rebound.
 */
package com.sellelor.tasksdk.ui.mf;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.ILocal;
import com.sellelor.tasksdk.core.entity.IParent;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.yydcdut.sdlv.expand.DragExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MFListAdapter extends DragExpandableListAdapter<ILocal>
{

	private static final String TAG = MFListAdapter.class.getSimpleName();

	/**
	 * Values returned by getGroupType; getGroupTypeCount reports 3 to match them, and an item of
	 * none of these classes falls back to 0, the manifest type.
	 */
	private static final int GROUP_TYPE_MANIFEST = 0;
	private static final int GROUP_TYPE_FOLDER = 1;
	private static final int GROUP_TYPE_SMART_MF = 2;

	// upper bound of order numbers
	private static final long MAX_ORDER_NUM = 32503651199000L;

	/**
	 * Both count maps are keyed by local id and stay null until setNumMapData is called, so every
	 * count reads 0 until then.
	 */
	private Map<String, Integer> mfNumMap;
	private Map<String, Integer> mfExpireNumMap;

	private Context						context;
	private List<ILocal>				dataList;
	/**
	 * View tag key under which each group's menu button stores its group position, for
	 * menuListener to read back.
	 */
	private int							posTagId;
	private int							posChildTagId;
	private MFListComparator				comparator;
	private OnMenuBtnClickListener		menuBtnClickListener;

	/**
	 * Holds {group, child} of the row being dragged, with a negative child for a group row; null
	 * means no drag is in progress.
	 */
	private int[] dragPosition;
	/**
	 * One value shared by all rows: hideItem records it and showItem paints it back.
	 */
	private int 	itemBgColor;

	private int	dragItemBgColor;
	/**
	 * False by default, which makes isSupportDragSort and isSupportDragInto refuse every drag
	 * until setSupportDrag(true) is called.
	 */
	private boolean isSupportDrag;

	public MFListAdapter(Context context) { 
		// The count maps are left null here, so rows show zero counts until setNumMapData supplies
		// them.
		this.context = context;
		dataList = new ArrayList<>(0);
		comparator = new MFListComparator();
		posTagId = R.id.ts_item_position_tag;
		posChildTagId = R.id.ts_item_child_position_tag;
		this.dragItemBgColor = context.getResources().getColor(R.color.base_item_drag_bg_color);
	}

	@Override
	public int getGroupCount()
	{
		return dataList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// An invalid position makes getGroup return null, which fails the IParent check and gives
		// 0 children.
		Object groupItem = getGroup(groupPosition);
		if (groupItem instanceof IParent)
		{
			return ((IParent) groupItem).getChildCount();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		// Out-of-range positions are logged and yield null rather than an exception, and several
		// callers rely on that null.
		if (groupPosition < 0 || groupPosition >= getGroupCount())
		{
			LogUtil.w(TAG, "get group failed, invalid position:%d", groupPosition);
			return null;
		}
		return dataList.get(groupPosition);
	}

	/**
	 * Does not notify the view; move relies on the following add to refresh the list.
	 */
	public Object remove(int groupPosition)
	{
		if (groupPosition < 0 || groupPosition >= getGroupCount())
		{
			LogUtil.w(TAG, "remove group failed, invalid position:%d", groupPosition);
			return null;
		}
		return dataList.remove(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		Object groupItem = getGroup(groupPosition);
		if (groupItem instanceof IParent)
		{
			return ((IParent) groupItem).getChild(childPosition);
		}
		LogUtil.w(TAG, "get child failed, unexpected group item:%s", groupItem);
		return null;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Ids are plain positions and change whenever items move, which is why hasStableIds
		// returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Child ids repeat across groups because only the child index is used.
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	public void setSupportDrag(boolean supportDrag) {
		isSupportDrag = supportDrag;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		MFViewHolder viewHolder;
		if (convertView == null)
		{
			viewHolder = new MFViewHolder();
			convertView = viewHolder.createItemView(context);
		}
		else
		{
			// Expects the holder to have been stored as the recycled view's tag when the view was
			// created.
			viewHolder = (MFViewHolder) convertView.getTag();	
		}
		
		Object item = getGroup(groupPosition);
		viewHolder.setItemValue(item, getTotalNum(item), getExpireNum(item));
		// The position is written on every bind, because a recycled button may still carry the
		// position of its previous group.
		viewHolder.menuBtn.setTag(posTagId, groupPosition);
		viewHolder.menuBtn.setOnClickListener(menuListener);

		// the item currently being dragged stays hidden
		if (isDragPosition(groupPosition, -1))
		{
			hideItem(convertView);
		}
		else
		{
			showItem(convertView);
		}

		// These backgrounds are set after showItem, so the expanded or collapsed colour overrides
		// the colour showItem restores.
		if (isExpanded && item instanceof IParent)
		{
			convertView.setBackgroundColor(context.getResources().getColor(R.color.ts_common_split_color));
			viewHolder.showBtn.setImageResource(R.mipmap.ts_common_hide_btn);

			// The menu button ends up visible for any expanded parent, whether it is a folder or
			// not.
			if (item instanceof Folder)
			{
				viewHolder.menuBtn.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.menuBtn.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			viewHolder.showBtn.setImageResource(R.mipmap.ts_common_show_btn);
			viewHolder.menuBtn.setVisibility(View.GONE);
			convertView.setBackgroundColor(context.getResources().getColor(R.color.ts_common_bg_color));
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		MFViewHolder viewHolder;
		if (convertView == null)
		{
			// Child rows use the MFChildHolder layout; getChildTypeCount is 1, so any recycled
			// child view can be reused here.
			viewHolder = new MFChildHolder();
			convertView = viewHolder.createItemView(context);
		}
		else
		{
			viewHolder = (MFViewHolder) convertView.getTag();
		}
		Object item = getChild(groupPosition, childPosition);	
		// When the child is null, the view is returned without being rebound, so a recycled view
		// keeps its previous content.
		if (item == null)
		{
			LogUtil.e(TAG, "getChildView->invalid item null at gPos = %d, childPos = %d", groupPosition, childPosition);
		}
		else
		{
			viewHolder.setItemValue(item, getTotalNum(item), getExpireNum(item));
			if (isDragPosition(groupPosition, childPosition))
			{
				hideItem(convertView);
			}
			else
			{
				showItem(convertView);
			}
			convertView.setBackgroundColor(context.getResources().getColor(R.color.ts_mf_item_expand_bg));
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition)
	{
		return 0;
	}

	@Override
	public int getChildTypeCount()
	{
		return 1;
	}

	@Override
	public int getGroupType(int groupPosition)
	{
		int type = 0;
		// Unlike getGroup, this indexes dataList directly, so the position must be in range.
		Object item = dataList.get(groupPosition);

		if (item instanceof Folder)
		{
			type = GROUP_TYPE_FOLDER;
		}
		else if (item instanceof Manifest)
		{
			type = GROUP_TYPE_MANIFEST;
		}
		else if (item instanceof SmartManifest)
		{
			type = GROUP_TYPE_SMART_MF;
		}
		return type;
	}

	@Override
	public int getGroupTypeCount()
	{
		return 3;
	}

	@Override
	public boolean isEmpty()
	{
		return dataList.isEmpty();
	}

	/**
	 * Replaces the data and sorts it.
	 * @param dataSet
	 */
	@Override
	public void setDataSet(Collection<? extends ILocal> dataSet)
	{
		// A null set leaves the current data untouched and triggers no refresh.
		if (dataSet == null)
		{
			LogUtil.e(TAG, "setDataSet->Invalid dataSet null");
			return ;
		}
		dataList.clear();
		dataList.addAll(dataSet);
		Collections.sort(dataList, comparator);
		LogUtil.i(TAG, "setDataSet->size: %d", dataSet.size());
		notifyDataSetChanged();
	}

	/**
	 * Position of a top-level item as {groupPosition, -1}
	 * @param obj
	 * @return the position, or null if not found or inside a folder
	 */
	public int[] getPosition(ILocal obj)
	{
		// The lookup relies on equals, and a manifest carrying a folderUid gives null even if an
		// equal item sits at the top level.
		int[] positions= null;

		if (obj instanceof Manifest && !TextUtils.isEmpty(((Manifest) obj).folderUid))
		{
			// manifests inside a folder are not resolved
		}
		else
		{
			int position = dataList.indexOf(obj);
			positions = position < 0 ? null : new int[] {position, -1};
		}
		return positions;
	}

	/**
	 * Replaces an equal group item, or appends it
	 * @param item
	 */
	private void addGroupItem(ILocal item)
	{
		// Because indexOf uses equals, an equal item is replaced in place and keeps its position.
		// This method neither sorts nor notifies, so callers must do both.
		int index = dataList.indexOf(item);
		if (index >= 0)
		{
			dataList.set(index, item);
		}
		else
		{
			dataList.add(item);
		}
	}

	/**
	 * Sets the counts shown per item, keyed by local id
	 * @param numMap total counts
	 * @param expireNumMap expired counts
	 */
	public void setNumMapData(Map<String, Integer> numMap, Map<String, Integer> expireNumMap)
	{
		// If either map is null, both are ignored and the old maps are kept. The given map objects
		// themselves are stored, not copies of them.
		if (numMap == null || expireNumMap == null)
		{
			LogUtil.w(TAG, "invalid param of numMap or expireNumMap null");
			return;
		}
		this.mfNumMap = numMap;
		this.mfExpireNumMap = expireNumMap;
		notifyDataSetChanged();
		LogUtil.i(TAG, "num stat, totalNum.size %d, expireNum.size: %d", numMap.size(), expireNumMap.size());

	}

	@Override
	public void addAll(Collection<? extends ILocal> dataSet)
	{
		// Unlike setDataSet, this appends without sorting and without checking for duplicates.
		if (dataSet == null || dataSet.isEmpty())
		{
			LogUtil.w(TAG, "addAll->Invalid param of dataSet empty");
			return ;
		}
		dataList.addAll(dataSet);
		notifyDataSetChanged();
	}

	/**
	 * Adds an item; a manifest with a folder uid goes into that folder
	 * @param obj
	 */
	public void add(ILocal obj)
	{
		if (obj == null)
		{
			LogUtil.w(TAG, "add->invalid parram obj null");
			return ;
		}
		// Folders and smart manifests trigger a re-sort. A root manifest is replaced in place, or
		// appended at the end unsorted.
		if (obj instanceof SmartManifest || obj instanceof Folder)
		{
			addGroupItem(obj);
			Collections.sort(dataList, comparator);
			notifyDataSetChanged();
		}
		else
		{
			// Any item that is not a SmartManifest or a Folder must be a Manifest, or this cast
			// fails.
			Manifest mf = (Manifest) obj;
			if (TextUtils.isEmpty(mf.folderUid))
			{
				addGroupItem(obj);
				notifyDataSetChanged();
			}
			else
			{
				// If the folder named by folderUid is not in the list, the manifest is dropped
				// with only a warning.
				ILocal groupItem = getGroupItemById(mf.folderUid);
				if (!(groupItem instanceof IParent))
				{
					LogUtil.w(TAG, "unexpected groupItem type: %s", groupItem);
				}
				else
				{
					@SuppressWarnings("unchecked")
					IParent<Manifest> parent = (IParent<Manifest>) groupItem;
					parent.insert(mf);
					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Finds a group item by its local id
	 * @param groupId local id of the group
	 * @return the group item, or null
	 */
	public ILocal getGroupItemById(String groupId)
	{
		// Scans top-level items only, in list order, and returns the first whose local id matches.
		if (TextUtils.isEmpty(groupId))
		{
			return null;
		}
		if (getGroupCount() <= 0)
		{
			return null;
		}
		for (ILocal local : dataList)
		{
			if (groupId.equals(local.getLocalID()))
			{
				return local;
			}
		}
		return null;
	}

	/**
	 * Finds a child item inside a group
	 * @param groupId local id of the group
	 * @param childId local id of the child
	 * @return the child item, or null
	 */
	public ILocal getChildItemById(String groupId, String childId)
	{
		if (getGroupCount() <= 0)
		{
			return null;
		}
		// A missing group, or one that is not an IParent, gives null before any child search.
		ILocal groupItem = getGroupItemById(groupId);
		if (groupItem == null || !(groupItem instanceof IParent))
		{
			return null;
		}
		@SuppressWarnings("unchecked")
		IParent<ILocal> parent = (IParent<ILocal>) groupItem;
		return parent.getChildById(childId);
	}

	/**
	 * Removes an item by its local id
	 * @param manifestId local id of the item
	 * @return the removed item, or null
	 */
	public ILocal remove(String manifestId)
	{
		if (TextUtils.isEmpty(manifestId))
		{
			LogUtil.e(TAG, "invalid param of uid empty");
			return null;
		}
		if (getGroupCount() <= 0)
		{
			return null;
		}
		// getItemById searches children too, so this can find a manifest inside a folder;
		// remove(Manifest) then picks the container through folderUid.
		ILocal item = getItemById(manifestId);
		if (item instanceof Manifest){
			Manifest mf = (Manifest) item;
			return remove(mf) ? mf : null;
		}else if(dataList.remove(item)){
			// The folder is removed before its children are re-added, so the children land in the
			// root list rather than back inside it; onFolderDelete sorts, and the notify that
			// follows refreshes the view.
			if (item instanceof Folder){
				onFolderDelete((Folder) item);
			}
			notifyDataSetChanged();
			return item;
		}else{
			return null;
		}
	}

	// children of a deleted folder move back to the root list
	private void onFolderDelete(Folder folder){
		// Clearing folderUid makes the moved manifests count as root items for remove(Manifest),
		// getPosition and add. This method does not notify the view.
		List<Manifest> childList = folder.getChildList();
		if (!TxtUtil.isEmpty(childList)){
			for (Manifest manifest : childList){
				manifest.folderUid = null;
			}
			dataList.addAll(childList);
			Collections.sort(dataList, comparator);
		}
	}

	/**
	 * Removes a manifest from the root list or from its folder
	 * @param mf
	 * @return true if removed
	 */
	public boolean remove(Manifest mf)
	{
		boolean isDelete = false;
		if (mf != null)
		{
			if (TextUtils.isEmpty(mf.folderUid))
			{
				// A manifest with no folderUid is removed from the root list by equals. Otherwise
				// the group found under folderUid is cast to IParent, so that id must belong to a
				// parent group.
				if (dataList.remove(mf))
				{
					isDelete = true;
					notifyDataSetChanged();
				}
			}
			else
			{
				@SuppressWarnings("unchecked")
				IParent<ILocal> parent = (IParent<ILocal>) getGroupItemById(mf.folderUid);
				if (parent == null)
				{
					LogUtil.e(TAG, "not found parent by folderUid: %s", mf.folderUid);
				}
				else
				{
					if (parent.remove(mf))
					{
						notifyDataSetChanged();
						isDelete = true;
					}
				}
			}
		}
		return isDelete;
	}

	/**
	 * Finds a group or child item by its local id
	 * @param uid local id
	 * @return the item, or null
	 */
	public ILocal getItemById(String uid)
	{
		if (TextUtils.isEmpty(uid))
		{
			return null;
		}
		if (getGroupCount() <= 0)
		{
			return null;
		}
		// At each top-level item its own id is checked before its children are searched, so a
		// matching group wins over a matching child in that same group.
		for (ILocal local : dataList)
		{
			if (uid.equals(local.getLocalID()))
			{
				return local;
			}
			else if (local instanceof IParent)
			{
				ILocal child = ((IParent<ILocal>) local).getChildById(uid);
				if (child != null)
				{
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Refreshes the list, sorting it first if asked
	 * @param needSort
	 */
	public void notifyDataSetChanged(boolean needSort)
	{
		if (needSort)
		{
			Collections.sort(dataList, comparator);
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Moves a manifest into another folder, or to the root list if the folder is not found
	 * @param childUid local id of the manifest
	 * @param parentUid local id of the target folder
	 */
	public void moveItem(String childUid, String parentUid)
	{
		ILocal childItem = getItemById(childUid);
		if (childItem == null)
		{
			LogUtil.e(TAG, "not found item by childUid = %s", childUid);
			return ;
		}
		if (!(childItem instanceof Manifest))
		{
			LogUtil.e(TAG, "invalid child item type %s, can't move", childItem);
			return ;
		}
		Manifest mf = (Manifest) childItem;
		// String.valueOf turns a null parentUid into "null". For example, a manifest with
		// folderUid "f1" moved to null passes this check and goes back to the root list.
		if (String.valueOf(parentUid).equals(mf.folderUid))
		{
			LogUtil.w(TAG, "source parentUid[%s] same to targetUid: %s", mf.folderUid, parentUid);
			return ;
		}
		// The removal must happen while folderUid still names the current container, since
		// remove(Manifest) uses that field to find it. The field is rewritten only afterwards so
		// that add places the manifest in its new container.
		remove(mf);
		ILocal groupItem = getGroupItemById(parentUid);
		if (!(groupItem instanceof IParent))
		{
			mf.folderUid = null;
			LogUtil.w(TAG, "not found parent item by %s, will add [%s] to root list", parentUid, childUid);
		}
		else
		{
			mf.folderUid = parentUid;
		}
		add(mf);
	}

	public OnMenuBtnClickListener getMenuBtnClickListener() {
		return menuBtnClickListener;
	}

	/**
	 * Click on the menu button of a group item
	 */
	public interface OnMenuBtnClickListener
	{
		void onGroupMenuBtnClick(View view, int groupIndex);
	}

	public void setMenuBtnClickListener(OnMenuBtnClickListener menuBtnClickListener) {
		this.menuBtnClickListener = menuBtnClickListener;
	}

	/**
	 * One listener is shared by all group rows. It reads the group position tagged at bind time,
	 * and every return path closes the instrumentation bracket opened on entry.
	 */
	private View.OnClickListener menuListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			NBSActionInstrumentation.onClickEventEnter(v, this);
			Object obj = v.getTag(posTagId);
			if (obj == null)
			{
				LogUtil.e(TAG, "menuBtnClick->invalid tag null");
				NBSActionInstrumentation.onClickEventExit();
				return;
			}
			int position = (Integer) obj;

			if (menuBtnClickListener != null) {
				menuBtnClickListener.onGroupMenuBtnClick(v, position);
			}
			NBSActionInstrumentation.onClickEventExit();
		}
	};

	
	/**
	 * Total count of an item
	 * @param item
	 * @return the count, 0 if unknown
	 */
	private int getTotalNum(Object item)
	{
		// A non-ILocal item, including the null that getGroup returns for a bad position, counts
		// as 0, and so does a missing key.
		int num = 0;
		if (mfNumMap == null || !(item instanceof ILocal))
		{
			return num;
		}
		Integer n = mfNumMap.get(((ILocal) item).getLocalID());
		return n == null ? 0 : n;
	}

	/**
	 * Expired count of an item
	 * @param item
	 * @return the count, 0 if unknown
	 */
	private int getExpireNum(Object item)
	{
		int num = 0;
		if (mfExpireNumMap == null || !(item instanceof ILocal))
		{
			return num;
		}
		Integer n = mfExpireNumMap.get(((ILocal) item).getLocalID());
		return n == null ? 0 : n;
	}

	@Override
	public boolean isSupportCombine(int[] from, int[] to)
	{
		// Combining is only possible onto a group row. Example: dragging child {1,0}, a manifest,
		// onto group {4,-1} is allowed when group 4 is an empty folder or a manifest, and refused
		// when it is a smart manifest or a non-empty folder.
		if (to[1] >= 0)
		{
			return false;
		}
		Object _toItem = getGroup(to[0]);
		Object _fromItem = from[1] >= 0 ? getChild(from[0], from[1]) : getGroup(from[0]);
		if (_toItem instanceof Folder)
		{
			Folder folder = (Folder) _toItem;
			if (folder.isChildEmpty())
			{
				return _fromItem instanceof Manifest;
			}
			return false;
		}
		else if (!(_toItem instanceof Manifest))
		{
			return false;
		}
		return _fromItem instanceof Manifest;
	}

	@Override
	public boolean isSupportDragSort(int[] position)
	{
		if(!isSupportDrag){
			return false;
		}
		// A position shorter than two entries passes this check, but get then returns null for it,
		// so the method still ends in false.
		if (position == null || position.length <= 0)
		{
			LogUtil.w(TAG, "invalid param of position: %s", StrUtil.parseIntArrayToStr(position));
			return false;
		}
		ILocal item = get(position);
		if (item instanceof SmartManifest)
		{
			return !((SmartManifest) item).isSystemDefault;
		}
		else if (item instanceof Manifest)
		{
			return !((Manifest)item).isSystemDefault;
		}
		else if (item instanceof Folder)
		{
			// folders of type 1 and 2 keep their place
			return ((Folder) item).folderType != 1L && ((Folder) item).folderType != 2L;
		}
		return false;
	}

	/**
	 * Whether the item at from may be dropped into the folder at to
	 * @param from
	 * @param to
	 * @return
	 */
	@Override
	public boolean isSupportDragInto(int[] from, int[] to)
	{
		if(!isSupportDrag){
			return false;
		}
		if (to == null || to.length <= 0 || from == null || from.length <= 0)
		{
			LogUtil.w(TAG, "invalid param of from: %s, to: %s", StrUtil.parseIntArrayToStr(from), StrUtil.parseIntArrayToStr(to));
			return false;
		}
		ILocal toItemGroup = (ILocal) getGroup(to[0]);
		if (toItemGroup instanceof Folder)
		{

			// A type-1 folder accepts only manifests that come from inside another type-1 folder;
			// root manifests are refused.
			if (((Folder) toItemGroup).folderType == 1L)
			{
				ILocal fromItem = (ILocal) get(from);
				if (fromItem instanceof Manifest)
				{
					ILocal fromItemGroup = (ILocal) getGroup(from[0]);
					if (fromItemGroup instanceof Folder)	
					{
						return ((Folder) fromItemGroup).folderType == 1L;
					}
				}
				return false;

			}else if(((Folder) toItemGroup).folderType == 2L){
				ILocal fromItem = (ILocal) get(from);
				if (fromItem instanceof Manifest)
				{
					ILocal fromItemGroup = (ILocal) getGroup(from[0]);
					if (fromItemGroup instanceof Folder) {
						if (((Folder) fromItemGroup).folderType == 2L) {
							return true;
						} else {
							// Here from[1] is a valid child index, since fromItem was a Manifest
							// and its group is a folder.
							Object  fromMf = getChild(from[0], from[1]);
							if (fromMf instanceof Manifest) {
								return ((Manifest) fromMf).mfType == 3;
							} else {
								LogUtil.w(TAG, "from obj not manifest, %d,%d, %s", from[0], from[1], String.valueOf(fromMf));
								return false;
							}
						}
					}else if(fromItemGroup instanceof Manifest){
						return ((Manifest)fromItemGroup).mfType== 3;
					}else{
						LogUtil.w(TAG, "from obj not manifest, %d,%d, %s", from[0], from[1],fromItemGroup.toString());
						return false;
					}
				}else{
					return false;
				}
			}
			// Folders of other types accept any drop, and so do all non-folder targets.
			return true;
		}
		return true;
	}

	@Override
	public boolean move(int[] from, int[] to) {
		LogUtil.d(TAG, "move from: %s, to: %s", StrUtil.parseIntArrayToStr(from), StrUtil.parseIntArrayToStr(to));

		// The removal happens first, so a group index in to refers to the shortened list. For
		// example, with groups [A,B,C,D], moving {0,-1} to {2,-1} gives [B,C,A,D].
		ILocal item = remove(from);
		boolean result = add(to, item);
		if(!result){
			// If the target refuses the item, it is put back at its original position so it is not
			// lost. A null item from a failed removal makes both adds fail.
			result = add(from,item);
		}
		return result;
	}

	/**
	 * Removes the item at a {group, child} position
	 * @param position
	 * @return the removed item, or null
	 */
	private ILocal remove(int[] position){
		int groupPosition = position[0];
		int childPosition = position[1];
		ILocal t;
		// A child is removed only from a Folder group; child positions under any other group yield
		// null.
		if (childPosition < 0) {
			t = (ILocal)remove(groupPosition);
		} else {
			Object groupItem = getGroup(groupPosition);
			if (groupItem instanceof Folder) {
				Folder folder = (Folder) groupItem;
				t = folder.remove(childPosition);
			}else{
				return null;
			}
		}
		return t;
	}


	@Override
	public boolean isSupportExpand(int[] from, int[] to) {
		// Returns true only when a manifest is dragged over a folder.
		ILocal fromItem = (ILocal) get(from);
		ILocal toItem = (ILocal) get(to);
		return fromItem instanceof Manifest && toItem instanceof Folder;
	}

	/**
	 * Order number for an item at the given position, derived from its neighbours
	 * @param position
	 */
	public long calculateOrderNum(final int[] position){
		// Neighbours are the items one before and one after position, and a missing neighbour
		// reads as 0. Example: neighbours 100 and 300 give 200; at the top of the list
		// getGroup(-1) is null, so a next value of 500 gives 250.
		if(position != null && position.length >= 2){
			long orderNum = MAX_ORDER_NUM;
			long preOrderNum ;
			long nextOrderNum ;

			if(position[1] < 0 ){
				Object preItem = getGroup(position[0] - 1);
				Object nextItem = getGroup(position[0] + 1);
				preOrderNum = getOrderNum(preItem);
				nextOrderNum = getOrderNum(nextItem);
			}else{
				Object preItem = getChild(position[0],position[1] -1);
				Object nextItem = getChild(position[0],position[1] +1);
				preOrderNum = getOrderNum(preItem);
				nextOrderNum =  getOrderNum(nextItem);
			}
			if(preOrderNum < MAX_ORDER_NUM || nextOrderNum < MAX_ORDER_NUM){
				// The current time is used only when the previous neighbour is at or above the
				// bound while the next one is below it. The sum of two values under the bound
				// stays far inside the long range.
				orderNum = preOrderNum >= MAX_ORDER_NUM ? DateUtil.getCurrentTimeMillis() : (preOrderNum + nextOrderNum ) / 2;
			}
			return orderNum;
		}else{
			// A null position or one shorter than two entries gives 0.
			return 0L;
		}
	}

	/**
	 * Order number of an item
	 * @param item
	 * @return the order number, 0 if none
	 */
	private long getOrderNum(Object item){
		// A null item, or any class other than these three, counts as order number 0.
		long orderNum = 0;
		if(item != null ){
			if(item instanceof Folder){
				orderNum = ((Folder)item).orderNum;
			}else if(item instanceof Manifest){
				orderNum = ((Manifest)item).orderNum;
			}else if(item instanceof SmartManifest ){
				orderNum = ((SmartManifest)item).orderNum;
			}
		}
		return orderNum;
	}

	/**
	 * Item at a {group, child} position
	 * @param position
	 * @return the item, or null
	 */
	public ILocal get(int[] position){
		ILocal t = null;
		if (position == null || position.length < 2){
			LogUtil.w(TAG, "invalid param of position: %s", StrUtil.parseIntArrayToStr(position));
			return t;
		}

		int groupPosition = position[0];
		int childPosition = position[1];

		// A negative child index selects the group itself; a child index is resolved only inside
		// Folder groups.
		if (childPosition < 0) {
			t = (ILocal)getGroup(groupPosition);
		}else{
			Object groupItem = getGroup(groupPosition);
			if (groupItem instanceof Folder) {
				Folder folder = (Folder) groupItem;
				t = folder.getChild(childPosition);
			}else{
				return null;
			}
		}
		return t;
	}

	/**
	 * Inserts an item at a {group, child} position
	 * @param position
	 * @param item
	 * @return true if inserted
	 */
	private boolean add(int[] position, ILocal item){
		boolean addSuccess = false;
		if (position == null || position.length < 2 || item == null){
			LogUtil.w(TAG, "invalid param of position: %s, item: %s", StrUtil.parseIntArrayToStr(position), item);
			return addSuccess;
		}
		int groupPosition = position[0];
		int childPosition = position[1];

		// Only a manifest with a non-negative child index goes into a folder; every other case,
		// including a non-manifest with a child index, is inserted as a group.
		if(item instanceof Manifest && childPosition >= 0){
			Object groupItem = getGroup(groupPosition);
			if(groupItem == null || !(groupItem instanceof Folder)){
				LogUtil.w(TAG, "invalid param of groupItem");
				return addSuccess;
			}
			Folder folder = (Folder) groupItem;
			Manifest mf = (Manifest) item;
			folder.insert(mf,childPosition);
		}else{
			// The group index may equal the group count, which appends at the end.
			if(groupPosition < 0 || groupPosition > getGroupCount()){
				LogUtil.w(TAG, "invalid param of position: %s, item: %s", StrUtil.parseIntArrayToStr(position), item);
				return addSuccess;
			}
			dataList.add(groupPosition,item);
		}
		notifyDataSetChanged();
		addSuccess = true;
		return addSuccess;
	}

	/**
	 * Whether the given position is the one being dragged; childPos is negative for a group
	 * @param groupPos
	 * @param childPos
	 * @return
	 */
	public boolean isDragPosition(int groupPos, int childPos)
	{
		if (dragPosition == null || dragPosition.length < 2) { // not dragging
			return false;
		}

		if (groupPos != dragPosition[0]) {
			return false;
		}
		// For a dragged group, any negative childPos matches. For a dragged child the index must
		// match exactly: with {3,-1}, the call (3,-1) is true and (3,0) is false.
		if(dragPosition[1] >= 0 ){
			return (childPos == dragPosition[1]);
		}else{
			return childPos < 0;
		}
	}

	public int[] getDragPosition() {
		return dragPosition;
	}

	public void setDragPosition(int[] dragPosition) {
		this.dragPosition = dragPosition;
	}

	public void hideItem(View itemView) {
		// INVISIBLE keeps the row's space in the layout, leaving a gap where the dragged item was.
		itemView.setVisibility(View.INVISIBLE);
		itemView.setDrawingCacheEnabled(true);
		itemBgColor = itemView.getDrawingCacheBackgroundColor();
	}

	public void showItem(View itemView) {
		// The background is restored only on rows that were hidden, so rows that are already
		// visible keep their colour.
		if (itemView.getVisibility() != View.VISIBLE) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(itemBgColor);
		}
	}

}
