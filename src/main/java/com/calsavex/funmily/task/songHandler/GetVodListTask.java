/*
 * Deprecated song list task that supplies only a constructor and a relative API path, inheriting
 * all parsing and paging from LoadMoreRefreshTask.
 */
package com.calsavex.funmily.task.songHandler;

import com.calsavex.funmily.abs.LoadMoreRefreshTask;
import com.calsavex.funmily.abs.LoadMoreRequest;
import com.calsavex.funmily.model.song.SingerEntity;
import com.obtazo.library.interfaces.LoadMoreRefreshable;

@Deprecated
public class GetVodListTask extends LoadMoreRefreshTask<SingerEntity>{
	
	public GetVodListTask(LoadMoreRefreshable parent,LoadMoreRequest request) {
		super(parent,request);
	}

	@Override
	protected String getApiMethodName() {
		return "family/song/getVodList";
	}
}
