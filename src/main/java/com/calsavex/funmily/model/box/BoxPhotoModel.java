/*
 * Holds a photo path and its modification time.
 */
package com.calsavex.funmily.model.box;

import com.calsavex.funmily.abs.BaseDbModel;

public class BoxPhotoModel extends BaseDbModel {
	public String		filePath;
	public long			lastModifiedTime;

	public String getFilePath(){
		// Paths starting with http, including https, pass through unchanged. A null filePath
		// throws NullPointerException.
		if(filePath.startsWith("http")){
			return filePath;
		}else{
			return "http://"+filePath;
		}
	}

}
