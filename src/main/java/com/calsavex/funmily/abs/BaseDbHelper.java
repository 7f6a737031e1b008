/*
 * Generic database helper for AbsDBModel types that passes the optional table name straight to
 * AbsDbHelper.
 */
package com.calsavex.funmily.abs;

import com.obtazo.library.abs.AbsDBModel;
import com.obtazo.library.abs.AbsDbHelper;

public abstract class BaseDbHelper<T extends AbsDBModel> extends AbsDbHelper<T> {

    public BaseDbHelper() {
        super();
    }

    public BaseDbHelper(String tableName) {
        super(tableName);
    }

}
