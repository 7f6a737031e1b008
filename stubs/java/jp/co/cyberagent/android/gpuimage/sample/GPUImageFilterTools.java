// Stand-in for the GPUImage sample app's GPUImageFilterTools: the lookup filter applies no colour table here.
package jp.co.cyberagent.android.gpuimage.sample;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageFilterTools {

    /** A filter for the lookup table image lookupResId. */
    public static GPUImageFilter createLookupFilter(Context context, int lookupResId) {
        return new GPUImageFilter();
    }
}
