/*
 * Wraps the system Vibrator service for one-shot or patterned vibration, doing nothing when
 * context is null.
 */
package com.welvorix.cloudlife.util;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {
	/**
	 * 控制手机震动
	 * @param context：Context
	 * @param milliseconds：震动时长,单位毫秒
	 * 
	 */
	public static void Vibrate(Context context, long milliseconds){
		if(context != null){
			// Vibrating requires the app to declare the VIBRATE permission.
			Vibrator vib=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(milliseconds);
		}
	}
	
	/**
	 * 控制手机震动
	 * @param context：Context
	 * @param pattern：长整型的时间分别为等待，震动，等待，震动
	 * @param isRepeat：true-从下标1处重复；false-不重复，震动一次
	 * 
	 */
	public static void Vibrate(Context context, long[] pattern,boolean isRepeat){
		if(context != null){
			Vibrator vib=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(pattern, isRepeat ? 1 : -1);
		}
	}
}
