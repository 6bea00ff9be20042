/*
 * Supplies one text row per ImageInfo for a list. Each object is shown as a TextView holding its
 * fn value, padded by sp24 on every side.
 */
package si.calvovan;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

class DocumentsAdapter extends BaseObjectAdapter {
	public DocumentsAdapter(BaseActivity context, ArrayList<Object> anArray) {
		super(context, anArray);
	}

	@Override
	public View myCreateView(Object obj) {
		ImageInfo ii = (ImageInfo) obj;
		TextView tv = new TextView(activity);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tv.setPadding(activity.sp24, activity.sp24, activity.sp24, activity.sp24);
		// ssText is applied as raw pixels, so the system does not scale it again.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.ssText);
		tv.setText(ii.fn);
		return tv;
	}
}
