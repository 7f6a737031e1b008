/*
 * Keeps a single manager of open activities, built on the library's base manager and its shared
 * mActivities map keyed by class name. It can finish every tracked activity except MainActivity,
 * and its lookups return AbsActivity.
 */
package com.calsavex.funmily.application;

import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.abs.AbsActivityManager;
import com.obtazo.library.interfaces.ActivityInterface;

public final class ActivityMgr extends AbsActivityManager
{

	private ActivityMgr()
	{
	}

	public static ActivityMgr getInstance()
	{
		// Rebuilds the shared instance when it is unset or belongs to another manager subclass, so
		// the cast below cannot fail.
		if (null == instance || !(instance instanceof ActivityMgr))
			instance = new ActivityMgr();

		return ((ActivityMgr) instance);
	}

	@Override
	public void onCreate(ActivityInterface a)
	{
		if (mActivities.isEmpty())
		{
		}
	}

	public MainActivity finishActivitiesToMain()
	{
		MainActivity main = null;

		for (ActivityInterface ai : mActivities.values())
		{
			if (ai instanceof MainActivity)
			{
				main = (MainActivity) ai;
				continue;
			} else
			{
				LogUtil.i("nero", "finish:" + ai.getClass().getSimpleName());
				ai.setHasFinishAnimation(true);
				ai.finish();
			}
		}

		// The map is emptied before MainActivity is put back, so it ends with at most that one
		// entry.
		mActivities.clear();

		if (null != main)
			mActivities.put(main.getClass().getName(), main);

		return main;
	}

	@Override
	public AbsActivity getCurrentActivity()
	{
		return (AbsActivity) super.getCurrentActivity();
	}

	public AbsActivity getAcitivity(Class<? extends AbsActivity> c)
	{
		return (AbsActivity) super.getAcitivity(c.getName());
	}
}
