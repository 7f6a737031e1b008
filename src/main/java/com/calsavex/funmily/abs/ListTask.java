/*
 * A BaseTask whose result is an ArrayList of a Serializable T, so the whole result is
 * Serializable; both constructors only pass their arguments on.
 */
package com.calsavex.funmily.abs;

import android.content.Context;

import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A task whose reply is a list.
 */
public abstract class ListTask<T extends Serializable> extends BaseTask<ArrayList<T>> {

	public ListTask(Context context, BaseRequest request) {
		super(context, request);
	}

	public ListTask(Context context, BaseRequest request, OnTaskCompleteListener<ArrayList<T>> listener) {
		super(context, request, listener);
	}
}
