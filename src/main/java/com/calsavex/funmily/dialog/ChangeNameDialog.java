/*
 * Edits a recording's display name. The right button validates the trimmed text and stores it in
 * the song cache row for the uid. It then puts the name on the model so getSongName returns it,
 * runs the onRenamed hook and refreshes the list. Subclasses override onRenamed to change what is
 * persisted or sent after the local save.
 */
package com.calsavex.funmily.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.dbhelper.SongsCacheDbHelper;
import com.calsavex.funmily.model.song.SongImgCacheEntity;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.composition.UpdateCompositionAttrsTask;
import com.obtazo.library.util.ToastUtil;

/**
 * Renames a recording: the new name is kept in the song cache (revised_name), shown at once, and
 * sent to the server when the recording is uploaded.
 */
public class ChangeNameDialog extends Dialog implements View.OnClickListener {

	protected final VideoCopysModel model;
	private final BaseAdapter adapter;
	private final EditText etName;

	public ChangeNameDialog(Context context, VideoCopysModel model, BaseAdapter adapter) {
		super(context, R.style.util_dialog);
		this.model = model;
		this.adapter = adapter;
		setContentView(R.layout.dialog_change_name);
		etName = (EditText) findViewById(R.id.et_name);
		etName.setText(model.getSongName());
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any button other than the right one just closes the dialog; an empty name returns early
		// and keeps it open.
		if (v.getId() == R.id.btn_right) {
			String name = etName.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				ToastUtil.showErrorToast("名称不能为空");
				return;
			}
			SongsCacheDbHelper helper = new SongsCacheDbHelper();
			SongImgCacheEntity cache = helper.queryOne(model.getUid());
			// No cache row exists yet for this uid, so a new entity is built from the model before
			// the name is set.
			if (cache == null) {
				cache = new SongImgCacheEntity(model);
			}
			cache.revised_name = name;
			helper.saveOrUpdate(cache, false);
			helper.close();
			// title is non-empty now, so getSongName returns it instead of songName.
			model.title = name;
			onRenamed(name);
			adapter.notifyDataSetChanged();
		}
		dismiss();
	}

	/** Tells the server of an uploaded recording's new name */
	protected void onRenamed(String name) {
		// Only recordings with a compositionId are reported to the server.
		if (!TextUtils.isEmpty(model.compositionId)) {
			new UpdateCompositionAttrsTask(getContext(), new UpdateCompositionAttrsTask.UpdateCompositionAttrsRequest(
					model.getUid(), model.getDeviceId(), name, "")).start();
		}
	}
}
