/*
 * Builds a side drawer menu as an expandable list, filled from the server's locations and links
 * plus fixed settings entries, and acts on taps. The adapter stores each entry as one string of
 * the form "label;type;value" in `groups` or `children`. The click listeners fetch that string by
 * position and pass it to `onClick`, which splits it and picks an action by type. The view methods
 * split the same strings but show only the label. A label containing a backslash becomes a child
 * under a group named by the part before it.
 */
package si.calvovan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MainActivityMenuListView extends ExpandableListView {
    private MainActivity ma;

    public MainActivityMenuListView(Context context) {
        super(context);
        // The context must be a `MainActivity`, or the cast throws. `ma` is set before the adapter
        // is built because the adapter constructor reads `ma.server` and `ma.getString`.
        ma = (MainActivity) context;

        // nastavi adapter
        adapter = new MainMenuListViewAdapter(context);
        setAdapter(adapter);

        // osnove
        setGroupIndicator(null);
        setBackgroundColor(ma.clWhite75);
        setChildDivider(ma.divider);
        setDivider(ma.divider);
        // Dividers between groups and children are 1 pixel high.
        setDividerHeight(1);

        // click na nodo
        setOnGroupClickListener(new OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                MainActivityMenuListView mv = (MainActivityMenuListView) parent;
                // A header such as "Links" is stored as "Links;;" and a separator as "". Both
                // split to one element, so `onClick` does nothing for them.
                String s = mv.adapter.groups.get(groupPosition);

                onClick(s);
                // Returning false leaves the default expand and collapse of the group in place.
                return false;
            }
        });

        // click na item
        setOnChildClickListener(new OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                MainActivityMenuListView mv = (MainActivityMenuListView) parent;
                String s = mv.adapter.children.get(groupPosition).get(childPosition);

                onClick(s);
                // Returning false keeps the list's default child click handling.
                return false;
            }
        });

    }

    private MainMenuListViewAdapter adapter;

    void onClick(String s) {
        // `split` drops trailing empty strings. "Draw list;draw;" gives two elements, and
        // "Prague;area;W" gives three, with the window in `ss[2]`.
        String[] ss = s.split(";");
        if (ss.length >= 2) {
            // The drawer is closed for any entry with at least a type, even one that matches none
            // of the cases below.
            ma.showDrawer(false, false);
            if (ss[1].equals("area")) {
                // The location's window string is passed to the map together with 1.0.
                ma.map.setMapWindow(ss[2], 1.0);
            }
            if (ss[1].equals("link")) {
                // This opens the stored link in whatever app handles `ACTION_VIEW` for that URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ss[2]));
                ma.startActivity(browserIntent);
            }
            if (ss[1].equals("pyrs")) {
                ma.showDialogPyramidSettings();
            }
            if (ss[1].equals("draw")) {
                ma.showDialogDrawListSettings();
            }
            if (ss[1].equals("find")) {
                ma.showDialogSearchSettings();
            }
        }
    }

    /**
     * Adapter za glavni menu
     * glede na server locations
     */
    private class MainMenuListViewAdapter extends BaseExpandableListAdapter {

        // seznam nodov in "children" na tem nodu
        private ArrayList<String> groups = new ArrayList<>();
        /**
         * `children` runs parallel to `groups`: index i holds the entries under `groups[i]`. Every
         * branch of `addMenu` that adds a group also adds exactly one list here, so the positions
         * stay aligned.
         */
        private ArrayList<ArrayList<String>> children = new ArrayList<>();

        /**
         * Nastavi
         *
         * @param context kontekst
         */
        public MainMenuListViewAdapter(Context context) {

            // da bo pri vsakem Add dodajal groups in children
            // add location
            if (ma.server.loc != null && ma.server.loc.length > 0) {
                // Adds a section header with no type. It is drawn with the `clNormal` background
                // and does nothing when tapped.
                addMenu(ma.getString(R.string.locations), "", "");
                for (int i = 0; i < ma.server.loc.length; i++) {
                    ServerLocation l = ma.server.loc[i];
                    addMenu(l.name, "area", l.window);
                }
            }
            // add link
            if (ma.server.link != null && ma.server.link.length > 0) {
                addMenu(ma.getString(R.string.links), "", "");
                for (int i = 0; i < ma.server.link.length; i++) {
                    ServerLink l = ma.server.link[i];
                    addMenu(l.name, "link", l.link);
                }
            }
            // nastavitve in separator
            addMenu(ma.getString(R.string.settings), "", "");

            // tipi map, ce obstaja vsaj 1
            if (ma.server.pyritems.length > 0) {
                // The pyramid settings entry is added only when the server has at least one
                // pyramid item.
                addMenu(ma.getString(R.string.pyramidSettings), "pyrs", "");
            }
            // draw list
            addMenu(ma.getString(R.string.drawlistSettings), "draw", "");
            // search
            addMenu(ma.getString(R.string.searchSettings), "find", "");

        }

        /**
         * Add function
         *
         * @param label label
         * @param type  tip: area, link, pyrs, draw, find, ""
         * @param value vrednost: povezava, window
         */
        private void addMenu(String label, String type, String value) {
            // An empty label is stored as "", which `getGroupView` draws with both views hidden.
            if (label.isEmpty()) {
                // separator
                groups.add("");
                children.add(new ArrayList());
            } else {
                // je ali group ali child
                // child je oblike: "group\\text"

                // preveri, ali je child
                int p = label.indexOf("\\");
                // Example: "Europe\Prague" with type "area" and window W gives p = 6. The group is
                // stored bare as "Europe", and the child as "Prague;area;W". Tapping the group
                // passes "Europe", which has no type, so only the expansion happens.
                if (p >= 0) {
                    String path = label.substring(0, p);
                    String name = label.substring(p + 1);
                    ArrayList<String> cc;

                    // obstaja v groups?
                    int i = groups.indexOf(path);
                    // `indexOf` compares whole stored strings. A leaf group stored as
                    // "label;type;value" therefore never matches a path, and a new group is
                    // created instead.
                    if (i >= 0) {
                        // tedaj to useni v children
                        cc = children.get(i);
                    } else {
                        // dodaj novo group in children
                        groups.add(path);
                        cc = new ArrayList<String>();
                        children.add(cc);
                    }

                    // dodaj ga
                    cc.add(name + ";" + type + ";" + value);

                } else {
                    // group nima child
                    groups.add(label + ";" + type + ";" + value);
                    // group nima child
                    children.add(new ArrayList());
                }
            }
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are the positions themselves. The adapter never changes after construction, so
            // `hasStableIds` returns true.
            return groupPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return children.get(groupPosition).size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return children.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // `ss[0]` is the label. Its length tells a header (1) from a clickable leaf (2 or
            // more).
            String[] ss = ((String) getGroup(groupPosition)).split(";");
            TextView tv;
            ImageView iv;

            // reuse?
            if (convertView == null) {
                // ustvari novo
                LinearLayout l = new LinearLayout(ma);
                convertView = l;
                l.setMinimumHeight(ma.sp4);

                // text
                tv = new TextView(ma);
                // Ids 1 and 2 let a recycled row find its text and arrow views again.
                tv.setId(1);
                tv.setTextColor(ma.clBlack);
                tv.setPadding(ma.ssHP, ma.ssVP, ma.ssHP, ma.ssVP);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ma.ssText);
                tv.setMaxLines(1);
                l.addView(tv, ma.lp(ma.FW, ma.WC));

                // arrow image
                iv = new ImageView(ma);
                iv.setId(2);
                iv.setScaleType(ScaleType.CENTER);
                l.addView(iv, ma.lp(ma.sp48, ma.MP));

            } else {
                // iz obstoječega
                tv = (TextView) convertView.findViewById(1);
                iv = (ImageView) convertView.findViewById(2);
            }

            // The vertical padding is reset on every bind, because the header branch below shrinks
            // it and a recycled row would otherwise keep the smaller padding.
            tv.setPadding(ma.ssHP, ma.ssVPS, ma.ssHP, ma.ssVPS);

            // The background is cleared first so that a recycled row shown as a separator does not
            // keep an earlier row's background.
            convertView.setBackgroundColor(Color.TRANSPARENT);

            // tekst, spomni se, dodan je še tip in vrednost
            if (ss[0].isEmpty()) {
                // je separator
                tv.setVisibility(View.GONE);
                iv.setVisibility(View.GONE);

            } else {
                // je ime ali klik
                tv.setVisibility(View.VISIBLE);
                tv.setText(ss[0]);

                if (getChildrenCount(groupPosition) == 0) {
                    // ali je naslov ali klik
                    if (ss.length == 1) {
                        // menu item
                        convertView.setBackgroundColor(ma.clNormal);
                        tv.setPadding(ma.ssHP, ma.ssVPXS, ma.ssHP, ma.ssVPXS);
                    } else {
                        // clickable item, get drawable
                        convertView.setBackgroundDrawable(ma.pressable(ma.clWhite75));
                    }

                    iv.setVisibility(View.GONE);

                } else {
                    // get drawable
                    convertView.setBackgroundDrawable(ma.pressable(ma.clWhite75));

                    iv.setVisibility(View.VISIBLE);
                    // A group with children shows an up arrow when expanded and a down arrow when
                    // collapsed.
                    iv.setImageResource(isExpanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
                }
            }


            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String[] ss = ((String) getChild(groupPosition, childPosition)).split(";");
            TextView tv;

            // reuse?
            if (convertView == null) {
                tv = new TextView(ma);
                convertView = tv;

                tv.setBackgroundDrawable(ma.pressable(ma.clWhite75));
                tv.setTextColor(ma.clBlack);
                // The doubled left padding indents children under their group.
                tv.setPadding(ma.ssHP + ma.ssHP, ma.ssVPS, ma.ssHP, ma.ssVPS);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ma.ssText);
                tv.setMaxLines(1);

            } else {
                // mora biti naša custom layout
                tv = (TextView) convertView;
            }

            // Only the label is shown; the type and value stay in the stored string for `onClick`.
            tv.setText(ss[0]);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
    }

}
