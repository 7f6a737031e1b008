/*
 * Turns a request object into string parameters by reflection: getBody reads the public fields,
 * inherited ones included, and puts each non-null value's String.valueOf under the field's name.
 */
package com.obtazo.library.abs;

import android.content.Context;

import com.obtazo.library.interfaces.NotRequestValue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Request parameters: every public field of a subclass is sent under its name, except static
 * fields, null values and fields marked {@link NotRequestValue}.
 */
public class AbsRequest {

    public AbsRequest() {
        init();
    }

    /**
     * Called from the constructor, before the subclass's field initializers and constructor body.
     */
    protected void init() {
    }

    public HashMap<String, String> getBody(Context context) {
        HashMap<String, String> body = new HashMap<String, String>();
        // getFields() sees only public fields, so private and protected ones are never sent;
        // context is not read here.
        for (Field field : getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(NotRequestValue.class)) {
                continue;
            }
            try {
                Object value = field.get(this);
                if (value != null) {
                    body.put(field.getName(), String.valueOf(value));
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is printed and left out of the body.
                e.printStackTrace();
            }
        }
        return body;
    }
}
