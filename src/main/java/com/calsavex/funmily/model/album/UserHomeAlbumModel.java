/*
 * Holds a user's albums as a list of PhotoAlbumModel entries.
 */
package com.calsavex.funmily.model.album;

import com.obtazo.library.abs.AbsModel;

import java.util.ArrayList;

/**
 * 用户的首页信息
 */

public class UserHomeAlbumModel extends AbsModel {
	public ArrayList<PhotoAlbumModel> album;
}
