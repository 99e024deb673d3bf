/*
 * Defines the SQLite schema, version 1, with scene, music and clock tables, plus insert, query,
 * update and delete helpers for each. open() must run before any helper, because they all use the
 * db field, which stays null until then. Booleans are stored as 0 or 1. Queries return every row
 * ordered by id, with columns in a fixed order that readers index by position.
 */
package com.beldevik.topunivefull.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "topunive.db";
	/**
	 * Null until open() is called. All helper methods share it.
	 */
	private SQLiteDatabase db;

	public DbHelper(Context c)
	{
		// Version 1. onUpgrade does nothing, so a higher number here would leave existing tables
		// as they are.
		super(c, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase d)
	{
		// With AUTOINCREMENT, SQLite never reuses the id of a deleted row, so an id stored
		// elsewhere cannot point at a newer row.
		d.execSQL("CREATE TABLE scene (id INTEGER PRIMARY KEY AUTOINCREMENT, custom INTEGER, name TEXT, warm INTEGER, cold INTEGER, default_pic INTEGER)");
		d.execSQL("CREATE TABLE music (id INTEGER PRIMARY KEY AUTOINCREMENT, song_id INTEGER)");
		d.execSQL("CREATE TABLE clock (id INTEGER PRIMARY KEY AUTOINCREMENT, onoff INTEGER, repeat INTEGER, hour INTEGER, minute INTEGER, scene INTEGER, ring INTEGER, triggered_first INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion)
	{
	}

	public void open()
	{
		// The first call creates the database file and runs onCreate.
		db = getWritableDatabase();
	}

	// 场景: id, custom, name, warm, cold, default_pic
	public Cursor get_all_scene_records()
	{
		// Readers call getInt or getString by index, so this column order is what they depend on.
		return db.query("scene", new String[] { "id", "custom", "name", "warm", "cold", "default_pic" }, null, null, null, null, "id");
	}
	private ContentValues scene_values(Scene o)
	{
		ContentValues v = new ContentValues();
		// The id is left out, so insert lets SQLite assign it and update keeps the row's existing
		// id.
		v.put("custom", o.b_custom ? 1 : 0);
		v.put("name", o.name);
		v.put("warm", o.value_warm);
		v.put("cold", o.value_cold);
		v.put("default_pic", o.default_pic ? 1 : 0);
		return v;
	}
	public long insert_scene_record(Scene o)
	{
		// Returns the new row id, or -1 if the insert failed.
		return db.insert("scene", null, scene_values(o));
	}
	public int edit_scene_record(Scene o)
	{
		// Returns the number of rows changed, which is 0 when no row has this id.
		return db.update("scene", scene_values(o), "id=" + o.id, null);
	}
	public int delete_scene_record(int id)
	{
		return db.delete("scene", "id=" + id, null);
	}

	// 播放列表: id, song_id
	public Cursor get_all_music_records()
	{
		return db.query("music", new String[] { "id", "song_id" }, null, null, null, null, "id");
	}
	public long insert_music_record(int song_id)
	{
		ContentValues v = new ContentValues();
		v.put("song_id", song_id);
		return db.insert("music", null, v);
	}
	public int delete_music_record(int id)
	{
		return db.delete("music", "id=" + id, null);
	}

	// 闹钟: id, onoff, repeat, hour, minute, scene, ring, triggered_first
	public Cursor get_all_clock_records()
	{
		// Clocks.load_from_db reads these eight columns at positions 0 to 7.
		return db.query("clock", new String[] { "id", "onoff", "repeat", "hour", "minute", "scene", "ring", "triggered_first" }, null, null, null, null, "id");
	}
	private ContentValues clock_values(Clock o)
	{
		ContentValues v = new ContentValues();
		v.put("onoff", o.on ? 1 : 0);
		v.put("repeat", o.repeat);
		v.put("hour", o.time_hour);
		v.put("minute", o.time_minute);
		v.put("scene", o.scene);
		v.put("ring", o.ring);
		v.put("triggered_first", o.triggered_first ? 1 : 0);
		return v;
	}
	public long insert_clock_record(Clock o)
	{
		return db.insert("clock", null, clock_values(o));
	}
	public int edit_clock_record(Clock o)
	{
		return db.update("clock", clock_values(o), "id=" + o.id, null);
	}
	public int delete_clock_record(int id)
	{
		return db.delete("clock", "id=" + id, null);
	}
}
