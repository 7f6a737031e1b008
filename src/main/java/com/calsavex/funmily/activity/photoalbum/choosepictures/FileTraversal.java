/*
 * A plain holder filled by the folder scan; filecontent starts empty, so it is not null unless
 * someone assigns null to it.
 */
package com.calsavex.funmily.activity.photoalbum.choosepictures;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of pictures: its name and the pictures in it.
 */
public class FileTraversal {
	public String filename;
	public List<Picture> filecontent = new ArrayList<Picture>();
}
