/*
 * Contract for removing an item identified by a string id.
 */
package com.calsavex.funmily.activity.util;

public interface Deleteable {
	void delete(String id);
}
