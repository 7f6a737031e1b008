/*
 * Holds both values as public fields; nothing here checks that type is one of the three listed
 * values.
 */
package com.calsavex.funmily.model.box;

/**
 * Body of a volume command: type -1 one step down, 1 one step up, 2 set to size.
 */
public class BoxCommandBodyForVolume {
    public int type;
    public int size;

    public BoxCommandBodyForVolume(int type, int size) {
        this.type = type;
        this.size = size;
    }
}
