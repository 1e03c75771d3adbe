/*
 * Turns a time, given as text with a pattern, as epoch milliseconds or as a Date, into a short
 * Chinese relative label; the text and millisecond overloads convert to Date and call the Date
 * version.
 */
package com.welvorix.cloudlife.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Time2TextUtil {
	/**
	 * 根据时间格式为display生成对应的时间显示
	 * @param time
	 * @param pattern
	 * @param display
	 * @return
	 * @throws ParseException
	 */
	public static String formatDisplayTime(String time,String pattern,String display) throws ParseException{
		SimpleDateFormat sdf=new SimpleDateFormat(pattern);
		Date d=sdf.parse(time);
		return formatDisplayTime(d,display);
	}
	/**
	 * 根据时间戳为display生成对应的时间显示
	 * @param gmtTime
	 * @param display
	 * @return
	 * @throws ParseException
	 */
	public static String formatDisplayTime(long gmtTime,String display) throws ParseException{
		Date d=new Date(gmtTime);
		return formatDisplayTime(d,display);
	}
	
	/**
	 * 根据Date为display生成对应的时间显示
	 * @param date
	 * @param display
	 * @return
	 * @throws ParseException
	 */
	public static String formatDisplayTime(Date date,String display) throws ParseException{
		String showTime = "";
			long ms = 60 * 1000;
			long tMinute = ms;
			long tHour = tMinute * 60;
			long tDay = tHour * 24;
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
			Date now=new Date();
			// Formatting to yyyy-MM-dd and parsing back truncates to local midnight, so dTime /
			// tDay counts calendar days: 0 is today, 1 gives "昨天", 2 gives "前天", larger uses the
			// display pattern.
			Date curTime=df.parse(df.format(now));

			// A null date returns the empty string.
			if (date != null) {
				Date msgTime=df.parse(df.format(date));
				long dTime = curTime.getTime() - msgTime.getTime();
				if (dTime / tDay <= 2) {//2天内
					if (dTime / tDay <= 1) {
						if  (dTime / tDay == 0) {
							// Within today the exact gap is used: 150 s gives 150000 / 60000 = 2
							// by long division, hence "2分钟前"; ceil receives an already truncated
							// value.
							dTime = now.getTime()-date.getTime();
							if (dTime < tMinute) {//1分钟内
								showTime = "刚刚";
							} else if (dTime < tHour) {//1小时内
								showTime = (int) Math.ceil(dTime / tMinute)	+ "分钟前";
							}  else  {//当天
								showTime = (int) Math.ceil(dTime / tHour) + "小时前";
							} 
						}else{//昨天
							showTime = "昨天";
						}
					}else{//前天
						showTime = "前天";
					}
				} else {//2天外
					SimpleDateFormat sdf=new SimpleDateFormat(display);
					showTime = sdf.format(date);
				}
				
			}	
			
			
		return showTime;
	}
}
