/*
 * Wraps ArrayList so that add, add at an index, both addAll forms, both remove forms and
 * removeRange report the new size to one registered listener after the base operation finishes.
 * Inherited mutators that are not overridden, such as set, pass through unreported. The listener
 * is a single public field, so setting a new one replaces the old.
 */
package com.calsavex.funmily.util;

import java.util.ArrayList;
import java.util.Collection;

public class NotityChangeArrayList<T> extends ArrayList<T> {

	/**
	 * Receives the list size after the change; it runs on whichever thread changed the list.
	 */
	public interface OnChangeListener{
		void onChange(int size);
	}
	
	public OnChangeListener mListener;
	
	public void setListener(OnChangeListener listener){
		mListener = listener;
	}
	
	

	
	@Override
	public boolean add(T object) {
		boolean result = super.add(object);
		if(mListener!=null) mListener.onChange(size());
		return result;
	}

	@Override
	public void add(int index, T object) {
		super.add(index, object);
		if(mListener!=null) mListener.onChange(size());
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		boolean result = super.addAll(collection);
		if(mListener!=null) mListener.onChange(size());
		return result;
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> collection) {
		boolean result = super.addAll(index, collection);
		if(mListener!=null) mListener.onChange(size());
		return result;
	}

	@Override
	public T remove(int index) {
		T result = super.remove(index);
		if(mListener!=null) mListener.onChange(size());
		return result;
	}

	@Override
	public boolean remove(Object object) {
		boolean result =  super.remove(object);
		// The listener fires even when nothing matched and the size is unchanged; the same holds
		// for addAll with an empty collection.
		if(mListener!=null) mListener.onChange(size());
		return   result;
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		super.removeRange(fromIndex, toIndex);
		if(mListener!=null)mListener.onChange(size());
	}
	
}
