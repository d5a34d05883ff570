/*
 * Backs a list screen of already-selected items (contacters, discussions, departments, external
 * and phone contacts, section titles, bare user ids and a block of high-level tag filters),
 * drawing each with its own row layout and view holder. getItemViewType picks a row type from the
 * item's class, and getView inflates or reuses a row for that type, binds it, and wires each
 * delete button to the OnClickDeleteListener with the row's position. The item list is the
 * caller's own list, and the adapter edits it in place when tag members are expanded, collapsed or
 * refreshed. Those edits assume the first two entries come before the member block and that
 * members are inserted right after them. Removing a tag value goes through a confirm dialog, which
 * either re-queries members or clears the whole tag block.
 */
package com.sellelor.uc.adapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.contact.ContacterTask;
import com.sellelor.uc.activity.search.PhoneBookHolder;
import com.sellelor.uc.activity.select.HighLevelActivity;
import com.sellelor.uc.activity.select.QueryTagMemberTask;
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.activity.select.SelectedDataStore;
import com.sellelor.uc.activity.select.SelectedListActivity;
import com.sellelor.uc.activity.select.TagClickableMovementMethod;
import com.sellelor.uc.activity.select.TagImageSpan;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.Tag;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.CircleImageView;
import com.sellelor.uc.base.widget.ShaderAnimLayout;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.sellelor.uc.biz.contact.PhoneContacter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectedListAdapter extends ArrayAdapter<Object>{


	/**
	 * Row type ids returned by getItemViewType; they must stay below MAX_TYPE_COUNT because
	 * ListView uses them to index its pools of recycled rows.
	 */
	public static final int TYPE_CONTACTER = 0;
	public static final int TYPE_PROJECT = 1;
	public static final int TYPE_MULTICHAT = 2;
	public static final int TYPE_DEPARTMENT = 3;
	public static final int TYPE_EXTRENAL_CONTACT = 4;
	public static final int TYPE_TITLE = 5;
	public static final int TYPE_CONTACTER_ID = 6;
	public static final int TYPE_TAG = 7;
	public static final int TYPE_PHONE_CONTACTER = 8;
	public static final int TYPE_CONFERENCE = 9;
    private static final String TAG = "SelectedListAdapter";
    /**
     * Receives delete taps; it must be set through setOnClickDeleteListener before any delete
     * button can be tapped, since every delete click calls it directly.
     */
    private OnClickDeleteListener listener;
    /**
     * Index boundary for external and phone contact rows: while it is above -1, rows at a greater
     * position get an invisible delete button and are disabled. With hasPosition 3, row 5 is
     * locked and row 2 stays deletable; -1 leaves every such row deletable.
     */
    public int hasPosition = -1;
    /**
     * 同时显示的最大类型数
     */
    private static final int MAX_TYPE_COUNT = 10;
    /**
     * Upper bound on avatars drawn in the tag row; with five tag members only the first three get
     * an image, while the count text still shows five.
     */
    private static final int MAX_COUNT = 3;
    private SelectedListActivity instance;
    /**
     * The caller's list itself, not a copy; the adapter inserts and removes tag members and tag
     * entries in it directly.
     */
    private List<Object> data;
    /**
     * True while tag members are inserted into data; removeTagMember may run only when this is
     * set, because it removes entries by count starting at index 2.
     */
    private boolean hasShowTagMember = false;
    private SelectFromWhere paramFrom;
    /**
     * Its size is how many entries removeTagMember deletes, so it must not be replaced while
     * members are shown unless they are removed first, as refreshTagMembers does.
     */
    private List<Contacter> tagMembers;

    public SelectedListAdapter(SelectedListActivity context, int resource, List<Object> data,SelectFromWhere paramFrom) {
        // ArrayAdapter gets no items here, so its own list stays empty; getCount and getItem read
        // data instead.
        super(context, resource);
        instance = context;
        this.data = data;
        this.paramFrom = paramFrom;
        // Loaded once here; later changes in the store reach this adapter only through
        // refreshTagMembers or the confirm dialog.
        tagMembers = SelectedDataStore.getIntance().getTagMembers();
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every getItemViewType result to be below this value; ten matches type
        // ids 0 to 9, so adding a type needs this raised.
        return MAX_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in order and the first match wins; an object matching none of them keeps
        // TYPE_CONTACTER.
        Object object = data.get(position);
        int itemType = TYPE_CONTACTER;

        if (object instanceof Contacter) {
            itemType = TYPE_CONTACTER;
        } else if (object instanceof Discussion) {
            Discussion discussion = (Discussion) object;
            // A discussion flagged both as a project group and as a hidden group is drawn as a
            // project, because that check comes first.
            if(discussion.isProjectGroup()){
            	 itemType = TYPE_PROJECT;
            }else if(discussion.isHiddenGroup()) {
            	itemType = TYPE_CONFERENCE;
            } else {
            	itemType = TYPE_MULTICHAT;
            }
        } else if (object instanceof Department) {
            itemType = TYPE_DEPARTMENT;
        } else if(object instanceof ExternalContact) {
        	itemType = TYPE_EXTRENAL_CONTACT;
        }else if(object instanceof PhoneContacter){
        	itemType = TYPE_PHONE_CONTACTER;
        }
        else if(object instanceof String){
        	itemType = TYPE_TITLE;
        }else if(object instanceof Integer){
        	itemType = TYPE_CONTACTER_ID;
        }else if(object instanceof Set){
        	itemType = TYPE_TAG;
        }else if (object instanceof  PhoneContacter){
			itemType = TYPE_PHONE_CONTACTER;
		}
        
        return itemType;
    }
    
    
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

    @Override
    public Object getItem(int position) {
    	// Out-of-range positions yield null rather than an exception.
    	if(position >= 0 && position < getCount())
    		return data.get(position);
        return null;
    }

    @SuppressLint("CutPasteId")
	@Override
    public View getView(final int position, View convertView, ViewGroup p) {
    	
    	// The row type decides which layout is inflated and which holder is bound; each case sets
    	// the fields it shows, because recycled rows keep text, images and visibility from their
    	// previous item.
    	final int viewType = this.getItemViewType(position);
    	
        	Object object = getItem(position);

            switch (viewType) {
                case TYPE_CONTACTER: {
                    ContacterHolder viewHolder;
                    // A recycled row is reused only if it carries a ContacterHolder under
                    // tag_contacter; otherwise a fresh row is inflated, so a holder of another
                    // type is never cast to the wrong class.
                    if(convertView == null || convertView.getTag(R.id.tag_contacter) == null)
                    {
	                	 convertView = LayoutInflater.from(instance).inflate(R.layout.selected_contacter_item, null);
	                     viewHolder = new ContacterHolder();
	                     viewHolder.avatarIV = (ImageView) convertView.findViewById(R.id.contacter_avatar_iv);
	                     viewHolder.nameTV = (TextView) convertView.findViewById(R.id.contacter_name_tv);
	                     viewHolder.deptTV = (TextView) convertView.findViewById(R.id.contacter_dept_name_tv);
	                     viewHolder.positionTV = (TextView) convertView.findViewById(R.id.contacter_position_tv);
	                     viewHolder.deleteLayout = (ShaderAnimLayout) convertView.findViewById(R.id.contacter_delLayout);
	                     viewHolder.leftDeleteBtn = (RelativeLayout) convertView.findViewById(R.id.contacter_delete_btn_area);    
	                     convertView.setTag(R.id.tag_contacter,viewHolder);
                    }
                    else
                    {
                    	viewHolder = (ContacterHolder)convertView.getTag(R.id.tag_contacter);  
                    }

                    Contacter contacter = (Contacter) getItem(position);
                    
                    // Id-only contacters are locked, with the delete button hidden and the row
                    // disabled, and the full record is looked up in ContacterMgr by userID; if
                    // that lookup returns null, the stub's own fields are shown.
                    if(contacter.onlyId)
                    {
                    	viewHolder.leftDeleteBtn.setVisibility(View.INVISIBLE);
                    	Contacter c = ContacterMgr.getInstance().getContacter(contacter.userID);
                    	if(c != null)
                    		contacter = c;
                    	convertView.setEnabled(false);
                    }else{
                    	 viewHolder.leftDeleteBtn.setOnClickListener(new View.OnClickListener() {
     						
     						@Override
     						public void onClick(View v) {
     							// The captured position is the row's index at bind time;
     							// notifyDataSetChanged rebinds rows after data changes, which
     							// keeps it current.
     							listener.onClickDelete(position);
     						}
     					});
                    	 // Visibility and enabled state are set in both branches because a
                    	 // recycled row may come from a locked id-only item.
                    	 viewHolder.leftDeleteBtn.setVisibility(View.VISIBLE);
                    	 convertView.setEnabled(true);
                    }
                    AvatarUtil.setContacterAvatar(viewHolder.avatarIV, null, contacter.avatarUrl);
                    viewHolder.nameTV.setText(contacter.realName);
                    viewHolder.deptTV.setText(contacter.deptName);
                    viewHolder.positionTV.setText(contacter.position);
                    break;
                }
                case TYPE_PROJECT: {
                	ProjectHolder projectHolder;
                    if (convertView == null || convertView.getTag(R.id.tag_project) == null) {
                	
                        convertView = LayoutInflater.from(instance).inflate(R.layout.selected_project_item, null);
                        projectHolder = new ProjectHolder();
                        projectHolder.avatarIV = (ImageView) convertView.findViewById(R.id.project_avatar_iv);
                        projectHolder.nameTV = (TextView) convertView.findViewById(R.id.project_name_tv);
                        projectHolder.deleteLayout = (ShaderAnimLayout) convertView.findViewById(R.id.project_delLayout);
                        projectHolder.leftDeleteBtn = (RelativeLayout) convertView.findViewById(R.id.project_delete_btn_area);
                      
                        convertView.setTag(R.id.tag_project,projectHolder);
                    }
                    else
                    {
                    	projectHolder = (ProjectHolder)convertView.getTag(R.id.tag_project);  
                    }
                    Discussion discussion = (Discussion) object;
                    projectHolder.nameTV.setText(discussion.name);
                    AvatarUtil.setProjectAvatar(projectHolder.avatarIV, discussion.avatarUrl);
                    // Project rows never change the delete button's visibility; only its click
                    // target is updated.
                    projectHolder.leftDeleteBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							listener.onClickDelete(position);
						}
					});
                    break;
                }
                case TYPE_CONFERENCE: {
                	ConferenceHolder conferenceHolder;
                	// Unlike most cases, the holder is stored as the plain view tag and any
                	// non-null convertView is reused, relying on ListView handing back only rows
                	// of the same type.
                	if (convertView == null) {
                		conferenceHolder = new ConferenceHolder();
                		convertView = LayoutInflater.from(instance).inflate(R.layout.selected_conference_item, null);
                		conferenceHolder.confAvatarIV = (ImageView)convertView.findViewById(R.id.conf_avatar_iv);
                		conferenceHolder.confPhoneIV = (ImageView)convertView.findViewById(R.id.conf_avatar_phone_iv);
                		conferenceHolder.confStartDateTV = (TextView)convertView.findViewById(R.id.conf_start_date_tv);
                		conferenceHolder.nameTV = (TextView)convertView.findViewById(R.id.multichat_name_tv);
                		conferenceHolder.deleteLayout = (ShaderAnimLayout) convertView.findViewById(R.id.multichat_delLayout);
                		conferenceHolder.leftDeleteBtn = (RelativeLayout) convertView.findViewById(R.id.multichat_delete_btn_area);
                		convertView.setTag(conferenceHolder);
					} else {
						conferenceHolder = (ConferenceHolder)convertView.getTag();
					}
                	Discussion dis = (Discussion) object;
                	conferenceHolder.nameTV.setText(dis.name);
                	// The avatar, phone icon, start date and name views are all handed to
                	// AvatarUtil, which fills them from the discussion's avatarUrl.
                	AvatarUtil.showConfMsgIcon(dis.avatarUrl, conferenceHolder.confAvatarIV, conferenceHolder.confPhoneIV, conferenceHolder.confStartDateTV, conferenceHolder.nameTV);
                	conferenceHolder.leftDeleteBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							listener.onClickDelete(position);
							
						}
					});
                	break;
                }
                case TYPE_MULTICHAT: {
                	MultichatHolder multichatHolder;
                    if (convertView == null || convertView.getTag(R.id.tag_multichat) == null)  {
                        convertView = LayoutInflater.from(instance).inflate(R.layout.selected_multichat_item, null);
                        multichatHolder = new MultichatHolder();
                        multichatHolder.ownerAvatarIV = (ImageView) convertView.findViewById(R.id.group_owner_avatar);
                        multichatHolder.firMemberIV = (ImageView) convertView.findViewById(R.id.group_first_member_avatar);
                        multichatHolder.singleIV = (ImageView) convertView.findViewById(R.id.project_avatar_iv);
                        multichatHolder.nameTV = (TextView) convertView.findViewById(R.id.multichat_name_tv);
                        multichatHolder.deleteLayout = (ShaderAnimLayout) convertView.findViewById(R.id.multichat_delLayout);
                        multichatHolder.leftDeleteBtn = (RelativeLayout) convertView.findViewById(R.id.multichat_delete_btn_area);
                        convertView.setTag(R.id.tag_multichat,multichatHolder);
                    }
                    else
                    {
                    	multichatHolder  = (MultichatHolder)convertView.getTag(R.id.tag_multichat);
                    }
                    Discussion multichat = (Discussion) object;
                    multichatHolder.nameTV.setText(multichat.name);
                    // The owner, first-member and single image views are passed together with the
                    // avatarUrl and discussion ID; AvatarUtil decides how they are filled.
                    AvatarUtil.setMultiChatAvatar(multichatHolder.ownerAvatarIV, multichatHolder.firMemberIV, multichatHolder.singleIV, multichat.avatarUrl, multichat.ID);
                    multichatHolder.leftDeleteBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							listener.onClickDelete(position);
							
						}
					});
                    break;
                }
                case TYPE_DEPARTMENT: {
                	DeptHolder deptHolder;
                	if (convertView == null || convertView.getTag(R.id.tag_department) == null) {
                        convertView = LayoutInflater.from(instance).inflate(R.layout.selected_department_item, null);
                        deptHolder = new DeptHolder();
                        deptHolder.avatarIV = (ImageView) convertView.findViewById(R.id.dept_avatar_iv);
                        deptHolder.nameTV = (TextView) convertView.findViewById(R.id.dept_name_tv);
                        deptHolder.deleteLayout = (ShaderAnimLayout) convertView.findViewById(R.id.dept_delLayout);
                        deptHolder.leftDeleteBtn = (RelativeLayout) convertView.findViewById(R.id.dept_delete_btn_area);
                        convertView.setTag(R.id.tag_department,deptHolder);
                    }
                    else
                    {
                    	deptHolder   = (DeptHolder)convertView.getTag(R.id.tag_department);
                    }
                    Department dept = (Department) object;
                    deptHolder.nameTV.setText(dept.deptName);
                    // Departments always show the fixed department icon.
                    deptHolder.avatarIV.setImageResource(R.drawable.dept_icon);
                    deptHolder.leftDeleteBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							listener.onClickDelete(position);
							
						}
					});
                    break;
                }
                case TYPE_EXTRENAL_CONTACT: {//和部门一样
                	ExternalConHolder eConHolder;
                	if(convertView == null || convertView.getTag(R.id.tag_external_cont) == null) {
						// Reuses the department row layout but stores its holder under its own
						// key, so a recycled department row is never taken for an external contact
						// row, or the reverse.
						convertView = LayoutInflater.from(instance).inflate(R.layout.selected_department_item, null);
						eConHolder = new ExternalConHolder();
						eConHolder.avatarIV = (ImageView) convertView.findViewById(R.id.dept_avatar_iv);
						eConHolder.nameTV = (TextView) convertView.findViewById(R.id.dept_name_tv);
						eConHolder.deleteLayout = (ShaderAnimLayout) convertView.findViewById(R.id.dept_delLayout);
						eConHolder.leftDeleteBtn = (RelativeLayout) convertView.findViewById(R.id.dept_delete_btn_area);
						convertView.setTag(R.id.tag_external_cont, eConHolder);
					}else{
						eConHolder = (ExternalConHolder) convertView.getTag(R.id.tag_external_cont);
					}
					ExternalContact econ = (ExternalContact)object;
					eConHolder.nameTV.setText(econ.getContent());
					eConHolder.avatarIV.setImageResource(R.drawable.external_cont_icon);
					// For hasPosition 2, position 3 gets an invisible delete button and a disabled
					// row, while position 2 stays deletable.
					if(hasPosition > -1 && position > hasPosition){//不能删除旧数
						eConHolder.leftDeleteBtn.setVisibility(View.INVISIBLE);
						convertView.setEnabled(false);
					}else{
						eConHolder.leftDeleteBtn.setVisibility(View.VISIBLE);
						convertView.setEnabled(true);
					}
					eConHolder.leftDeleteBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							listener.onClickDelete(position);
							
						}
					});
					
                    break;
				}
                case TYPE_PHONE_CONTACTER: {
                	PhoneBookHolder h;
                	if(convertView == null){
                		h = new PhoneBookHolder();
                		// PhoneBookHolder builds its own item view, so no layout is inflated here.
                		convertView = h.createItemView(instance);
                		convertView.setTag(h);
                	}else{
                		h = (PhoneBookHolder) convertView.getTag();
                	}
                	h.setItemValue(instance, (PhoneContacter)object);
                	h.setDeleteClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							listener.onClickDelete(position);
						}
					});
                	// Same lock rule as for external contact rows, applied to the holder's delete
                	// view after its click listener is set.
                	if(hasPosition > -1 && position > hasPosition){//不能删除旧数
						h.delete.setVisibility(View.INVISIBLE);
						convertView.setEnabled(false);
					}else{
						h.delete.setVisibility(View.VISIBLE);
						convertView.setEnabled(true);
					}
                	break;
                }
                case TYPE_TITLE: {
                	ContacterHolder holder;
                	if(convertView == null){
                		holder = new ContacterHolder();
                    	convertView = LayoutInflater.from(instance).inflate(R.layout.select_contact_subgroup_bar, null);
                    	holder.nameTV = (TextView) convertView.findViewById(R.id.title);
                    	convertView.setTag(holder);
                	}else{
                		holder = (ContacterHolder) convertView.getTag();
                	}
                    holder.nameTV.setText((String)object);
                    // Title rows are disabled so they do not respond to taps as items.
                    convertView.setEnabled(false);
                	break;
                }
                
                case TYPE_CONTACTER_ID: {
                	ContacterHolder viewHolder;
                    // The delete button is hidden and the row disabled only when the row is first
                    // inflated; a recycled row of this type already carries that state.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(instance).inflate(R.layout.selected_contacter_item, null);
                        viewHolder = new ContacterHolder();
                        viewHolder.avatarIV = (ImageView) convertView.findViewById(R.id.contacter_avatar_iv);
                        viewHolder.nameTV = (TextView) convertView.findViewById(R.id.contacter_name_tv);
                        viewHolder.deptTV = (TextView) convertView.findViewById(R.id.contacter_dept_name_tv);
                        viewHolder.positionTV = (TextView) convertView.findViewById(R.id.contacter_position_tv);
                        viewHolder.deleteLayout = (ShaderAnimLayout) convertView.findViewById(R.id.contacter_delLayout);
                        viewHolder.leftDeleteBtn = (RelativeLayout) convertView.findViewById(R.id.contacter_delete_btn_area);
                        viewHolder.leftDeleteBtn.setVisibility(View.INVISIBLE);
                        convertView.setEnabled(false);
                        convertView.setTag(R.id.tag_contacter,viewHolder);             
                    }else{
                    	viewHolder = (ContacterHolder)convertView.getTag(R.id.tag_contacter);  
                    }

                    final int userId = (Integer)getItem(position);
                    // The contacter is loaded off the UI thread on the shared pool, and the holder
                    // is passed through to onFinish so the callback knows which row to fill.
                    new ContacterTask<ContacterHolder>(viewHolder, userId, new OnAsyncTaskFinishListener<Contacter>()
                    {

						@Override
						public void onFinish(Contacter result, Object obj) {
							ContacterHolder viewHolder = (ContacterHolder) obj;
							// Writes only when a contacter was found and the holder's tag still
							// equals the requested userId, so a result whose holder is now tagged
							// with another id is dropped.
							if(result != null && userId == ((Integer)viewHolder.getTag()).intValue())
							{
								
								AvatarUtil.setContacterAvatar(viewHolder.avatarIV, null, result.avatarUrl);
		                        viewHolder.nameTV.setText(result.realName);
		                        viewHolder.deptTV.setText(result.deptName);
		                        viewHolder.positionTV.setText(result.position);
							}
						}
                    }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    break;
                }
				case TYPE_TAG: {
					TagHolder holder;
					final LayoutInflater inflater = LayoutInflater.from(instance);
					if(convertView == null){
						holder = new TagHolder();
						convertView = inflater.inflate(R.layout.selected_high_level_item, null);
						holder.text = (TextView) convertView.findViewById(R.id.textView);
						holder.tag_ll = (LinearLayout) convertView.findViewById(R.id.tag_ll);
						holder.avater_ll = (FrameLayout) convertView.findViewById(R.id.avater_ll);
						holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
						convertView.setTag(holder);
					}else{
						holder = (TagHolder) convertView.getTag();
					}
					
					final TagHolder h = holder;
					// The arrow's tag stores the drawable id it currently shows, which is how a
					// click tells the expanded state from the collapsed one; an untagged arrow
					// counts as collapsed.
					holder.arrow.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(h.arrow.getTag() != null && ((Integer)h.arrow.getTag()).intValue() == R.drawable.uc_arrow_up){
								// Members are removed while the flag is still set, and the list is
								// then refreshed so the removed rows disappear.
								removeTagMember();
								hasShowTagMember = false;
								notifyDataSetChanged();
								h.arrow.setImageResource(R.drawable.uc_arrow_down);
								h.arrow.setTag(Integer.valueOf(R.drawable.uc_arrow_down));
							}else if(tagMembers !=null && !tagMembers.isEmpty()){
								hasShowTagMember = true;
								addTagMember();
								notifyDataSetChanged();
								h.arrow.setImageResource(R.drawable.uc_arrow_up);
								h.arrow.setTag(Integer.valueOf(R.drawable.uc_arrow_up));
							}
							
						}
					});
					// The count text uses the full member list size, or zero when there is no
					// list.
					holder.text.setText(instance.getString(R.string.uc_selected_tag_members, tagMembers != null? tagMembers.size(): 0));
					// Both containers are emptied first because a recycled row still holds the tag
					// lines and avatars from its last bind.
					holder.tag_ll.removeAllViews();
					holder.avater_ll.removeAllViews();
					if(tagMembers != null){
						
						for(int i = 0;i < tagMembers.size();i++){
							if(i == MAX_COUNT){
								break;
							}
							CircleImageView imageView = new CircleImageView(instance);
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DeviceUtil.dip2px(instance, 26), DeviceUtil.dip2px(instance, 26));
							// Each 26dp avatar sits 20dp further right than the one before, so
							// neighbours overlap by 6dp; for three members the left edges are at
							// 0, 20 and 40dp.
							layoutParams.leftMargin = DeviceUtil.dip2px(instance, i * 20);
							imageView.setLayoutParams(layoutParams);
							imageView.setBorderWidth(DeviceUtil.dip2px(instance, 1));
							AvatarUtil.setContacterAvatar(imageView, tagMembers.get(i).userID);
							
							holder.avater_ll.addView(imageView);
						}
					}
					
					// Unchecked cast: the Set item is assumed to hold HighLevelTag keys mapped to
					// lists of selected values.
					Set<Map.Entry<HighLevelTag,List<Object>>> set = (Set<Map.Entry<HighLevelTag, List<Object>>>) object;
					for(final Map.Entry<HighLevelTag,List<Object>>  map: set){
						final List<Object> data = map.getValue();
						// Tags with no selected values get no line.
						if(data == null || data.isEmpty()){
							continue;
						}
					
						final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.selected_high_level_item_tag_item, null);
						final TextView title = (TextView) view.findViewById(R.id.tag_title_tv);
						title.setText(map.getKey().name + ":");
						// Measured with unspecified specs so the title's natural width is known
						// before layout; each value span is given that width plus 50dp.
						title.measure(0, 0);
						TextView tag_value = (TextView) view.findViewById(R.id.tag_value_tv);
						// This movement method lets the image spans receive taps; without it the
						// per-value click listeners would not fire.
						tag_value.setMovementMethod(new TagClickableMovementMethod());
						
						for(final Object obj: data){
							final String text;
							// Any value that is not a HighLevelTag.Value is cast to Department and
							// shown by its deptName.
							if(obj instanceof HighLevelTag.Value){
								text = ((HighLevelTag.Value) obj).value;
							}else{
								text = ((Department) obj).deptName;
							}
							if(text != null){
								final String s = text;
								TagImageSpan span = TagImageSpan.getImageSpan(instance, text, new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Tapping a value asks for confirmation before removing it
										// from its tag.
										showConfirmDialog(s, map.getKey(),obj);
									}
								}, title.getMeasuredWidth() + DeviceUtil.dip2px(MyApplication.getInstance(), 50));
								span.setObj(obj);
								SpannableString str = new SpannableString(text);
								// The span covers the whole value text, and the values are
								// appended one after another into the same TextView.
								str.setSpan(span, 0, text.length(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								tag_value.append(str);
							}
							
						}
						holder.tag_ll.addView(view);
					}
					// The tag row itself is disabled; interaction goes through the arrow and the
					// value spans.
					convertView.setEnabled(false);
					break;
				}
                default:
                    break;
            }

        return convertView;
    }
    
    /**
     * Deletes tagMembers.size() entries starting at index 2, the slot addTagMember inserts into.
     * With data [A, B, m1, m2, X] and two members, the iterator skips A and B, then removes m1 and
     * m2, leaving [A, B, X]. data must hold at least two plus that many entries, or next throws
     * NoSuchElementException.
     */
    private void removeTagMember(){
    	if(tagMembers != null && !tagMembers.isEmpty()){
    		Iterator<Object> iterator = data.iterator();
    		iterator.next();
    		iterator.next();
    		for(int i = 0;i < tagMembers.size();i++){
    			iterator.next();
    			iterator.remove();
    		}
    	}
    	
    }
    
    private void addTagMember(){
    	// Inserts every tag member right after the first two entries; tagMembers must be non-null,
    	// which both callers check before calling.
    	data.addAll(2, tagMembers);
    }

    /**
     * Holder for the tag block row; unlike the others it does not extend ViewHolder, because the
     * row has no delete button.
     */
    class TagHolder {
		TextView text;
		LinearLayout tag_ll;
		FrameLayout avater_ll;
		ImageView arrow;
	}
    
	/**
	 * Base for the deletable row holders, carrying the delete button area and its animated layout;
	 * it extends Tag, whose getTag the contacter-id callback compares with the requested id.
	 */
	public class ViewHolder extends Tag {
		public RelativeLayout leftDeleteBtn;
		public ShaderAnimLayout deleteLayout;
	}
	
    public class ExternalConHolder extends ViewHolder {
        public ImageView avatarIV;
        public TextView nameTV;
    }


    public class ProjectHolder extends ViewHolder {
        public ImageView avatarIV;
        public TextView nameTV;
    }
    
    public class ConferenceHolder extends ViewHolder {
    	public ImageView confAvatarIV;
    	public ImageView confPhoneIV;
        public TextView nameTV;
        public TextView confStartDateTV;
    }

    public class MultichatHolder extends ViewHolder {
        public ImageView firMemberIV;
        public ImageView ownerAvatarIV;
        public ImageView singleIV;
        public TextView nameTV;
    }

    public class ContacterHolder extends ViewHolder {
        public ImageView avatarIV;
        public TextView nameTV;
        public TextView deptTV;
        public TextView positionTV;
    }

    public class DeptHolder extends ViewHolder {
        public ImageView avatarIV;
        public TextView nameTV;
    }

    /**
     * Removes and returns the entry at position from the shared list without notifying, so the
     * caller has to call notifyDataSetChanged afterward.
     */
    public Object deleteItem(int position) {
        return data.remove(position);
    }
    
    public void setOnClickDeleteListener(OnClickDeleteListener listener) {
    	this.listener = listener;
    }
    
    /**
     * Callback for delete taps; pos is the row's index in data at bind time.
     */
    public static interface OnClickDeleteListener {
    	public void onClickDelete(int pos);
    }
    
    /**
     * On confirm, o is removed from the store's value list for tag, and tag parameters are then
     * rebuilt from the selections that remain.
     */
    private void showConfirmDialog(String text, final HighLevelTag tag, final Object o){
    	PromptUtil.showCustomAlertMessage(null, instance.getString(R.string.uc_selected_tag_delete, text)
				, instance.getString(R.string.setting_base_status_confirm)
				, null
				, instance
				, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SelectedDataStore.getIntance().getHighLevelTag(tag).remove(o);
						
						String params = HighLevelActivity.getTagParams();
						if(params != null){
							
							// While some tag selection remains, members are fetched again in the
							// background with the new parameters.
							new QueryTagMemberTask(instance,instance,paramFrom).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, params);
						}else{
							// No tag selection remains, so the whole tag block is taken out: shown
							// members go first, while tagMembers still gives their count, then the
							// first two entries go by removing index 0 twice.
							if(hasShowTagMember){
								removeTagMember();
								tagMembers = null;
							}
							data.remove(0);
							data.remove(0);
							// The store's tag state is cleared as well, so the confirm button
							// update and later refreshes see no tags.
							SelectedDataStore.getIntance().setTagJsonParam(null);
							SelectedDataStore.getIntance().setTagMembers(null);
							instance.updateConfirmBtn();
							notifyDataSetChanged();
						}
					}
				}
				, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				},false);
    }
    
    /**
     * Old members are removed using the old list's size before the store's list replaces it, and
     * are reinserted only if the block is expanded and the new list is non-empty. It does not
     * notify, so the caller must refresh the list.
     */
    public void refreshTagMembers(){
    	if(hasShowTagMember){
    		removeTagMember();
    	}
    	tagMembers = SelectedDataStore.getIntance().getTagMembers();
    	if(tagMembers != null && !tagMembers.isEmpty() && hasShowTagMember){
			addTagMember();
		}
    	
    }
}
