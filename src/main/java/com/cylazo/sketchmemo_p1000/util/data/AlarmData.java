/*
 * Holds one slide's alarm: its slide number, a Calendar for when it fires, on and vibrate flags,
 * and two ring strings. getAlarmDate and getAlarmTime turn the Calendar into display text through
 * pad, and release drops the object references. Both formatters read the Calendar on each call, so
 * it must be set (not null, and not after release) before either is called.
 */
package com.cylazo.sketchmemo_p1000.util.data;

import java.io.Serializable;
import java.util.Calendar;

public class AlarmData implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private int slideId;
	private Calendar alarmCalendar;
	private boolean alarmOn;
	private boolean vibrateOn;
	private String alarmUri;
	private String alarmRing;
	
	public AlarmData(int _slideId, Calendar _alarmCalendar, boolean _alarmOn, boolean _vibrateOn, String _alarmUri, String _alarmRing){
		this.slideId 			= _slideId;
		this.alarmCalendar 		= _alarmCalendar;
		this.alarmOn			= _alarmOn;
		this.vibrateOn 			= _vibrateOn;
		this.alarmUri	 		= _alarmUri;
		this.alarmRing			= _alarmRing;
	}
	/**
	 * Clears only the reference fields; the slide number and both flags keep their values.
	 */
	public void release(){
		alarmCalendar = null;
		alarmUri = null;
		alarmRing = null;
	}
	/**
	 * Two-digit padding for date and minute fields: pad(7, false) gives "07" and pad(12, false)
	 * gives "12". With isHour true a value below 10 gets no leading zero, so 7 stays "7".
	 */
	private static String pad(int c, boolean isHour){
		if (c >= 10){
			return String.valueOf(c);
		} else{
			if(isHour){
				return "" + String.valueOf(c);
			}
			return "0" + String.valueOf(c);
		}		
	}
	
	public void setSildeId(int _slideId) {
		slideId = _slideId;
	}
	
	public int getSlideId() {
		return slideId;
	}
	
	public void setAlarmCalendar(Calendar _alarmCalendar){
		alarmCalendar = _alarmCalendar;
	}
	public Calendar getAlarmCalendar(){
		return alarmCalendar;
	}
	public void setAlarmOn(boolean _alarmOn) {
		alarmOn = _alarmOn;
	}
	
	public boolean getAlarmOn() {
		return alarmOn;		
	}
	
	public void setVibrateOn(boolean _vibrateOn) {
		vibrateOn = _vibrateOn;
	}
	
	public boolean getVibrateOn() {
		return vibrateOn;
	}
	
	public void setAlarmUri(String _alarmUri){
		alarmUri = _alarmUri;
	}

	public String getAlarmUri(){
		return alarmUri;
	}

	public void setAlarmRing(String _alarmRing){
		alarmRing = _alarmRing;
	}

	public String getAlarmRing(){
		return alarmRing;
	}
	
	/**
	 * Builds "year.month.day" from the Calendar fields, with the zero-based month counted from 1
	 * and month and day padded to two digits.
	 */
	public String getAlarmDate(){
		return getAlarmCalendar().get(Calendar.YEAR) + "." + pad(getAlarmCalendar().get(Calendar.MONTH) + 1, false) +"."+ pad(getAlarmCalendar().get(Calendar.DATE), false);
	}
	
	/**
	 * Uses the 12-hour HOUR field, shown as 12 where it is 0, and the AM_PM flag; an alarm at hour
	 * 9, minute 5 in the afternoon gives "9:05 pm" and one at noon "12:00 pm".
	 */
	public String getAlarmTime(){
		String ampm;
		if(getAlarmCalendar().get(Calendar.AM_PM) == Calendar.AM)
			ampm = "am";
		else
			ampm = "pm";
		
		return pad(getAlarmCalendar().get(Calendar.HOUR) == 0 ? 12 : getAlarmCalendar().get(Calendar.HOUR), true) + ":" + pad(getAlarmCalendar().get(Calendar.MINUTE), false) + " " +ampm;
	}
}
