/*
 * Shows one tag's values as a checkable list and keeps the inherited selected list in step with
 * the checkboxes. The values come from the extra_data argument the host sets when it creates the
 * fragment. Each check change adds or removes that value in selected and then calls the query
 * callback, if one is set, so the host can query members again. Tapping anywhere on a row toggles
 * its checkbox, which goes through the same listener.
 */
package com.sellelor.uc.activity.select;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

@NBSInstrumented
public class HighLevelTagFragment extends BaseTagFragment implements AdapterView.OnItemClickListener
{
    public NBSTraceUnit _nbs_trace;

    /**
     * Values of this tag, read from the arguments in onCreateView; null gives an empty list.
     */
    private List<HighLevelTag.Value> tagList;

    private ListView listview;

    /**
     * Null until onCreateView runs, which is why refreshUI checks it.
     */
    private TagAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        NBSFragmentSession.fragmentOnCreateViewBegin(this.getClass().getName(), "com.sellelor.uc.activity.select.HighLevelTagFragment");
        View view = inflater.inflate(R.layout.high_level_tag_fragment, container, false);
        listview = (ListView) view.findViewById(R.id.listview);
        tagList = (List) getArguments().getSerializable("extra_data");
        listview.setAdapter(adapter = new TagAdapter());
        listview.setOnItemClickListener(this);
        NBSFragmentSession.fragmentOnCreateViewEnd(this.getClass().getName(), container, "com.sellelor.uc.activity.select.HighLevelTagFragment");
        return view;
    }

    @Override
    public void onResume()
    {
        NBSFragmentSession.fragmentSessionResumeBegin(this.getClass().getName(), "com.sellelor.uc.activity.select.HighLevelTagFragment");
        super.onResume();
        // Redraws the rows on resume, so values added to selected while the fragment was away show
        // as checked.
        adapter.notifyDataSetChanged();
        NBSFragmentSession.fragmentSessionResumeEnd(this.getClass().getName(), "com.sellelor.uc.activity.select.HighLevelTagFragment");
    }

    @Override
    public void refreshUI()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // Toggling the checkbox fires its change listener, so the selection and the query update
        // just as with a direct tap on the box.
        checkBox.setChecked(!checkBox.isChecked());
        NBSActionInstrumentation.onItemClickExit();
    }

    class TagAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return tagList != null ? tagList.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;

            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.high_level_fragment_tag_item, null);
                viewHolder.title = (TextView) convertView.findViewById(R.id.content);
                viewHolder.box = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final HighLevelTag.Value value = tagList.get(position);
            viewHolder.title.setText(value.value);
            // The old listener is removed before setChecked. Otherwise a recycled row's listener
            // would fire for the value the row showed before, changing that value's selection and
            // starting a query.
            viewHolder.box.setOnCheckedChangeListener(null);
            // The check state comes from whether selected contains the value, by the value's
            // equals.
            viewHolder.box.setChecked(selected.contains(value));
            viewHolder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        // value is the one bound to this row when it was drawn, so the change
                        // applies to that value.
                        selected.add(value);
                    }
                    else
                    {
                        selected.remove(value);
                    }

                    // After each change the callback queries members for the whole selection, not
                    // just this value.
                    if (queryMemberWithTag != null)
                    {
                        queryMemberWithTag.queryMember();
                    }
                }
            });

            return convertView;
        }

        class ViewHolder
        {
            CheckBox box;

            TextView title;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracingInFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(this.getClass().getName());
    }

    @Override
    public void onPause()
    {
        NBSFragmentSession.getInstance().fragmentSessionPause(this.getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onStart()
    {
        NBSFragmentSession.getInstance().fragmentSessionStarted(this.getClass().getName(), "com.sellelor.uc.activity.select.HighLevelTagFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(this.getClass().getName(), "com.sellelor.uc.activity.select.HighLevelTagFragment");
    }

}
