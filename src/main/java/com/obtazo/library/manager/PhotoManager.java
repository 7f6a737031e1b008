/*
 * Gets a photo from the camera or the media picker, optionally sends it through the system crop
 * activity, then rewrites it as a downsampled, orientation-corrected JPEG and passes that file and
 * its size to OnGetPhotoListener. cameraGet or albumGet puts a fresh cache file into the static
 * jpgImg and starts an activity. onActivityResult, registered in the constructor, routes each
 * result by request code to getBmpFromSD, which finds the image and then calls either cutPhoto
 * (whose result comes back under CUT_PICTURE) or selPicCallback. Because jpgImg and jpgImgCut are
 * static, all instances share the pending paths.
 */
package com.obtazo.library.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;

import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.interfaces.ActivityInterface;
import com.obtazo.library.interfaces.OnActivityResultListener;
import com.obtazo.library.interfaces.OnInstanceStateListener;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 获取相册相片和相机拍照的相片的管理类
 */
public final class PhotoManager implements OnInstanceStateListener, OnActivityResultListener {
	/**
	 * Receives the rewritten JPEG and its pixel size after rotation; width and height are 0 when
	 * decoding or writing failed.
	 */
	public interface OnGetPhotoListener {
		void onGetPhoto(File file, int width, int height);
	}

	/** 选择图片*/
	public static final int ALBUM_PICTURE = 60007;
	/** 拍照*/
	public static final int TAKE_PICTURE = 60006;
	/** 裁剪图片*/
	public static final int CUT_PICTURE = 60008;
	/** 图片本地的路径*/
	private static File jpgImg;
	/** 裁剪图片本地的路径*/
	private static File jpgImgCut;

	/** 裁剪图片的宽度*/
	public int CUT_SIZE_WIDTH = 640;
	/** 裁剪图片的高度*/
	public int CUT_SIZE_HEIGHT = 640;

	/** 是否需要剪切*/
	public boolean isNeedCut = false;

	/** 引用的activity*/
	private AbsActivity activity;
	
	/**
	 * When null, selPicCallback skips the rotation and no result is delivered.
	 */
	private OnGetPhotoListener onGetPhotoListener;
	/**
	 * 大小大于512K的图片 将进行一定的压缩
	 */
	private final static float MAX_LENGTH = 512f * 1024f;

