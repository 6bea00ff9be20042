/*
 * Shows records grouped by category in an expandable list, with row views built in code. reload
 * parses a JSON array of categories, each holding records. It keeps only categories the server
 * knows and turns each record into a DataRecord. The adapter's expand and collapse callbacks store
 * the state on the ServerCategory objects, and the outer reload re-expands groups from those
 * flags, so expansion survives a reload. Each row carries its DataRecord as a view tag. Two shared
 * click handlers read that tag and forward the record to the map or more listener set through this
 * view.
 */
package si.calvovan;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityDataListView extends ExpandableListView
{
    private MainActivity activity;
    private MainDataListViewAdapter adapter;

    // MainActivityDataListView extends ExpandableListView
    public MainActivityDataListView(Context context)
    {
        super(context);
        // The context must be a MainActivity, since colours, sizes and layout helpers are read
        // from it.
        activity = (MainActivity)context;
        // The group row draws its own up or down arrow in getGroupView instead.
        setGroupIndicator(null); // remove arrows
        setBackgroundColor(activity.clWhite75);
        setChildDivider(activity.divider);
        setDivider(activity.divider);
        setDividerHeight(1);
        //
        adapter = new MainDataListViewAdapter(context);
        setAdapter(adapter);
    }

    // MainDataListViewAdapter extends BaseExpandableListAdapter
    private class MainDataListViewAdapter extends BaseExpandableListAdapter
    {
        /**
         * Parallel lists: children.get(i) holds the records shown under groups.get(i), so both are
         * replaced and filled together.
         */
        private ArrayList<ServerCategory> groups;
        private ArrayList<ArrayList<DataRecord>> children;

        private MainDataListViewAdapter(Context context)
        {
            groups = new ArrayList<>();
            children = new ArrayList<>();
        }

        /**
         * Both listeners stay null until set, and until then taps on rows are ignored.
         */
        private DataRecord.OnDataRecordListener mMapClickListener = null;
        private DataRecord.OnDataRecordListener mMoreClickListener = null;

        // method set the map click listener on the record
        private void setOnMapClickListener(DataRecord.OnDataRecordListener mapClickListener)
        {
            mMapClickListener = mapClickListener;
        }

        // method set the more click listener on the record
        private void setOnMoreClickListener(DataRecord.OnDataRecordListener moreClickListener)
        {
            mMoreClickListener = moreClickListener;
        }

        /**
         * One handler serves every child row body; it knows the record only from the tag set in
         * getChildView.
         */
        private View.OnClickListener mapClick = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DataRecord r = (DataRecord)v.getTag();
                if (mMapClickListener!=null)
                    mMapClickListener.onDataRecord(r);
            }
        };

        /**
         * Serves the "more" icon of every child row and forwards to the more listener.
         */
        private View.OnClickListener editClick = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DataRecord r = (DataRecord)v.getTag();
                if (mMoreClickListener!=null)
                    mMoreClickListener.onDataRecord(r);
            }
        };

        /**
         * The input is a bare JSON array, so it is wrapped in an object under "root" for
         * JSONObject to parse. For example, [{"id":"a","records":[]}] gives one group with no
         * children when the server knows layer "a".
         */
        private void reload(String result,Server server)
        {
            groups = new ArrayList<>();
            children = new ArrayList<>();
            try
            {
                result = "{root : "+result+"}";
                JSONObject jsoRoot = new JSONObject(result);
                JSONArray jsaCategories = jsoRoot.getJSONArray("root");
                int cn = jsaCategories.length();
                for (int ci = 0;ci<cn;ci++)
                {
                    JSONObject jsoCategory = jsaCategories.getJSONObject(ci);
                    String catId = jsoCategory.getString("id");
                    // Unknown category ids are skipped with all their records, which keeps groups
                    // and children aligned.
                    ServerCategory catDef = server.getLayerById(catId);
                    if (catDef!=null)
                    {
                        groups.add(catDef);
                        ArrayList<DataRecord> curchildren = new ArrayList<>();
                        children.add(curchildren);
                        JSONArray jsaRecords = jsoCategory.getJSONArray("records");
                        int rn = jsaRecords.length();
                        for (int ri = 0;ri<rn;ri++)
                        {
                            JSONObject jsoRecord = jsaRecords.getJSONObject(ri);
                            DataRecord record = new DataRecord();
                            record.exists = true;
                            record.layer = catDef;
                            // id, offset, window and fields are required: getString and
                            // getJSONArray throw when they are missing and end the parse. The
                            // optString fields fall back to "", which getChildView relies on when
                            // it tests for an empty description.
                            record.recordId = jsoRecord.getString("id");
                            record.recordOffset = jsoRecord.getString("offset");
                            record.recordWindow = jsoRecord.getString("window");
                            record.recordAutoId = jsoRecord.optString("autoid");
                            record.recordY = "";
                            record.recordX = "";
                            record.recordTitle = jsoRecord.optString("title");
                            record.recordDescription = jsoRecord.optString("description");
                            record.recordTopology = jsoRecord.optString("topology");
                            JSONArray jsaValues = jsoRecord.getJSONArray("fields");
                            int vn = jsaValues.length();
                            record.recordFieldValues = new String[vn];
                            for (int vi = 0;vi<vn;vi++)
                            {
                                String value = jsaValues.getString(vi);
                                record.recordFieldValues[vi] = value;
                            }
                            curchildren.add(record);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                // On a parse error the lists keep whatever categories and records were added
                // before the failure, and the list shows that partial data.
                Log.d("SDMS",e.getMessage());
                // pretend that everything is ok ...
            }
        }

        @Override public int getGroupCount()
        {
            return this.groups.size();
        }
        @Override public Object getGroup(int groupPosition)
        {
            return this.groups.get(groupPosition);
        }
        @Override public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }
        @Override public int getChildrenCount(int groupPosition)
        {
            return this.children.get(groupPosition).size();
        }
        /**
         * The flag lives on the server's ServerCategory, not on the adapter, so it outlasts the
         * adapter's lists being replaced in reload.
         */
        @Override public void onGroupCollapsed(int groupPosition)
        {
            super.onGroupCollapsed(groupPosition);
            ServerCategory group = ((ServerCategory)getGroup(groupPosition));
            group.expanded = false;
        }
        @Override public void onGroupExpanded(int groupPosition)
        {
            super.onGroupExpanded(groupPosition);
            ServerCategory group = ((ServerCategory)getGroup(groupPosition));
            group.expanded = true;
        }
        @Override public Object getChild(int groupPosition,int childPosition)
        {
            return this.children.get(groupPosition).get(childPosition);
        }
        @Override public long getChildId(int groupPosition,int childPosition)
        {
            return childPosition;
        }
        // the view for the group
        @Override public View getGroupView(int groupPosition,boolean isExpanded,View convertView,ViewGroup parent)
        {
            ServerCategory group = ((ServerCategory)getGroup(groupPosition));
            TextView tv; ImageView iv;
            // A new group row holds a text view with id 1 and an arrow image with id 2. Recycled
            // rows are searched by these ids, so the ids must match here and in the else branch.
            if (convertView==null)
            {
                convertView = new LinearLayout(activity);
                convertView.setBackgroundDrawable(activity.pressable(activity.clLight75));

                tv = new TextView(activity);
                tv.setId(1);
                tv.setTextColor(activity.clBlack);
                tv.setPadding(activity.ssHP,activity.ssVPS,activity.ssHP,activity.ssVPS);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.ssText);
                tv.setMaxLines(1);
                ((LinearLayout)convertView).addView(tv,activity.lp(activity.FW,activity.WC));

                iv = new ImageView(activity);
                iv.setId(2);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                ((LinearLayout)convertView).addView(iv,activity.lp(activity.sp48,activity.MP));
            }
            else
            {
                tv = (TextView)convertView.findViewById(1);
                iv = (ImageView)convertView.findViewById(2);
            }
            // The count is the number of records parsed for the category, so a category named
            // Roads with three records reads "Roads (3)".
            tv.setText(group.name+" ("+getChildrenCount(groupPosition)+")");
            // An empty group has nothing to expand, so its arrow is removed rather than left
            // blank.
            if (getChildrenCount(groupPosition)==0)
            {
                iv.setVisibility(View.GONE);
            }
            else
            {
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(isExpanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
            }
            return(convertView);
        }
        // the view for the child
        @Override public View getChildView(int groupPosition,int childPosition,boolean isLastChild,View convertView,ViewGroup parent)
        {
            // A child row is a tappable vertical block (101) holding the title (102, one line) and
            // the grey description (103), next to a "more" icon (104). These ids are how recycled
            // rows are found again.
            final DataRecord record = (DataRecord)getChild(groupPosition,childPosition);
            ImageView iv;
            TextView tv;
            LinearLayout ll;
            if (convertView==null)
            {
                convertView = new LinearLayout(activity);

                ll = new LinearLayout(activity);
                ll.setId(101);
                ll.setBackgroundDrawable(activity.pressable(activity.clWhite75));
                ll.setPadding(activity.ssHP,activity.ssVPS,activity.ssHP,activity.ssVPS);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setOnClickListener(mapClick);

                tv = new TextView(activity);
                tv.setId(102);
                tv.setTextColor(activity.clBlack);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.ssText);
                tv.setMaxLines(1);
                ll.addView(tv,activity.lp(activity.MP,activity.WC));

                tv = new TextView(activity);
                tv.setId(103);
                tv.setTextColor(activity.clBlack50);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.ssText);
                ll.addView(tv,activity.lp(activity.MP,activity.WC));

                ((LinearLayout)convertView).addView(ll,activity.lp(activity.FW,activity.WC));

                iv = new ImageView(activity);
                iv.setId(104);
                iv.setBackgroundDrawable(activity.pressable(activity.clWhite75));
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageResource(R.drawable.more);
                iv.setOnClickListener(editClick);
                ((LinearLayout)convertView).addView(iv,activity.lp(activity.sp48,activity.MP));
            }
            else
            {
                ll = ((LinearLayout)convertView.findViewById(101));
                tv = ((TextView)convertView.findViewById(102));
                tv = ((TextView)convertView.findViewById(103));
                iv = ((ImageView)convertView.findViewById(104));
            }
            // The tag must be set on every bind, because a recycled row may last have shown a
            // different record, and the click handlers read only this tag.
            ll.setTag(record);
            // The views are looked up again after the branch, so new and recycled rows go through
            // the same filling code.
            tv = ((TextView)convertView.findViewById(102));
            tv.setText(record.recordTitle);
            tv = ((TextView)convertView.findViewById(103));
            String description = record.recordDescription;
            tv.setText(description);
            // Records without a description collapse to a single title line.
            tv.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);
            iv = ((ImageView)convertView.findViewById(104));
            iv.setTag(record);
            // The icon shows only when the record's category has fields.
            iv.setVisibility(record.layer.fields.length==0 ? View.GONE : View.VISIBLE);
            return (convertView);
        }
        @Override public boolean hasStableIds()
        {
            return(true);
        }
        @Override public boolean isChildSelectable(int groupPosition,int childPosition)
        {
            return(true);
        }
        @Override public boolean areAllItemsEnabled()
        {
            return(true);
        }
    }

    /**
     * Forwards to the adapter, where mapClick calls the listener for taps on a row's text block.
     */
    public void setOnMapClickListener(DataRecord.OnDataRecordListener listener)
    {
        adapter.setOnMapClickListener(listener);
    }

    /**
     * Forwards to the adapter, where editClick calls the listener for taps on a row's "more" icon.
     */
    public void setOnMoreClickListener(DataRecord.OnDataRecordListener listener)
    {
        adapter.setOnMoreClickListener(listener);
    }

    public void reload(String result,Server server)
    {
        adapter.reload(result,server);
        // Setting the adapter again makes the list rebuild from the new lists, and groups start
        // collapsed. The loop below then re-expands those whose flag is set.
        setAdapter(adapter);
        ServerCategory layer;
        for (int i=0;i<adapter.getGroupCount();i++)
        {
            layer = ((ServerCategory)adapter.getGroup(i));
            if (layer.expanded) // restore previous expanded state
            {
                // expandGroup calls onGroupExpanded, which sets the flag to true again, so
                // restoring does not change the stored state.
                expandGroup(i);
            }
        }
    }
}
