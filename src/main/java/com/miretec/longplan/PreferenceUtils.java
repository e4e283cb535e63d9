/*
 * Reads and writes single values in SharedPreferences, where each value lives in its own
 * preference file whose name is also its key. A write picks the typed put method by the value's
 * runtime type, falls back to toString, and saves through apply when the Editor has it, or commit
 * otherwise.
 */
package com.miretec.longplan;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//本类封装了对SharedPreferences的操作
public class PreferenceUtils
{
	//读取String类型的配置
	public static String getString(Context ctx, String key)
	{
		SharedPreferences settings = ctx.getSharedPreferences(key,
				Context.MODE_PRIVATE);
		// Returns the literal fallback text when nothing is stored under the key, so callers must
		// treat that text as "no value".
		return settings.getString(key, "默认值");
	}

	public static void putPreference(Context ctx, String preferenceName,
			Object object)
	{
		SharedPreferences.Editor editor = ctx.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE).edit();
		// Any type other than the five handled boxed types, such as a list, is stored as its
		// toString text; object must not be null, because null fails every instanceof test and
		// reaches toString.
		if (object instanceof String)
			editor.putString(preferenceName, (String) object);
		else if (object instanceof Integer)
			editor.putInt(preferenceName, (Integer) object);
		else if (object instanceof Boolean)
			editor.putBoolean(preferenceName, (Boolean) object);
		else if (object instanceof Float)
			editor.putFloat(preferenceName, (Float) object);
		else if (object instanceof Long)
			editor.putLong(preferenceName, (Long) object);
		else
			editor.putString(preferenceName, object.toString());

		EditorApplyCompat.applyOrCommit(editor);
	}

	private static class EditorApplyCompat
	{

		/**
		 * Looked up once when the class loads; null means the Editor has no apply().
		 */
		private static final Method applyMethod = findApplyMethod();

		public static void applyOrCommit(SharedPreferences.Editor editor)
		{
			try
			{
				// Any reflection failure falls through to the blocking commit below, so the write
				// is still made.
				if (applyMethod != null)
				{
					applyMethod.invoke(editor);
					return;
				}
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
			editor.commit();
		}

		// 没有apply()方法时返回null，改用commit()
		private static Method findApplyMethod()
		{
			try
			{
				Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
				return cls.getMethod("apply");
			}
			catch (NoSuchMethodException unused)
			{
				return null;
			}
		}
	}
}
