/*
 * Registry of live activities, fed by the base activities' lifecycle calls: onCreate and onResume
 * store the instance under its class name, onResume also makes it current, and onDestroy drops it.
 * The finish methods walk the registry to close screens. Because the key is the class name, only
 * the newest instance of each class is held.
 */
package com.obtazo.library.abs;

import com.obtazo.library.interfaces.ActivityInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The live activities, one per class (keyed by class name), and the one resumed last.
 * The base activities report their onResume/onPause/onDestroy here; call on the main thread.
 */
public class AbsActivityManager {

    protected static AbsActivityManager instance;

    /**
     * LinkedHashMap keeps the order in which classes were first stored, so the finish methods
     * close the oldest screens first.
     */
    protected Map<String, ActivityInterface> mActivities = new LinkedHashMap<String, ActivityInterface>();

    private ActivityInterface currentActivity;

    protected AbsActivityManager() {
    }

    public static AbsActivityManager getInstance() {
        if (instance == null) {
            instance = new AbsActivityManager();
        }
        return instance;
    }

    public void onCreate(ActivityInterface a) {
        mActivities.put(a.getClass().getName(), a);
    }

    public void onResume(ActivityInterface a) {
        mActivities.put(a.getClass().getName(), a);
        currentActivity = a;
    }

    public void onPause(ActivityInterface a) {
    }

    public void onDestroy(ActivityInterface a) {
        String name = a.getClass().getName();
        // The entry is removed only when the stored instance is this one, so destroying an older
        // instance never drops a newer instance of the same class that replaced it.
        if (mActivities.get(name) == a) {
            mActivities.remove(name);
        }
        if (currentActivity == a) {
            currentActivity = null;
        }
    }

    /**
     * The activity resumed last that is not destroyed, or null.
     */
    public ActivityInterface getCurrentActivity() {
        return currentActivity;
    }

    public ActivityInterface getAcitivity(String className) {
        return mActivities.get(className);
    }

    public int getActivityCount() {
        return mActivities.size();
    }

    /**
     * Finishes every activity.
     */
    public void finishActivities() {
        for (ActivityInterface a : new ArrayList<ActivityInterface>(mActivities.values())) {
            a.setHasFinishAnimation(true);
            a.finish();
        }
        mActivities.clear();
    }

    /**
     * Finishes every activity but the current one.
     */
    public void finishBackActivities() {
        // A copy is iterated because this loop removes entries from mActivities as it goes, which
        // iterating the live values view would not allow.
        for (ActivityInterface a : new ArrayList<ActivityInterface>(mActivities.values())) {
            if (a != currentActivity) {
                a.setHasFinishAnimation(true);
                a.finish();
                mActivities.remove(a.getClass().getName());
            }
        }
    }
}
