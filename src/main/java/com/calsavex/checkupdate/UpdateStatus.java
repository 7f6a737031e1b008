/*
 * Integer codes passed to UpdateListener.onUpdateReturned; each value is different, so callers
 * compare them with == or switch on them.
 */
package com.calsavex.checkupdate;

/**
 * What an update check or download came to.
 */
public final class UpdateStatus {
    public static final int NEED = 0;
    public static final int NO_NEED = 1;
    public static final int CANCEL = 2;
    public static final int FAILED = 3;
    public static final int START = 4;
    public static final int FINISHED = 5;
    public static final int FILE_DOWNLOAD_CANCEL = 6;
}
