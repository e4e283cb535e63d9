/*
 * Plain holder for one installed app's name, package, icon and whitelist mark.
 */
package com.miretec.longplan;

import android.graphics.drawable.Drawable;

class AppInfo
{
	public String label = "";  //label可以理解为app名字
	public String packageName = "";
	public Drawable icon = null;
	public boolean selected;   //白名单的选项做标记
}
