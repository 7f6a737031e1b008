/*
 * Shows a bottom-anchored dialog with three choices: take a photo, pick one from the album, or
 * cancel. The caller passes in a PhotoManager. Each photo button starts that manager's camera or
 * album flow and then closes the dialog, so this class never handles the chosen image itself.
 */
package com.calsavex.funmily.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calsavex.funmily.R;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.obtazo.library.manager.PhotoManager;

public final class ChooseImageDialog extends Dialog implements android.view.View.OnClickListener {
	
	public Context context; 
	private VideoCopysModel model;
	
	
	private PhotoManager  photoManager;
	public ChooseImageDialog(Context context, int style,
                             VideoCopysModel model,PhotoManager photoManager) {
		super(context, R.style.context_munu_dialog); 
		this.model = model;
		this.context = context;
		this.photoManager = photoManager;
		init();
	}
	
	 public static final int REQUEST_IMAGE_CAPTURE = 1;  

	/**
	 * The layout must be set before findViewById, or the lookups below find no views.
	 */
	private void init() {
 		setContentView(R.layout.dialog_chose_photo);  
		findViewById(R.id.shoot).setOnClickListener(this);
		findViewById(R.id.choose).setOnClickListener(this);
 		findViewById(R.id.btn_cancel).setOnClickListener(this);
 		
 
		// Pins the window to the bottom edge at full screen width, with its height fitted to the
		// layout.
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		// Every branch ends in dismiss(), so any tap closes the dialog, even on an unexpected view
		// id.
		switch (v.getId()) {
 		case R.id.shoot:
			photoManager.cameraGet();
			dismiss();
			break;
		case R.id.choose:
			photoManager.albumGet();
			dismiss();
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		default:
			dismiss();
			break;
		}
	}

 
}
