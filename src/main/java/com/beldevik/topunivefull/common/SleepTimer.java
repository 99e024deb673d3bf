/*
 * Holds sleep-timer settings: a preset index value and an on flag stored in the TopunivePreference
 * file, plus the start time captured at construction. save writes both on and value, but
 * load_setting reads back only value, so on starts false for every new instance. get_string and
 * get_minute_value map indexes 0 to 6 to a label and a minute count, for example 4 to 60 minutes;
 * any other index gives an empty string and 0.
 */
package com.beldevik.topunivefull.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldevik.topunivefull.Public;
import com.beldevik.topunivefull.R;

public class SleepTimer
{
	public Context m_context;
	public boolean on;
	public boolean b_triggered;
	public int start_hour;
	public int start_minute;
	/**
	 * Index 0 to 6 into the preset lists; defaults to 0 when nothing is stored.
	 */
	public int value;		// 定时档位索引
	public SleepTimer(Context c)
	{
		m_context = c;
		on = false;
		start_hour = Public.get_hour();
		start_minute = Public.get_minute();
		b_triggered = false;
		load_setting();
	}

	public void load_setting(){
		SharedPreferences settings = m_context.getSharedPreferences("TopunivePreference", Context.MODE_PRIVATE);
		value = settings.getInt("setting_sleep_timer_value", 0);
	}
	public void save(){
		SharedPreferences settings = m_context.getSharedPreferences("TopunivePreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("setting_sleep_timer", on);
		editor.putInt("setting_sleep_timer_value", value);
		// commit writes synchronously before returning.
		editor.commit();
	}	
	public String get_string()
	{
		return value == 0? m_context.getString(R.string.sleep_timer_1):
			   value == 1? m_context.getString(R.string.sleep_timer_2):
			   value == 2? m_context.getString(R.string.sleep_timer_3):
			   value == 3? m_context.getString(R.string.sleep_timer_4):
			   value == 4? m_context.getString(R.string.sleep_timer_5):
			   value == 5? m_context.getString(R.string.sleep_timer_6):
			   value == 6? m_context.getString(R.string.sleep_timer_7): "";
	}
	public int get_minute_value()
	{
		return value == 0? 10:
			   value == 1? 20:
			   value == 2? 30:
			   value == 3? 40:
			   value == 4? 60:
			   value == 5? 90:
			   value == 6? 120: 0;
	}
}
