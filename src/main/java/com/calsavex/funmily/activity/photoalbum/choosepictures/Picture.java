package com.calsavex.funmily.activity.photoalbum.choosepictures;

import java.io.Serializable;

/**
 * A picture on the phone and whether it is picked.
 */
public class Picture implements Serializable {

	private static final long serialVersionUID = 1L;

	public String picPath;
	public boolean isSelected;

	public Picture(String picPath, boolean isSelected) {
		this.picPath = picPath;
		this.isSelected = isSelected;
	}
}