	/**
	 * Registering with the activity here is what routes onActivityResult and the instance-state
	 * callbacks to this object, so the manager must exist before any picture request is started.
	 */
	public PhotoManager(AbsActivity activity) {
		this.activity = activity;
		this.activity.addOnInstanceStateListener(this);
		this.activity.addOnActivityResultListeners(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i("medialib", "onSaveInstanceState:" + outState);
		// Stores the camera/album target path, which is the EXTRA_OUTPUT given to the camera, so
		// getBmpFromSD can still find the written file if the activity is recreated before the
		// result arrives.
		outState.putSerializable("jpgImg", jpgImg);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i("medialib", "onRestoreInstanceState");
		// A null bundle leaves the current static path untouched.
		if (savedInstanceState != null) {
			jpgImg = (File) savedInstanceState.getSerializable("jpgImg");
			Log.i("medialib", "onRestoreInstanceState:" + jpgImg);
		}
	}

	/**
	 * 从指定的路径或者从data中获取图片
	 */
	private void getBmpFromSD(Intent data, File file, boolean cut) {
		// Tries up to three fallbacks, each only while the expected file is still missing: a
		// Bitmap under the "data" extra is saved into the file, then the result URI is used as a
		// plain file path, then that URI is queried in MediaStore for its DATA column. A null file
		// skips all fallbacks and ends in the error toast.
		Log.i("medialib", "file:" + file);
		if (file != null && !file.exists()) {
			Log.i("medialib", "!file.exists()");
			if (data != null) {
				Bundle extras = data.getExtras();
				Log.i("medialib", "extras:" + extras);
				// 从extras中取出bitmap
				if (extras != null && extras.get("data") != null) {
					Log.i("medialib", "data:" + data.getExtras().get("data"));
					savetoJpg((Bitmap) data.getExtras().get("data"), file);
				}
				
				// From here file may be replaced by another path, so the picked image itself, not
				// jpgImg, is what gets processed afterwards.
				if(!file.exists()) {
					Uri selectedImage = data.getData();
					Log.i("medialib", "selectedImage:" + selectedImage);
					if (selectedImage != null) {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						
						
						// When this URI path does not exist on disk, the MediaStore lookup below
						// is tried instead.
						file = new File(selectedImage.getPath());
						if(!file.exists()) {
							Cursor cursor = null;
							// Query failures are only logged; file keeps the unresolved URI path,
							// so the existence check below reports the failure.
							try {
								cursor = AbsApplication.getInstance().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
								if(cursor != null) {
									if(cursor.getCount() > 0){
										cursor.moveToFirst();
										int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
										String picturePath = cursor.getString(columnIndex);
										file = new File(picturePath);
									}
								}
							} catch(Exception e) {
								e.printStackTrace();
							} finally {
								if(cursor != null)
									cursor.close();
							}
						}
					}
				}
			}
		}
		
		// With cut set, the resolved file goes to the crop activity and the listener is reached
		// later through CUT_PICTURE; otherwise it is processed right away.
		if (file != null && file.exists()) {
			if (cut)
				cutPhoto(file, CUT_SIZE_WIDTH, CUT_SIZE_HEIGHT);
			else
				selPicCallback(file);
		} else {
			ToastUtil.showErrorToast("获取图片失败");
		}
	}

	/**
	 * rotatePhoto(当图片的方向不是正常的的时候进行旋转)
	 */
	public static int[] rotatePhoto(File src, File des) {
		// The angle from FileUtil.readPictureDegree is applied while copying src into des.
		int degree = FileUtil.readPictureDegree(src.getPath());
		return roratePhoto(src, des, degree);
	}

	/**
	 * Overwrites the file in place with its downsampled, rotated JPEG.
	 */
	public static int[] roratePhoto(File file, int degree) {
		return roratePhoto(file, file, degree);
	}

	public static int[] roratePhoto(File src, File des, int degree) {
		// Stays {0, 0} when src is missing, des is null or a later step fails, so callers get zero
		// dimensions instead of an exception.
		int[] args = new int[2];
		if (src == null || !src.exists())
			return args;
		
		if (des == null)
			return args;

		des.getParentFile().mkdirs();
		FileOutputStream fos = null;
		try {
			Log.i("medialib", "degree:" + degree);
			Log.i("medialib", Formatter.formatFileSize(AbsApplication.getInstance(), src.length()));
			BitmapFactory.Options opts = new BitmapFactory.Options();
			float len = src.length();
			// The sample size grows by one per 512 KB of file size: a 1,572,864-byte file gives
			// 1,572,864 / 524,288 + 1 = 4, while a 300 KB file gives about 1.59, which truncates
			// to 1.
			opts.inSampleSize = (int) (len / MAX_LENGTH + 1);

			Bitmap bt = null;
			// Only files under 524,288 bytes get inSampleSize 1; they are decoded at full size
			// after CacheImageManager.clearMemory() is called.
			if (opts.inSampleSize > 1)
				bt = BitmapFactory.decodeFile(src.getPath(), opts);
			else {
				CacheImageManager.clearMemory();
				bt = BitmapFactory.decodeFile(src.getPath());
			}
			Log.i("medialib", "inSampleSize:" + opts.inSampleSize);
			
			// The unrotated bitmap is written first and, for a nonzero degree, overwritten below,
			// so des holds the final image once no error occurs.
			fos = new FileOutputStream(des);
			bt.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();

			if (degree != 0) {
				Matrix m = new Matrix();
				m.postRotate(degree);
				// A 90 or 270 degree turn swaps the reported dimensions; for example, a 400x300
				// decode is returned as 300x400.
				Bitmap b2 = Bitmap.createBitmap(bt, 0, 0, bt.getWidth(), bt.getHeight(), m, true);

				fos = new FileOutputStream(des);
				b2.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				args[0] = b2.getWidth();
				args[1] = b2.getHeight();
			} else {
				args[0] = bt.getWidth();
				args[1] = bt.getHeight();
			}
			Log.i("medialib", Formatter.formatFileSize(AbsApplication.getInstance(), des.length()));
			Log.i("medialib", "width:" + args[0]);
			Log.i("medialib", "height:" + args[1]);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		} finally {
			// Closes the stream on paths where an exception skipped the explicit close calls
			// above.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}

		return args;
	}

	/**
	 * savetoJpg(保存图片)
	 */
	public static void savetoJpg(Bitmap bitmap, File file) {
		// A null bitmap writes nothing, and a file that cannot be opened is only logged, so
		// callers check file.exists() afterwards, as getBmpFromSD does.
		if (bitmap != null) {
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			if (fos != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * album_picture_finish(选择完成浏览图片)
	 */
	public void album_picture_finish(Intent data) {
		// The picker is not given jpgImg as an output, so album results are found through the data
		// URI fallbacks in getBmpFromSD.
		getBmpFromSD(data, jpgImg, isNeedCut);
	}

	/**
	 * cut_picture_finish(剪切完成，浏览图片)
	 */
	public void cut_picture_finish(Intent data) {
		// Passes false so a cropped result goes to selPicCallback instead of being cropped again.
		getBmpFromSD(data, jpgImgCut, false);
	}

	/**
	 * take_picture_finish(拍照完成，浏览图片)
	 */
	public void take_picture_finish(Intent data) {
		getBmpFromSD(data, jpgImg, isNeedCut);
	}

	/**
	 * selPicCallback(旋转图片到临时文件并回调监听)
	 */
	public void selPicCallback(File file) {
		if(onGetPhotoListener != null) {
			// Each callback gets a new cache file, so the source photo is left as it was.
			File file2 = initTempFile();
			int[] args = PhotoManager.rotatePhoto(file, file2);
			// Drops any cached image stored under the new path before the listener sees it.
			CacheImageManager.imageCache.remove(file2.getPath());
			onGetPhotoListener.onGetPhoto(file2, args[0], args[1]);
		}

	}

	/**
	 * cutPhoto(剪切图片)
	 */
	public void cutPhoto(int width, int height) {
		// Requires a prior cameraGet or albumGet; while jpgImg is still null this throws a
		// NullPointerException.
		cutPhoto(new File(jpgImg.getPath()), width, height);
	}

	public void cutPhoto(File file, int width, int height) {
		// A fresh crop target replaces jpgImgCut; without an SD card it is null and no crop
		// starts.
		jpgImgCut = initTempFile();
		if (jpgImgCut != null) {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			intent.putExtra("crop", "true");
			// Aspect ratio and output size both come from width and height, so the default 640x640
			// asks for a square 640-pixel crop written to jpgImgCut rather than returned as data.
			intent.putExtra("aspectX", width);
			intent.putExtra("aspectY", height);
			intent.putExtra("outputX", width);
			intent.putExtra("outputY", height);
			intent.putExtra("scale", true);
			intent.putExtra("output", Uri.fromFile(jpgImgCut));
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			activity.setHasFinishAnimation(true);
			activity.startActivityForResult(intent, CUT_PICTURE);
		}
	}

	/**
	 * cameraGet(用相机获取数据)
	 */
	public void cameraGet() {
		// The camera writes the full image to jpgImg through EXTRA_OUTPUT, and take_picture_finish
		// later reads it from there.
		jpgImg = initTempFile();
		if (jpgImg != null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(jpgImg));
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("orientation", 0);
			activity.startActivityForResult(intent, PhotoManager.TAKE_PICTURE);
		}
	}

	/**
	 * albumGet(用相册获取数据)
	 */
	public void albumGet() {
		jpgImg = initTempFile();
		if (jpgImg != null) {
			Intent albumPictureIntent = new Intent(Intent.ACTION_PICK);
			albumPictureIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			albumPictureIntent.putExtra("return-data", false);
			activity.startActivityForResult(albumPictureIntent, PhotoManager.ALBUM_PICTURE);
		}
	}

	/**
	 * initTempFile(初始化图片文件)
	 */
	private File initTempFile() {
		if (AbsApplication.hasSdCard()) {
			// Names are unique per millisecond inside the cache path's upload folder; deleteOnExit
			// marks the file for removal when the VM exits.
			File filephoto = new File(AbsApplication.getInstance().getCachePath() + "/upload/upload_" + System.currentTimeMillis() + ".jpg");
			if (!filephoto.getParentFile().exists()) {
				filephoto.getParentFile().mkdirs();
			}
			filephoto.deleteOnExit();
			return filephoto;
		} else {
			ToastUtil.showErrorToast("请先插入sd卡");
			return null;
		}
	}

	public File getJPGName() {
		return jpgImg;
	}

	@Override
	public void onActivityResult(ActivityInterface mainActivity, int requestCode, int resultCode, Intent data) {
		Log.i("medialib", "onActivityResult:" + resultCode + ":" + requestCode + ":" + data);
		// Cancelled or failed results are ignored, and the pending paths stay as they were.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
			case TAKE_PICTURE:
				take_picture_finish(data);
				break;
			case ALBUM_PICTURE:
				album_picture_finish(data);
				break;
			case CUT_PICTURE:
				cut_picture_finish(data);
				break;

			default:
				break;
		}
	}

	public void setOnGetPhotoListener(OnGetPhotoListener onGetPhotoListener) {
		this.onGetPhotoListener = onGetPhotoListener;
	}
}
