/*
 * Base for expandable list adapters that keep groups of type T in a list and let the subclass
 * supply each group's children of type K through getChildList. Every mutator changes that list and
 * then calls notifyDataSetChanged, which also clears the cached total child count that
 * getAllChildCount rebuilds on demand. Row images go through one AsyncListImageManager, created on
 * first use, which the scroll-control methods lock and unlock. showMenuDialog builds a
 * ContextMenuDialog that reports back to this adapter's menu hooks.
 */
package com.obtazo.library.abs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncListImageManager;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsExpandableListAdapter<T,K> extends BaseExpandableListAdapter implements AdapterInterface<T>, ControllerInterface {


    /**
     * A null list means no groups. setList and addAll (when list is null) keep the caller's list
     * object itself, not a copy.
     */
    protected List<T> list;

    /**
     * -1 means not yet computed; set by getAllChildCount and reset in notifyDataSetChanged.
     */
    protected int allChildCount = -1;

    /**
     * Stays null until the first loadImage call, so lock and unlock do nothing before then.
     */
    private AsyncListImageManager asyncImageManager;

    public AbsExpandableListAdapter() {
    }

    public AbsExpandableListAdapter(List<T> list) {
        this.list = list;
    }

    @Override
    public int getGroupCount() {
        if (list != null)
            return list.size();
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // getGroup returns null for positions at or past the end, which count as zero children
        // here.
        T group = getGroup(groupPosition);
        if (group == null)
            return 0;
        List<K> childList = getChildList(group);
        if (childList != null)
            return childList.size();
        return 0;
    }

    /**
     * May return null, which getChildrenCount treats as no children; getChild, however, indexes
     * the result directly.
     */
    public abstract List<K> getChildList(T item);

    @Override
    public final T getGroup(int groupPosition) {
        // Only the upper bound is checked: positions at or beyond the size give null, while a
        // negative position reaches list.get.
        if (groupPosition < getSize())
            return list.get(groupPosition);
        return null;
    }

    @Override
    public T getItem(int position) {
        return getGroup(position);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child shares id 0 and each group's id is its position, and hasStableIds reports
        // false.
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public abstract View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    @Override
    public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public final void setList(List<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public final List<T> getList() {
        return list;
    }

    @Override
    public final void add(int localtion, T t) {
        // With no list yet, a new one is created holding just t and localtion is ignored.
        // Otherwise localtion must lie between 0 and size inclusive.
        if (list == null) {
            list = new ArrayList<T>();
            list.add(t);
        } else {
            list.add(localtion, t);
        }
        notifyDataSetChanged();
    }

    @Override
    public final void addAll(List<T> tlist) {
        // Null or empty input changes nothing and triggers no refresh.
        if (tlist != null && !tlist.isEmpty()) {
            if (list == null)
                list = tlist;
            else
                list.addAll(tlist);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void remove(int location) {
        // Positions at or past the end are ignored, but a negative one reaches list.remove.
        if (list != null && location < list.size()) {
            list.remove(location);
            notifyDataSetChanged();
        }
    }

    public final void clear() {
        if (list != null && !list.isEmpty()) {
            // The reference is dropped rather than emptied, so a list shared with the caller keeps
            // its elements; when the list is already null or empty, no refresh is sent.
            list = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing the cache before notifying observers means any getAllChildCount call made while
        // rows rebind recomputes the total.
        allChildCount = -1;
        super.notifyDataSetChanged();
    }

    @Override
    public final int getSize() {
        if (list != null)
            return list.size();
        return 0;
    }

    /**
     * Sums getChildrenCount over all groups and caches the total until the next
     * notifyDataSetChanged. Example: groups with 2, 0 and 3 children give 5. Changes made inside
     * child lists without a notify leave the cached value stale. A null list returns 0 without
     * caching.
     */
    public int getAllChildCount() {
        if (allChildCount >= 0)
            return allChildCount;
        if (list == null)
            return 0;
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            count = count + getChildrenCount(i);
        }
        allChildCount = count;
        return allChildCount;
    }

    @Override
    public final boolean isEmpty() {
        // Reports empty whenever no group has children, so three groups whose child lists are all
        // empty still count as empty.
        if (list != null) {
            int count = getGroupCount();
            for (int i = 0; i < count; i++) {
                if (getChildrenCount(i) > 0)
                    return false;
            }
        }
        return true;
    }

    @Override
    public final K getChild(int groupPosition, int childPosition) {
        // childPosition is not range-checked against the child list.
        List<K> childList = getChildList(getGroup(groupPosition));
        return childList.get(childPosition);
    }

    /**
     * 给定组和子项位置将ExpandableList位置转换为平坦的非可扩展列表样式列表位置
     */
    public static int getFlatListPosition(int groupPosition, int childPosition, ExpandableListView expandableListView) {
        // Packs the pair into the ExpandableListView long form, then asks the view for the
        // matching row in its flattened list of visible group and child rows.
        long packedPosition = ExpandableListView.getPackedPositionForChild(
                groupPosition, childPosition);
        return expandableListView.getFlatListPosition(packedPosition);
    }

    /**
     * The short loadImage overloads fill in defaultRes 0 and a null listener, then end in one of
     * two manager calls, with or without explicit icon size.
     */
    protected final void loadImage(ImageView imageView, int sequenceNumber, String url, int iconWidth, int iconHeight, boolean scanWH) {
        loadImage(imageView, sequenceNumber, url, iconWidth, iconHeight, 0, scanWH);
    }

    protected final void loadImage(ImageView imageView, int sequenceNumber, String url, int iconWidth, int iconHeight, int defaultRes, boolean scanWH) {
        loadImage(imageView, sequenceNumber, url, iconWidth, iconHeight, defaultRes, scanWH, null);
    }

    protected final void loadImage(ImageView imageView, int sequenceNumber, String url, int iconWidth, int iconHeight, boolean scanWH, AsyncImageListener asyncImageListener) {
        loadImage(imageView, sequenceNumber, url, iconWidth, iconHeight, 0, scanWH, asyncImageListener);
    }

    protected final void loadImage(ImageView imageView, int sequenceNumber, String url, int iconWidth, int iconHeight, int defaultRes, boolean scanWH, AsyncImageListener asyncImageListener) {
        if (asyncImageManager == null)
            asyncImageManager = new AsyncListImageManager();
        // sequenceNumber identifies the row to the manager, alongside the requested size and the
        // scanWH flag.
        asyncImageManager.prepareLoadImageThread(sequenceNumber, url, iconWidth, iconHeight, imageView, defaultRes, scanWH, asyncImageListener, null);
    }

    protected final void loadImage(ImageView imageView, int sequenceNumber, String url) {
        loadImage(imageView, sequenceNumber, url, 0);
    }

    protected final void loadImage(ImageView imageView, int sequenceNumber, String url, AsyncImageListener asyncImageListener) {
        loadImage(imageView, sequenceNumber, url, 0, asyncImageListener);
    }

    protected final void loadImage(ImageView imageView, int sequenceNumber, String url, int defaultRes) {
        loadImage(imageView, sequenceNumber, url, defaultRes, null);
    }

    protected final void loadImage(ImageView imageView, int sequenceNumber, String url, int defaultRes, AsyncImageListener asyncImageListener) {
        if (asyncImageManager == null)
            asyncImageManager = new AsyncListImageManager();
        // Same lazy creation as the sized overload; this form passes no dimensions.
        asyncImageManager.prepareLoadImageThread(sequenceNumber, url, imageView, defaultRes, asyncImageListener);
    }

    @Override
    public final void lockLoadingImageThreadWhenScrolling() {
        if (asyncImageManager != null)
            asyncImageManager.lock();
    }

    @Override
    public final void unlockloadingImageThread(int firstItem, int visibleItems) {
        // firstItem and visibleItems give the manager the range of rows now on screen.
        if (asyncImageManager != null)
            asyncImageManager.unlock(firstItem, visibleItems);
    }

    @Override
    public void onMemuDialogItemSelected(View parent, CharSequence menuText, int itemPosition, int itemIndex, int tag) {

    }

    @Override
    public void onMemuDialogCancel(View parent) {

    }

    @Override
    public void onCreateMenuDialog(ContextMenuDialog dialog, View parentView) {

    }

    @Override
    public final void showMenuDialog(View parentView) {
        showMenuDialog(parentView, -1, true);
    }

    @Override
    public final void showMenuDialog(View parentView, int itemIndex) {
        showMenuDialog(parentView, itemIndex, true);
    }

    @Override
    public final void showMenuDialog(View parentView, boolean launchWhenEmpty) {
        showMenuDialog(parentView, -1, launchWhenEmpty);
    }

    @Override
    public final void showMenuDialog(View parentView, int itemIndex, boolean launchWhenEmpty) {
        // The shorter overloads pass itemIndex -1 and launchWhenEmpty true. Passing this makes the
        // dialog report selections and cancel to the onMemuDialog hooks above, and
        // onCreateMenuDialog runs before show so a subclass can add items.
        ContextMenuDialog dialog = new ContextMenuDialog(parentView, launchWhenEmpty, this);
        dialog.position = itemIndex;
        onCreateMenuDialog(dialog, parentView);
        dialog.show();
    }
}
