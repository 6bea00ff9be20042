/*
 * Supplies one ImageView page per server in MenuActivity.srv, and keeps each page's view on its
 * Server so destroyItem can remove it. Logos are not drawn until the window size is known. The
 * first page to measure with a non-zero width records that size and resets the adapter, so the
 * pages are rebuilt with logos.
 */
package si.calvovan;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

class MenuPagerAdapter extends PagerAdapter {

	private MenuActivity activity;

	public MenuPagerAdapter(MenuActivity ma) { this.activity = ma; }
	/**
	 * The page count follows srv, so the list must be changed before the adapter is reset.
	 */
	@Override public int getCount() { return activity.srv.size(); }
	@Override public Object instantiateItem(ViewGroup container, final int position)
	{
		Server ss = activity.srv.get(position);
		ImageView image = new ImageView(activity) { @SuppressLint("DrawAllocation") @Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        // remember window size on first measure and rebuild pages
	        if (activity.window == null && getMeasuredWidth() != 0)
	        {
				activity.window = new Point(getMeasuredWidth(), getMeasuredHeight());
				new Handler().post(new Runnable() { public void run()
				{ activity.vp.setAdapter(activity.pa); }});
			}
	    }};

		// Before the window size is known, the page stays blank; the logo is loaded once per
		// server and cached on it.
		if (activity.window != null)
		{
			if (ss.logo == null)
				ss.logo = Logo.getLogo(activity, Long.parseLong(ss.code));
			image.setImageBitmap(ss.logo);
		}
		ss.view = image;
		container.addView(ss.view);
		return ss.view;
	}
	@Override public void destroyItem(ViewGroup container, int position, Object object) {
		Server ss = activity.srv.get(position);
		container.removeView(ss.view); ss.view = null;
	}
	/**
	 * The object returned by instantiateItem is the view itself.
	 */
	@Override public boolean isViewFromObject(View view, Object object) { return view == object; }
	@Override public CharSequence getPageTitle(int position) {
        Server ss = activity.srv.get(position);
        return ss.getDisplayName();
    }
}
