/*
 * Neither constructor reads anything; the JSON one exists so that subclasses can chain to
 * super(json).
 */
package com.obtazo.library.abs;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of the JSON models; subclasses read their fields from the JSON in their own constructor.
 */
public abstract class AbsModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public AbsModel() {
    }

    public AbsModel(JSONObject json) {
    }
}
