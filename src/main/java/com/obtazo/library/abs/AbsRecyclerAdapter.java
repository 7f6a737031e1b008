/*
 * Base RecyclerView adapter that keeps a list of items, with an optional header row placed before
 * them, and turns list edits into precise insert and remove notifications. When showHead is true,
 * each notification and getItem shift positions by one so the header keeps adapter position 0.
 * Menu dialogs are built and positioned here, then handed to onCreateMenuDialog so subclasses can
 * fill them before they show. Image loading goes through one AsyncListImageManager that is created
 * on the first loadImage call and is paused and resumed by the scroll lock methods.
 */
package com.obtazo.library.abs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncListImageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 继承这个类后，注意重写getItem
 * 
 *               setSize 和 showmenu 不适用于showHead=true
 * 
 */
public abstract class AbsRecyclerAdapter<T, K extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<K>
        implements AdapterInterface<T>,ControllerInterface {

    /**
     * When true, adapter position 0 is the header and data index i is shown at adapter position i
     * + 1.
     */
    protected boolean showHead;

    protected List<T> list;
    private AsyncListImageManager asyncImageManager;

    public AbsRecyclerAdapter() {
    }

    public AbsRecyclerAdapter(List<T> list) {
        this.list = list;
    }

    public final void setList(List<T> l, boolean notify) {
        this.list = l;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public final void setList(List<T> l) {
        this.list = l;
        notifyDataSetChanged();
    }

    @Override
    public final List<T> getList() {
        return list;
    }

    @Override
    public final void add(int position, T object) {
        // With no list yet, the given position is ignored, the object becomes the only item, and
        // the whole data set is refreshed.
        if (list == null) {
            list = new ArrayList<T>();
            list.add(object);
            notifyDataSetChanged();
        } else {
            list.add(position, object);
            if (showHead) {
                // Shifted past the header, so inserting at data index 2 notifies adapter position
                // 3.
                notifyItemInserted(position + 1);
            }else{
                notifyItemInserted(position);
            }
        }

    }

    public void add(T object) {
        if (list == null) {
            list = new ArrayList<T>();
        }
        list.add(object);
        notifyDataSetChanged();
    }

    @Override
    public void addAll(List<T> list) {
        // Null or empty input changes nothing and sends no notification.
        if (list == null || list.isEmpty())
            return;
        if (this.list == null) {
            // The caller's list is kept as the backing list itself, so later edits here also
            // change that list.
            this.list = list;
            notifyDataSetChanged();
        } else {
            // The old size is the adapter index of the first new item; with 5 items, a header and
            // 3 added, the range starts at 6 with count 3.
            int i = this.list.size();
            this.list.addAll(list);
            if (this.showHead) {
                i += 1;
                notifyItemRangeInserted(i, list.size());
            }else{
                notifyItemRangeInserted(i, list.size());
            }
        }
    }

    @Override
    public final void remove(int position) {
        // Positions at or beyond the end are ignored.
        if (list == null || position >= list.size())
            return;
        list.remove(position);
            if (showHead) {
                notifyItemRemoved(position + 1);
            }else{
                notifyItemRemoved(position);
            }
    }

    public final void clear() {
        if (list == null || list.isEmpty())
            return;
        // The list is dropped rather than emptied, so getItemCount falls back to 0, or 1 with a
        // header, and the next add builds a new list.
        list = null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (showHead) {
            // The header row is counted even when there is no list.
            return list == null ? 1 : 1 + list.size();
        } else {
            return list == null ? 0 : list.size();
        }
    }

    /**
     * 该方法会因showhead属性不同而不同，请根据实际情况重写
     */
    @Override
    public T getItem(int position) {
        if (showHead) {
            position -= 1;
        }
        // Adapter position 0 with a header becomes -1 and returns null, as does any index past the
        // end or any lookup with no list.
        return position < 0 ? null : list != null && list.size() > position ? list.get(position) : null;
    }

    /**
     * Size override for getSize; null until setSize is called, after which getSize no longer
     * follows the list.
     */
    private Integer keySize;

    @Override
    public final int getSize() {
        return keySize != null ? keySize : list != null ? list.size() : 0;
    }

    public final void setSize(int size) {
        keySize = size;
    }

    @Override
    public final void showMenuDialog(View view) {
        showMenuDialog(view, -1, true);
    }

    @Override
    public final void showMenuDialog(View view, int index) {
        showMenuDialog(view, index, true);
    }

    @Override
    public final void showMenuDialog(View view, boolean showAsDropDown) {
        showMenuDialog(view, -1, showAsDropDown);
    }

    @Override
    public final void showMenuDialog(View view, int indext, boolean showAsDropDown) {
        // The position is set and the subclass hook runs before show, so menu items exist when the
        // dialog appears.
        ContextMenuDialog contextMenuDialog = new ContextMenuDialog(view, showAsDropDown, this);
        contextMenuDialog.position = indext;
        onCreateMenuDialog(contextMenuDialog, view);
        contextMenuDialog.show();
    }

    @Override
    public void onCreateMenuDialog(ContextMenuDialog menuDialog, View view) {

    }

    @Override
    public void onMemuDialogItemSelected(View view, CharSequence name, int id, int position, int index) {

    }

    @Override
    public void onMemuDialogCancel(View v) {

    }

    /**********************
     * 异步加载图片
     **********************/

    protected final void loadImage(ImageView view, int position, String url, int width, int height, int errorRes,
            boolean showImageRound, AsyncImageListener asyncImageListener, File imageFile) {
        // Created lazily, so the lock and unlock calls do nothing until an image has been
        // requested.
        if (this.asyncImageManager == null) {
            asyncImageManager = new AsyncListImageManager();
        }
        asyncImageManager.prepareLoadImageThread(position, url, width, height, view, errorRes,
                showImageRound, asyncImageListener, imageFile);
    }

    protected final void loadImage(ImageView view, int position, String url, int width, int height, int errorRes,
            boolean showImageRound) {
        loadImage(view, position, url, width, height, errorRes, showImageRound, null, null);
    }

    protected final void loadImage(ImageView view, int position, String url, int width, int height, int errorRes,
            boolean showImageRound, AsyncImageListener asyncImageListener) {
        loadImage(view, position, url, width, height, errorRes, showImageRound, asyncImageListener, null);
    }

    protected final void loadImage(ImageView view, int position, String url, int width, int height,
            boolean showImageRound) {
        // An error resource of 0 is passed when none is given.
        loadImage(view, position, url, width, height, 0, showImageRound);
    }

    protected final void loadImage(ImageView view, int position, String url, int width, int height,
            boolean showImageRound, AsyncImageListener asyncImageListener) {
        loadImage(view, position, url, width, height, 0, showImageRound, asyncImageListener, null);
    }

    protected final void loadImage(ImageView view, int position, String url) {
        loadImage(view, position, url, 0, null);
    }

    protected final void loadImage(ImageView view, int position, String url, AsyncImageListener asyncImageListener) {
        loadImage(view, position, url, 0, asyncImageListener);
    }

    protected final void loadImage(ImageView view, int position, String url, int errorRes) {
        loadImage(view, position, url, errorRes, null);
    }

    protected final void loadImage(ImageView view, int position, String url, int errorRes,
            AsyncImageListener asyncImageListener) {
        // A null view loads nothing; the size requested is the view's width and height at the time
        // of the call.
        if (view != null) {
            loadImage(view, position, url, view.getWidth(), view.getHeight(), errorRes, false, asyncImageListener, null);
        }
    }

    protected final void loadImage(ImageView view, int position, String url, File imageFile) {
        loadImage(view, position, url, null, imageFile);
    }

    protected final void loadImage(ImageView view, int position, String url, AsyncImageListener asyncImageListener,
            File imageFile) {
        loadImage(view, position, url, 0, asyncImageListener, imageFile);
    }

    protected final void loadImage(ImageView view, int position, String url, int errorRes,
            AsyncImageListener asyncImageListener, File file) {
        // Same as the listener overload above, with a file also passed to the manager.
        if (view != null) {
            loadImage(view, position, url, view.getWidth(), view.getHeight(), errorRes, false, asyncImageListener, file);
        }
    }

    /**
     * 跟滑动监听器配合使用，滑动时暂停图片加载线程
     */
    @Override
    public final void lockLoadingImageThreadWhenScrolling() {
        // Meant to be called when scrolling starts so queued loads wait until
        // unlockloadingImageThread is called.
        if (asyncImageManager != null) {
            asyncImageManager.lock();
        }
    }

    @Override
    public final void unlockloadingImageThread(int firstVisibleItem, int visibleItemCount) {
        if (asyncImageManager != null) {
            // The visible range is passed on so the manager can resume loading for those rows.
            asyncImageManager.unlock(firstVisibleItem, visibleItemCount);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position, so it counts the header and changes when items move.
        return position;
    }

}
