/*
 * Keeps an in-memory list of alarm clocks that mirrors the clock table. Each method opens and
 * closes Public.db around its own access. add re-reads the whole table so the new clock gets its
 * database id. edit and delete change the row and the list without reloading. The class also turns
 * a clock's weekday bitmask into display text.
 */
package com.beldevik.topunivefull.common;

import android.content.Context;
import android.database.Cursor;

import com.beldevik.topunivefull.Public;
import com.beldevik.topunivefull.R;

import java.util.ArrayList;
import java.util.List;

public class Clocks
{
	/**
	 * Index i matches bit i of Clock.repeat, with Monday at bit 0.
	 */
	private static final int[] DAY_S = { R.string.monday_s, R.string.tuesday_s, R.string.wednesday_s,
		R.string.thursday_s, R.string.friday_s, R.string.saturday_s, R.string.sunday_s };

	private List<Clock> clocks;
	private Context context;

	public Clocks(Context c)
	{
		context = c;
		clocks = new ArrayList<Clock>();
		load_from_db();
	}
	public List<Clock> get_clock_list()
	{
		// Returns the list itself, not a copy, so changes a caller makes show up here.
		return clocks;
	}
	public Clock get_clock(int index)
	{
		return clocks.get(index);
	}
	public int get_size()
	{
		return clocks.size();
	}
	public void load_from_db()
	{
		clocks.clear();
		Public.db.open();
		Cursor c = Public.db.get_all_clock_records();
		while (c.moveToNext())
		{
			Clock clock = new Clock();
			// Column positions follow the projection of get_all_clock_records. b_triggered,
			// b_runned and try_count are not stored, so they start at false or 0 on every reload.
			clock.id = c.getInt(0);
			clock.on = c.getInt(1) == 1;
			clock.repeat = c.getInt(2);
			clock.time_hour = c.getInt(3);
			clock.time_minute = c.getInt(4);
			clock.scene = c.getInt(5);
			clock.ring = c.getInt(6);
			clock.triggered_first = c.getInt(7) == 1;
			clocks.add(clock);
		}
		c.close();
		Public.db.close();
	}
	public void add(Clock o)
	{
		Public.db.open();
		Public.db.insert_clock_record(o);
		Public.db.close();
		// The reload makes the clock appear with the id that AUTOINCREMENT gave it. The object
		// passed in is not the one placed in the list.
		load_from_db();
	}
	public void edit(Clock o)
	{
		for (int i = 0; i < clocks.size(); i++)
		{
			Clock s = clocks.get(i);
			// The list slot is swapped only when the caller passes a different object with the
			// same id. If the caller changed the listed object itself, the list already holds the
			// change.
			if (s.id == o.id && s != o)
			{
				clocks.set(i, o);
				break;
			}
		}
		Public.db.open();
		Public.db.edit_clock_record(o);
		Public.db.close();
	}
	public void delete(Clock o)
	{
		Public.db.open();
		Public.db.delete_clock_record(o.id);
		Public.db.close();
		// Clock does not override equals, so only the very object held in the list is removed.
		clocks.remove(o);
	}
	public String get_repeat_str(Clock c)
	{
		if (c.repeat == 0)
			return context.getString(R.string.never);
		// 0x7f sets all seven day bits. 0x1f sets bits 0 to 4, Monday to Friday.
		if (c.repeat == 0x7f)
			return context.getString(R.string.everyday);
		if (c.repeat == 0x1f)
			return context.getString(R.string.work_day);
		StringBuilder sb = new StringBuilder();
		// For example, repeat 0x41 (bits 0 and 6) gives the Monday and Sunday short names joined
		// by a space.
		for (int i = 0; i < 7; i++)
		{
			if ((c.repeat & (1 << i)) != 0)
			{
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(context.getString(DAY_S[i]));
			}
		}
		return sb.toString();
	}
	// 是否有开启的闹钟
	public boolean is_have_valid_clock()
	{
		for (int i = 0; i < clocks.size(); i++)
		{
			if (clocks.get(i).on)
				return true;
		}
		return false;
	}
}
