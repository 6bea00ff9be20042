package si.calvovan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter over a list of objects, for a Gallery or a ListView. Subclasses build each row in
 * myCreateView. The list handed in is used as is, so myAdd and myDelete change it too.
 */
abstract class BaseObjectAdapter extends BaseAdapter {
    BaseActivity activity;
    private ArrayList<Object> list;

    public BaseObjectAdapter(BaseActivity context, ArrayList<Object> list) {
        this.activity = context;
        this.list = list;
    }

    public abstract View myCreateView(Object o);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return myCreateView(list.get(position));
    }

    public void myRefresh() {
        notifyDataSetChanged();
    }

    public void myAdd(Object o) {
        list.add(o);
        myRefresh();
    }

    public void myDelete(int position) {
        list.remove(position);
        myRefresh();
    }
}
