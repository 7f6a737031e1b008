/*
 * Base of the rows AbsDbHelper stores; getId and setId carry the key whenever the model has no
 * field named like the key column.
 */
package com.obtazo.library.abs;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of the models stored by {@link AbsDbHelper}: one row per model, keyed by its id.
 */
public abstract class AbsDBModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public AbsDBModel() {
    }

    public AbsDBModel(JSONObject json) {
    }

    public abstract String getId();

    public abstract void setId(String id);
}
