/*
 * Checks whether this app's process is running in the foreground and, if not, brings its task to
 * the front. The task is chosen by matching its top activity's package against this app's package.
 */
package com.miretec.longplan;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import java.util.List;

public class ForegroundUtils
{
	//判断是否处于前景
	public static boolean isAppForeground(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		List<RunningAppProcessInfo> processInfos = activityManager
				.getRunningAppProcesses();
		// True only when a process with foreground importance has the same name as this app's main
		// process; an empty list gives false.
		for (RunningAppProcessInfo processInfo : processInfos)
		{
			if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				if (processInfo.processName.equals(context.getApplicationInfo().processName))
					return true;
			}
		}

		return false;
	}

	/*
	 * 将本程序转到前端
	 */
	public static void bringAppToFront(Context context)
	{
		if (isAppForeground(context))
			return;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans at most 100 running tasks and moves only the first whose top activity belongs to
		// this package; if none matches, nothing happens.
		for (RunningTaskInfo task : activityManager.getRunningTasks(100))
		{
			if (task.topActivity.getPackageName().equals(context.getPackageName()))
			{
				activityManager.moveTaskToFront(task.id, 0);
				break;
			}
		}
	}
}
