/*
 * Replaces the parent's onRenamed. After the cache save it also writes the whole model row, and it
 * reports the name, by songId, only for uploaded videos.
 */
package com.calsavex.funmily.dialog;

import android.content.Context;
import android.widget.BaseAdapter;

import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.sight.UpdateSightAttrsTask;
import com.obtazo.library.abs.AbsDbHelper;

/**
 * Renames a short video (sight): also kept on the video's row, and sent to the server when it is
 * uploaded.
 */
public class ChangeSightNameDialog extends ChangeNameDialog {

	public ChangeSightNameDialog(Context context, VideoCopysModel model, BaseAdapter adapter) {
		super(context, model, adapter);
	}

	@Override
	protected void onRenamed(String name) {
		// super is not called, so no UpdateCompositionAttrsTask goes out for a sight.
		AbsDbHelper.saveOrUpdateDBModel(model, false);
		if (model.isUpload()) {
			new UpdateSightAttrsTask(getContext(), new UpdateSightAttrsTask.UpdateSightAttrsRequest(model.getSongId(), name, "")).start();
		}
	}
}
