/*
 * Fetches the singer category list through ReFreshListTask and inherits its parsing. The task can
 * be bound to a Refreshable UI parent or to a plain Context. Either way, the request and listener
 * go straight to the base class.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.abs.ReFreshListTask;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.song.SingerCategoryEntity;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

/**
 * 获取歌手标签的相关数据
 */
public class GetSingerCategoriesTask extends ReFreshListTask<SingerCategoryEntity> {

	public GetSingerCategoriesTask(Refreshable parent,
			BaseRequest params,
			OnTaskCompleteListener<ArrayList<SingerCategoryEntity>> listener) {
		super(parent, params, listener);
	}
	
	public GetSingerCategoriesTask(Context context, LoadMoreRequest request,
			OnTaskCompleteListener<ArrayList<SingerCategoryEntity>> listener) {
		super(context, request, listener);
	}
	
	@Override
	protected String getApiMethodName() {
		return Constants.songsDomainUrl + "songs/getSingerCategories";
	}
	
	@Override
	protected void init() {
		// The parent's init runs first, so these two flags keep the values set here even if the
		// parent also assigns them.
		super.init();
		needLast = true;
		needToast = false;
	}
	
	public static class GetSingerTagRequest extends LoadMoreRequest{
		
		public GetSingerTagRequest(){
			// Each GetSingerTagRequest asks for 50 entries through the inherited count field.
			count = 50;
		}
	}
}
