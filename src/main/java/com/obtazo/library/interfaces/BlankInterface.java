/*
 * The header accessor pair carries the property name given above, so renaming it would break that
 * animation.
 */
package com.obtazo.library.interfaces;

/**
 * A list with blank space above and below its items (animated through "blankHeaderHeight").
 */
public interface BlankInterface {

    int getBlankHeaderHeight();

    void setBlankHeaderHeight(int height);

    int getBlankFooterHeight();

    void setBlankFooterHeight(int height);
}
