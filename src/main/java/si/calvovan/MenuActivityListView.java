/*
 * A ListView for the drawer that shows each server's display name as a pressable text row. Its
 * adapter wraps the srv list passed in, so changes MenuActivity makes to that list show up after
 * notifyDataSetChanged.
 */
package si.calvovan;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class MenuActivityListView extends ListView {

	private MenuActivity activity;
	private MenuListViewAdapter adapter;

	public MenuActivityListView(Context context, List<Server> srv) {
		super(context);

		// The context must be a MenuActivity, since colours and sizes are read from it.
		activity = (MenuActivity) context;

		setBackgroundColor(activity.clWhite75);
		setDivider(activity.divider);
		setDividerHeight(1);
		adapter = new MenuListViewAdapter(activity, context, srv);
		setAdapter(adapter);
	}

	private class MenuListViewAdapter extends ArrayAdapter<Server> {

		private MenuActivity activity;

		public MenuListViewAdapter(MenuActivity activity, Context context, List<Server> srv) {
			super(context, 0, srv);	this.activity = activity;
		}

		@SuppressWarnings("deprecation")
		@Override public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are styled only when first created; recycled rows keep their styling and only
			// get new text.
			if (convertView == null)
			{
				convertView = new TextView(activity);
				convertView.setBackgroundDrawable(activity.pressable(activity.clWhite75));
				convertView.setPadding(activity.ssHP, activity.ssVPS, activity.ssHP, activity.ssVPS);
				((TextView)convertView).setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.ssText);
			}

			Server si = getItem(position);
			((TextView)convertView).setText(si.getDisplayName());

			return convertView;
		}
	}
}
