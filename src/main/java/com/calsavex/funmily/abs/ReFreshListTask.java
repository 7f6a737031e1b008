/*
 * Ties a BaseTask to a Refreshable view. The task registers itself as the view's refresh listener
 * and as its own first result listener, so each reply reaches the view's adapter before any caller
 * listener hears of it. praseJson finds T through the subclass's generic superclass and builds
 * each item by reflection, so a subclass must name a concrete T that has a public JSONObject
 * constructor. complete() ends the view's refresh and progress after success, failure or cancel.
 */
package com.calsavex.funmily.abs;

import android.content.Context;
import android.view.View;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list task tied to a pull-to-refresh view: a pull starts it again and the reply fills the
 * view's adapter. Without praseJson, each object of "items" becomes a T by its JSONObject
 * constructor.
 */
public abstract class ReFreshListTask<T> extends BaseTask<ArrayList<T>>
		implements OnTaskCompleteListener<ArrayList<T>>, OnRefreshListener {

	protected Refreshable refreshable;

	public ReFreshListTask(Refreshable refreshable, BaseRequest request) {
		this(refreshable, request, null);
	}

	public ReFreshListTask(Refreshable refreshable, BaseRequest request, OnTaskCompleteListener<ArrayList<T>> listener) {
		// The context comes from the view when the Refreshable is a View, otherwise from the
		// application; the listener is passed up as null and added below, so the order is kept.
		super(contextOf(refreshable), request, null);
		this.refreshable = refreshable;
		if (refreshable != null) {
			refreshable.setOnRefreshListener(this);
		}
		// the view is filled before the caller hears of the result
		addListener(this);
		addListener(listener);
	}

	public ReFreshListTask(Context context, BaseRequest request) {
		this(context, request, null);
	}

	public ReFreshListTask(Context context, BaseRequest request, OnTaskCompleteListener<ArrayList<T>> listener) {
		super(context, request, null);
		addListener(this);
		addListener(listener);
	}

	/**
	 * Anything that is not a View, null included, gets the application context.
	 */
	static Context contextOf(Object parent) {
		if (parent instanceof View) {
			return ((View) parent).getContext();
		}
		return AbsApplication.getInstance();
	}

	/** A name for the kept last reply of this task */
	protected String getLastTag() {
		return "";
	}

	protected JSONArray getJsonArray(JSONObject json) {
		// Subclasses override this when the list sits under another key; it gives null when
		// "items" is missing or is not an array.
		return json.optJSONArray("items");
	}

	@Override
	protected ArrayList<T> praseJson(JSONObject json) throws Throwable {
		ArrayList<T> list = new ArrayList<T>();
		JSONArray array = getJsonArray(json);
		// An absent or empty array gives an empty list, never null.
		if (array == null || array.length() == 0) {
			return list;
		}
		// Looked up only when there is at least one item, so a T without the constructor fails
		// only on a non-empty reply; getConstructor finds public constructors only.
		Constructor<T> c = itemClass().getConstructor(JSONObject.class);
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			// Entries that are not objects (numbers, strings, null) are skipped, so the list can
			// be shorter than the array.
			if (item != null) {
				list.add(c.newInstance(item));
			}
		}
		return list;
	}

	/** The T a subclass names, e.g. SingerCategoryEntity for ReFreshListTask<SingerCategoryEntity> */
	@SuppressWarnings("unchecked")
	private Class<T> itemClass() {
		Class<?> cls = getClass();
		// Walks up until a superclass has a class as its first type argument. For class A extends
		// LoadMoreRefreshTask<X>, the answer is X at the first step; a class still generic in T
		// gives a type variable there, and the walk goes one level up.
		while (cls.getSuperclass() != null) {
			Type t = cls.getGenericSuperclass();
			if (t instanceof ParameterizedType) {
				Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
				if (arg instanceof Class) {
					return (Class<T>) arg;
				}
			}
			cls = cls.getSuperclass();
		}
		// Reached by a raw subclass or one still generic in T; it comes out of praseJson as its
		// Throwable.
		throw new IllegalStateException(getClass().getName() + " names no item type");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	protected AdapterInterface<T> getAdapter() {
		if (refreshable == null) {
			return null;
		}
		// Unchecked cast: nothing here checks the type of the adapter's items.
		return (AdapterInterface) refreshable.getAbsAdapter();
	}

	@Override
	public void onHeaderRefresh(Refreshable refreshable) {
		// A pull runs the same request again unchanged; LoadMoreRefreshTask overrides this to
		// reset paging.
		start();
	}

	@Override
	public void onTaskComplete(ArrayList<T> result) {
		AdapterInterface<T> adapter = getAdapter();
		if (adapter != null) {
			// Replaces the whole list with the reply.
			adapter.setList((List<T>) result);
		}
		complete();
	}

	@Override
	public void onTaskLoadMoreComplete(ArrayList<T> result) {
		// Without paging, a load-more result is handled as a full reload.
		onTaskComplete(result);
	}

	@Override
	public void onTaskFailed(String msg, int code) {
		complete();
	}

	@Override
	public void onTaskCancel() {
		complete();
	}

	/** Ends the refresh of the view */
	protected void complete() {
		if (refreshable != null) {
			refreshable.refreshComplete();
			refreshable.hideProgress();
		}
	}
}
