package com.beldevik.topunivefull.common;

public class Clock
{
	public int id;
	public boolean on;
	public int repeat;				// bit 0 星期一 .. bit 6 星期日, 0 = 不重复
	public int time_hour;
	public int time_minute;
	public int scene;				// 场景 id, -1 = 无
	public int ring;				// 歌曲 id, -1 = 无
	public boolean triggered_first;	// 已运行过一次
	public boolean b_triggered;		// 正在运行
	public boolean b_runned;		// 已运行
	public int try_count;
}
