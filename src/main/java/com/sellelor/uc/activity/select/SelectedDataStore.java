/*
 * Holds one process-wide selection state for a contact picker. It tracks what the screen shows as
 * checked (contacts, discussion groups, departments, external contacts) and the flat list of real
 * recipients behind those entries. Adding a group or department stores its member list in a map
 * keyed by ID and copies new members into the real list, skipping any whose userID is preselected.
 * Removing an entry rebuilds the union of everything still checked, so members reached through
 * another entry are kept. Static counters combine the real list with preselected IDs, tag members
 * and phone contacts, and clear() resets all of it, including the static include-me flag.
 */
package com.sellelor.uc.activity.select;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.biz.settings.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectedDataStore implements Serializable
{
    
    private static final long serialVersionUID = 232656943935093490L;
    
    /**
     * Selector for getContactersFromMap: 1 reads the discussion-group map and 2 the department
     * map; any other value yields null.
     */
    public static final int TYPE_GROUP_MAP = 1;
    
    public static final int TYPE_DEPT_MAP = 2;
    
    /**
     * Entries as checked on screen, which may be Contacter, Discussion, Department or
     * ExternalContact objects; initAllDataSet expands them into their members.
     */
    private ArrayList<Object> checkedUIData;
    
    /**
     * Flattened recipients; the add paths keep out contacts whose userID is in selectedContacters,
     * since those are counted separately from the ID array.
     */
    private ArrayList<Object> checkedRealData;
    
    /**
     * Member lists keyed by Discussion.ID, where the first list stored for an ID is kept;
     * unchecking a group leaves its entry here and only clear() empties the map.
     */
    private HashMap<Integer, ArrayList<Contacter>> checkedGroupDataMap;
    
    private HashMap<Integer, ArrayList<Contacter>> checkedDeptDataMap;
    
    /**
     * Discussion-group count, raised by addCheckedRealData, addGroup and addGroupContacters and
     * lowered when a Discussion is removed.
     */
    private int discussionNum;
    
    /**
     * Static, so it is shared across the process and is also reset to false by clear().
     */
    public static boolean defaultIncludeMe;
    
    /**
     * userIDs selected before this screen opened; null means none, and exist() scans them.
     */
    private int[] selectedContacters;
    private List<ExternalContact> out;
    
    private List<Contacter> tagMembers;
    
    private String tagJsonParam;
    
    private List<PhoneContacter> phoneContacters;
    
    private List<PhoneContacter> defaultPhoneContacters;
    
    private List<Contacter> defaultTagMembers;
    
    /**
     * Chosen values per HighLevelTag; getHighLevelTag creates each list on first access.
     */
    private Map<HighLevelTag, List<Object>> selectedTagValue;
    
    /**
     * Only the holder calls this; the nullable list fields start as null until a setter or lazy
     * getter fills them.
     */
    private SelectedDataStore()
    {
        checkedUIData = new ArrayList<Object>();
        checkedRealData = new ArrayList<Object>();
        checkedGroupDataMap = new HashMap<Integer, ArrayList<Contacter>>();
        checkedDeptDataMap = new HashMap<Integer, ArrayList<Contacter>>();
        selectedTagValue = new HashMap<HighLevelTag, List<Object>>();
        
    }
    
    /**
     * Holder idiom: the JVM initializes this nested class on the first getIntance call, so exactly
     * one store is created, and only when first needed.
     */
    private static class InstanceHolder
    {
        private static SelectedDataStore instance = new SelectedDataStore();
    }
    
    public static SelectedDataStore getIntance()
    {
        return InstanceHolder.instance;
    }
    
    /**
     * Returns the field itself, so callers that modify the list change the store's state directly.
     */
    public ArrayList<Object> getCheckedUIData()
    {
        return this.checkedUIData;
    }
    
    public ArrayList<Object> getCheckedRealData()
    {
        return this.checkedRealData;
    }
    
    /**
     * Touches only the on-screen list; an entry equal to one already present is ignored.
     */
    public void addCheckedUIData(Object object)
    {
        if (!checkedUIData.contains(object))
        {
            checkedUIData.add(object);
        }
    }
    
    /**
     * The UI entry is removed first so that initAllDataSet, called inside removeCheckedRealData,
     * no longer counts the removed entry's members as still checked.
     */
    public void removeCheckedUIData(Object object)
    {
        checkedUIData.remove(object);
        removeCheckedRealData(object);
        
    }
    
    /**
     * <p>
     * 描述：添加 选择的 数据
     * <p>
     * 
     * @param object
     *            传进来的数据 是讨论组里就是 多选框判断后的数据联系人或群组 部门里是联系人
     */
    public void addCheckedRealData(Object object)
    {
        // contains relies on equals, so an equal object already present is not added again.
        if (!checkedRealData.contains(object))
        {
            
            
            if (object instanceof Discussion)
            {
                // 讨论组只计数，不加入真实数据
                this.discussionNum++;
                
            }
            // 如果是 contacter 判断他是否 在传进来的
            else if (object instanceof Contacter)
            {
                // Preselected contacts are left out because the counting helpers already add them
                // through the ID array.
                if (!exist((Contacter)object))
                {
                    checkedRealData.add(object);
                }
            }
            
            else
            {
                checkedRealData.add(object);
            }
        }
    }
    
    /**
     * <p>
     * 描述：每次 经过这里界面上已经在 checkedUIData 选过一次了
     * 这里只做了 界面上的数据减 个人和讨论组 部门在 checkedUIData 已经 remove 了
     * 在 这里从checkedRealData也 remove
     * <p>
     */
    public void removeCheckedRealData(Object object)
    {
        // Union of every still-checked entry: directly checked contacts and external contacts plus
        // the members of checked groups and departments.
        HashSet<Object> set = initAllDataSet();
        
        // 如果是个人直接减掉就行
        if (object instanceof Contacter || object instanceof ExternalContact)
        {
            // Example: contact A was checked directly and is also a member of checked department
            // D; when A is unchecked while D is still on screen, the set contains A, so A stays in
            // the real list.
            if (!VerifyUtil.isNullOrEmpty(set))
            {
                if (!set.contains(object))
                {
                    checkedRealData.remove(object);
                }
            }
            else
                checkedRealData.remove(object);
            // A removal may have dropped the current user, so include-me is re-applied.
            checkIncludeMe();
        }
        else if (object instanceof Department)
        {
            // 哈希的key因为不是个人的值 所以每次都应该在的
            checkedRealData.remove(object);
            
            // The department's members come from the map; its map entry itself is not removed
            // here.
            ArrayList<Contacter> list = getContactersFromMap(SelectedDataStore.TYPE_DEPT_MAP,
                    ((Department)object).deptID);
            
            // With no stored members, only the Department object is removed from the real list.
            if (!VerifyUtil.isNullOrEmpty(list))
            {
                if (VerifyUtil.isNullOrEmpty(set))
                {
                    checkedRealData.removeAll(list);
                    checkIncludeMe();
                }
                else
                {
                    // 另一个群组或联系人里有 就不remove
                    for (Contacter contacters : list)
                    {
                        // A member still reached through another checked entry is kept.
                        if (!set.contains(contacters))
                            checkedRealData.remove(contacters);
                    }
                    checkIncludeMe();
                }
                
            }
        }
        else if (object instanceof Discussion)
        {
            // 哈希的key因为不是个人的值 所以每次都应该在的
            checkedRealData.remove(object);
            // Mirrors the increment made when the group was added.
            this.discussionNum--;
            
            ArrayList<Contacter> list = getContactersFromMap(SelectedDataStore.TYPE_GROUP_MAP,
                    ((Discussion)object).ID);
            
            if (!VerifyUtil.isNullOrEmpty(list))
            {
                
                if (VerifyUtil.isNullOrEmpty(set))
                {
                    checkedRealData.removeAll(list);
                    checkIncludeMe();
                }
                else
                {
                    // 另一个群组或联系人里有 就不remove
                    for (Contacter contacters : list)
                    {
                        if (!set.contains(contacters))
                            checkedRealData.remove(contacters);
                    }
                    checkIncludeMe();
                }
                
            }
        }
    }
    
    /**
     * Puts the current user's UserInfo back into the real list when the include-me flag is set,
     * the user is not among the preselected IDs and is not already present.
     */
    private void checkIncludeMe()
    {
        UserInfo myInfo = MyApplication.getInstance().getUserInfo();
        if (myInfo != null)
        {
            // UserInfo is passed to exist, so the user is matched against the preselected IDs by
            // userID.
            if (isDefaultIncludeMe() && !exist(myInfo)
                    && myInfo != null
                    && !checkedRealData.contains(myInfo))
            {
                checkedRealData.add(myInfo);
            }
        }
    }
    
    /**
     * <p>
     * 描述：添加讨论组
     * <p>
     * 
     * @param group
     *            讨论组
     */
    public void addGroup(Discussion group)
    {
        // The UI entry is added without a duplicate check; the real list and the counter change
        // only when the group is new to the real list.
        checkedUIData.add(group);
        if (!checkedRealData.contains(group))
        {
            checkedRealData.add(group);
            this.discussionNum++;
        }
    }
    
    /**
     * <p>
     * 描述：添加选择的讨论组 ， 并判断选择的联系人是否已在默认选择集合中
     * <p>
     * 
     * @param group
     *            选择的讨论组
     * @param contacters
     *            该讨论组的成员集合
     */
    public void addGroupContacters(Discussion group, ArrayList<Contacter> contacters)
    {
        // If an ID is already mapped, the earlier member list is kept and the list passed now is
        // ignored.
        if (!checkedGroupDataMap.containsKey(group.ID))
        {
            checkedGroupDataMap.put(group.ID, contacters);
        }
        
        // UIData 存储的是界面上展示的内容，包括群组的名称和联系人
        checkedUIData.add(group);
        
        // A null member list is allowed; the group is still shown and counted.
        if (contacters != null)
        {
            // checkedRealData存储的是真实的数据 ，群组和联系人不能重复
            for (Contacter c : contacters)
            {
                // Each member is added once, and only if it is not preselected.
                if (!checkedRealData.contains(c) && !exist(c))
                {
                    checkedRealData.add(c);
                }
            }
        }
        // Incremented on every call, whether or not this group ID was already mapped.
        this.discussionNum++;
    }
    
    /**
     * Returns the live list for this tag, creating and storing an empty one first, so callers can
     * add values to it in place.
     */
    public List<Object> getHighLevelTag(HighLevelTag key)
    {
        List<Object> values = selectedTagValue.get(key);
        if (values == null)
        {
            values = new ArrayList<Object>();
            selectedTagValue.put(key, values);
        }
        
        return values;
    }
    
    public Map<HighLevelTag, List<Object>> getSelectedTagValue()
    {
        return selectedTagValue;
    }
    
    public void setTagMembers(List<Contacter> tagMembers)
    {
        this.tagMembers = tagMembers;
    }

    public List<Contacter> getTagMembers()
    {
        return tagMembers;
    }

    /**
     * Created lazily, so callers of this getter never receive null.
     */
    public List<PhoneContacter> getPhoneContacters()
    {
        if(phoneContacters == null)
        {
            phoneContacters = new ArrayList<PhoneContacter>();
        }
        return phoneContacters;
    }

    public List<PhoneContacter> getDefaultPhoneContacters()
    {
        return defaultPhoneContacters;
    }

    public void setDefaultPhoneContacters(List<PhoneContacter> defaultPhoneContacters)
    {
        this.defaultPhoneContacters = defaultPhoneContacters;
    }

    public void clearHighLevelTag()
    {
        selectedTagValue.clear();
    }
    
    /**
     * <p>
     * 描述：判断传入的联系人是否存在于默认选择集合中
     * <p>
     * 
     * @param c
     *            联系人
     * @return 如果默认选择集合为空，则返回false。如果默认选择集合不空，且存在当前联系人，则为true，否则为false
     */
    public boolean exist(Contacter c)
    {
        // Compares by userID rather than equals; a null array or no match returns false.
        if (selectedContacters != null)
        {
            for (int i = 0; i < selectedContacters.length; i++)
            {
                if (c.userID == selectedContacters[i])
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * <p>
     * 描述：添加选择的部门 ， 并判断选择的联系人是否已在默认选择集合中
     * <p>
     * 
     * @param department
     *            选择的部门
     * @param contacters
     *            该部门集合
     */
    public void addDeptContacters(Department department, ArrayList<Contacter> contacters)
    {
        // Same first-stored-wins rule as for groups; departments do not change the discussion
        // counter.
        if (!checkedDeptDataMap.containsKey(department.deptID))
        {
            checkedDeptDataMap.put(department.deptID, contacters);
        }
        checkedUIData.add(department);
        if (contacters != null)
        {
            for (Contacter c : contacters)
            {
                if (!checkedRealData.contains(c) && !exist(c))
                {
                    checkedRealData.add(c);
                }
            }
        }
    }
    
    /**
     * <p>
     * 描述：根据群组ID或部门ID 获取对应的联系人集合
     * <p>
     * 
     * @param type
     *            哈希1是群组 2是部门
     * @param id
     *            群组ID或部门ID
     * @return 对应的联系人集合，没有则为null
     */
    public ArrayList<Contacter> getContactersFromMap(int type, int id)
    {
        if (type == TYPE_GROUP_MAP)
        {
            return checkedGroupDataMap.get(id);
        }
        else if (type == TYPE_DEPT_MAP)
        {
            return checkedDeptDataMap.get(id);
        }
        return null;
    }
    
    /**
     * 
     * <p>
     * 描述：（供 部门吧，讨论组等 判断其他部门的成员是否在自己集合里）
     * <p>
     */
    public HashSet<Object> initAllDataSet()
    {
        // Entries of types other than the four checked here add nothing, and groups or departments
        // without stored members add nothing; duplicates collapse through the members' equals and
        // hashCode.
        HashSet<Object> allSet = new HashSet<Object>();
        int size = checkedUIData.size();
        for (int i = 0; i < size; i++)
        {
            Object obj = checkedUIData.get(i);
            if (obj instanceof Contacter)
            {
                allSet.add((Contacter)obj);
            }
            
            else if (obj instanceof Discussion)
            {
                ArrayList<Contacter> list = getContactersFromMap(SelectedDataStore.TYPE_GROUP_MAP,
                        ((Discussion)obj).ID);
                
                if (!VerifyUtil.isNullOrEmpty(list))
                {
                    allSet.addAll(list);
                }
            }
            else if (obj instanceof Department)
            {
                ArrayList<Contacter> list = getContactersFromMap(SelectedDataStore.TYPE_DEPT_MAP,
                        ((Department)obj).deptID);
                
                if (!VerifyUtil.isNullOrEmpty(list))
                {
                    allSet.addAll(list);
                }
            }
            else if (obj instanceof ExternalContact)
            {
                allSet.add(obj);
            }
        }
        return allSet;
    }
    
    /**
     * Empties the collections instead of replacing them, so references returned earlier by the
     * getters stay valid and become empty.
     */
    public void clear()
    {
        if (checkedUIData != null)
        {
            checkedUIData.clear();
        }
        if (checkedRealData != null)
        {
            checkedRealData.clear();
        }
        if (checkedGroupDataMap != null)
        {
            checkedGroupDataMap.clear();
        }
        if (checkedDeptDataMap != null)
        {
            checkedDeptDataMap.clear();
        }
        
        this.discussionNum = 0;
        // Writes the static flag, so the include-me setting is also lost on clear.
        defaultIncludeMe = false;
        this.selectedContacters = null;
        this.out = null;
        this.clearHighLevelTag();
        this.setTagMembers(null);
        // With the field null, getTagJsonParam falls back to HighLevelActivity.getTagParams().
        this.setTagJsonParam(null);
        this.phoneContacters = null;
        this.setDefaultPhoneContacters(null);
        this.setDefaultTagMembers(null);
    }
    
    public int getGroupCount()
    {
        return discussionNum;
    }
    
    public boolean hasGroup()
    {
        return (getGroupCount() > 0);
    }
    
    /**
     * 默认集合中是否包含自己
     */
    public static boolean isDefaultIncludeMe()
    {
        
        return defaultIncludeMe;
    }
    
    /**
     * 设置默认集合中是否包含自己
     */
    public static void setDefaultIncludeMe(boolean include)
    {
        defaultIncludeMe = include;
    }
    
    public int[] getSelectedContacters()
    {
        return selectedContacters;
    }
    
    public void setSelectedContacters(int[] selectedContacters)
    {
        this.selectedContacters = selectedContacters;
    }
    /**
     * set外部联系人
     * @param out
     */
    public void setOut(List<ExternalContact> out) {
    	this.out=out;
    }
    /**
     * get外部联系人
     * 
     */
    public List<ExternalContact> getOut() {
    	return out;
    }

    /**
     * Same count with the include-me check enabled.
     */
    public static int getOldSelectedContacterCount(int[] selDefaultContactIDs)
    {
        return getOldSelectedContacterCount(selDefaultContactIDs, true);
    }
    
    /**
     * <p>
     * 描述：获取已经选择的联系人个数
     * <p>
     * 
     * @param selDefaultContactIDs
     *            默认选择的联系人ID数组
     * @param needIncludeMe
     *            是否需要判断“包含自己”
     * @return 返回联系人不能重复的联系人个数
     */
    public static int getOldSelectedContacterCount(int[] selDefaultContactIDs, boolean needIncludeMe)
    {
        // Example: IDs {5, 7} with two default phone contacts gives 2 + 2 = 4; a null ID array
        // with include-me set and no default phone contacts gives 1, because the flag is consulted
        // only when no ID array is given.
        int count = 0;
        if (selDefaultContactIDs != null)
        {
            count = selDefaultContactIDs.length;
        }
        else if (needIncludeMe)
        {
            if (SelectedDataStore.getIntance().isDefaultIncludeMe())
            {
                count = 1;
            }
        }
        
        List<PhoneContacter> defaultPhoneContacters = getIntance().getDefaultPhoneContacters();
        if (defaultPhoneContacters != null)
        {
            count += defaultPhoneContacters.size();
        }
        
        return count;
    }
    
    public static int getSelectedContacterCount(int[] selDefaultContactIDs)
    {
        List<Object> selectData = SelectedDataStore.getIntance().getCheckedRealData();
        return getSelectedContacterCount(selectData, selDefaultContactIDs);
    }
    
    /**
     * Count = selectData size + preselected IDs + tag members, minus each tag member already in
     * the store's real list and each tag member whose userID is preselected, plus phone and
     * default phone contacts. Example: real list of 3, IDs {9}, tag members A (userID 9) and B (in
     * the real list), one phone contact: 3 + 1 + 2 - 1 - 1 + 1 = 5.
     */
    public static int getSelectedContacterCount(List<Object> selectData,
            int[] selDefaultContactIDs)
    {
        int count = 0;
        count = selectData.size();
        if (selDefaultContactIDs != null)
        {
            count += selDefaultContactIDs.length;
        }
        
        List<Contacter> tagMembers = SelectedDataStore.getIntance().getTagMembers();
        if (tagMembers != null && !tagMembers.isEmpty())
        {
            count += tagMembers.size();
            Iterator<Contacter> iterator = tagMembers.iterator();
            
            // The overlap test reads the store's own real list, not the selectData argument.
            ArrayList<Object> contacterList = getIntance().getCheckedRealData();
            while (iterator.hasNext())
            {
                Contacter c = iterator.next();
                if (contacterList.contains(c))
                {
                    count--;
                }
                
                boolean isExist = false;
                if (selDefaultContactIDs != null){
                    for (int id : selDefaultContactIDs){
                        // Equality by userID, matching exist().
                        if (id==c.userID){
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist){
                        count--;
                    }
                }
            }
        }
        
        // getPhoneContacters creates the list if needed, so the current phone contacts always add
        // their size.
        List<PhoneContacter> phoneContacters = getIntance().getPhoneContacters();
        if (phoneContacters != null)
        {
            count += phoneContacters.size();
        }
        
        List<PhoneContacter> defaultPhoneContacters = getIntance().getDefaultPhoneContacters();
        if (defaultPhoneContacters != null)
        {
            count += defaultPhoneContacters.size();
        }
        
        return count;
    }
    
    public String getTagJsonParam()
    {
        // An explicitly set value takes precedence; otherwise the value comes from
        // HighLevelActivity.
        return this.tagJsonParam != null ? tagJsonParam : HighLevelActivity.getTagParams();
    }
    
    public void setTagJsonParam(String tagJsonParam)
    {
        this.tagJsonParam = tagJsonParam;
    }
    
    public List<Contacter> getDefaultTagMembers()
    {
        return defaultTagMembers;
    }
    
    public void setDefaultTagMembers(List<Contacter> defaultTagMembers)
    {
        this.defaultTagMembers = defaultTagMembers;
    }
    
}
