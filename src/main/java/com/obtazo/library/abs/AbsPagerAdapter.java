/*
 * Base ViewPager adapter whose pages are their own keys and are always rebuilt on data changes.
 * Besides the observers that PagerAdapter itself manages, it keeps its own observer set, which
 * notifyDataSetChanged also notifies. It doubles as a context-menu host through ContextMenuDialog.
 */
package com.obtazo.library.abs;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ContextMenuDialogInterface;

import java.util.HashSet;
import java.util.Set;

public abstract class AbsPagerAdapter extends PagerAdapter implements ContextMenuDialog.OnMemuItemSelectedListener,
        ContextMenuDialogInterface {
    /**
     * Created lazily on first registration; a HashSet, so duplicates are ignored.
     */
    private Set<DataSetObserver> observers;

    public AbsPagerAdapter() {

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem must therefore return the page View itself.
        return view == object;
    }

    /**
     * Always report the item as changed so that pages are rebuilt on notifyDataSetChanged
     */
    @Override
    public int getItemPosition(Object object) {
        // ViewPager then destroys and re-instantiates every page on each notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Observers added through registerObserver are notified after the standard PagerAdapter
        // notification.
        if (observers != null) {
            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }
    }

    /**
     * Returns getCount by default; subclasses can override it to report a count that differs from
     * what the pager sees.
     */
    public int getRealCount() {
        return getCount();
    }

    @Override
    public abstract Object instantiateItem(ViewGroup container, int position);

    public final void unregisterObserver(DataSetObserver bucketObserver) {
        if (observers != null) {
            observers.remove(bucketObserver);
        }
    }

    public final void registerObserver(DataSetObserver bucketObserver) {
        if (this.observers == null) {
            observers = new HashSet<DataSetObserver>();
        }
        observers.add(bucketObserver);
    }

    @Override
    public final void showMenuDialog(View anchorView) {
        showMenuDialog(anchorView, -1, true);
    }

    @Override
    public final void showMenuDialog(View anchorView, int position) {
        showMenuDialog(anchorView, position, true);
    }

    @Override
    public final void showMenuDialog(View anchorView, boolean isBottom) {
        showMenuDialog(anchorView, -1, isBottom);
    }

    /**
     * Same flow as the activity version: position defaults to -1, isBottom to true, and
     * onCreateMenuDialog fills the dialog before it is shown.
     */
    @Override
    public final void showMenuDialog(View anchorView, int position, boolean isBottom) {
        ContextMenuDialog dialog = new ContextMenuDialog(anchorView, isBottom, this);
        dialog.position = position;
        onCreateMenuDialog(dialog, anchorView);
        dialog.show();
    }

    @Override
    public void onCreateMenuDialog(ContextMenuDialog dialog, View anchorView) {
    }

    @Override
    public void onMemuDialogItemSelected(View anchorView, CharSequence title, int which, int position, int key) {
    }

    @Override
    public void onMemuDialogCancel(View anchorView) {
    }
}
