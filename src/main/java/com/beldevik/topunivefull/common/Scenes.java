/*
 * Keeps an in-memory list of Scene rows mirroring the scenes table behind Public.db, loaded at
 * construction, with each database call wrapped in open and close. add writes and then reloads the
 * whole list, while delete and edit change the table and the list in place. Rows with ids 1 to 4
 * show localized names from resources instead of their stored names. An empty table is seeded with
 * four built-in scenes through init_db.
 */
package com.beldevik.topunivefull.common;

import android.content.Context;
import android.database.Cursor;

import com.beldevik.topunivefull.Public;
import com.beldevik.topunivefull.R;

import java.util.ArrayList;
import java.util.List;

public class Scenes
{

	private List<Scene> scenes;
	private Context context;

	public Scenes(Context c)
	{
		context = c;
		scenes = new ArrayList<Scene>();
		load_from_db();
	}
	public List<Scene> get_scene_list()
	{
		return scenes;
	}

	public Scene get_scene(int index)
	{
		return scenes.get(index);
	}
	public Scene get_scene_by_id(int scene_id)
	{
		for (int i = 0; i < scenes.size(); i++)
		{
			Scene s = scenes.get(i);
			if (s.id == scene_id)
				return s;
		}
		return null;
	}
	public int get_size()
	{
		return scenes.size();
	}
	/**
	 * Columns are read in the order id, custom flag, name, warm, cold, default picture; flags
	 * count as true only when 1.
	 */
	public void load_from_db()
	{
		scenes.clear();
		Public.db.open();
		Cursor c = Public.db.get_all_scene_records();
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			while (true)
			{
				Scene scene = new Scene();
				scene.id = c.getInt(0);
				scene.b_custom = c.getInt(1) == 1? true:false;
				scene.name = c.getString(2);
				scene.value_warm = c.getInt(3);
				scene.value_cold = c.getInt(4);
				scene.default_pic = c.getInt(5) == 1? true:false;
				

				// 内置场景使用本地化名称
				if (scene.id == 1)	scene.name = context.getString(R.string.mode_bright);
				if (scene.id == 2)	scene.name = context.getString(R.string.mode_reading);
				if (scene.id == 3)	scene.name = context.getString(R.string.mode_warm);
				if (scene.id == 4)	scene.name = context.getString(R.string.mode_night);
				scenes.add(scene);
				if (c.isLast() ) break;
				c.moveToNext();
			}
		}
		if (c != null) c.close();
		Public.db.close();
		// init_db calls add, and add reloads; that reload finds at least one row, so the chain
		// ends.
		if (get_size() == 0) init_db();
	}

	/**
	 * Reloads from the table instead of appending o, so the list holds what was stored.
	 */
	public void add(Scene o)
	{
		Public.db.open();
		Public.db.insert_scene_record(o);
		Public.db.close();
		load_from_db();
	}
	/**
	 * Removes the scene image at sd_path/<id>.png first. remove uses equals, which Scene does not
	 * override, so o must be the same instance held in the list for it to leave the list.
	 */
	public void delete(Scene o)
	{
		//delete picture from sdcard
		String picturePath = new StringBuilder(String.valueOf(Public.sd_path)).append("/")
				.append(o.id).append(".png").toString();
		Public.file_delete(picturePath);

		Public.db.open();
		Public.db.delete_scene_record(o.id);
		Public.db.close();
		scenes.remove(o);
	}
	/**
	 * Copies every field onto the list entry with the same id, then writes o to the table; an id
	 * missing from the list still reaches the table.
	 */
	public void edit(Scene o)
	{
		// modify our data
		for (int i = 0; i < scenes.size(); i++)
		{
			Scene s = scenes.get(i);
			if ( s.id == o.id)
			{
				s.b_custom = o.b_custom;
				s.name = o.name;			
				s.value_warm = o.value_warm;
				s.value_cold = o.value_cold;
				s.default_pic = o.default_pic;
				break;
			}
		}
		Public.db.open();
		Public.db.edit_scene_record(o);
		Public.db.close();
	}

	/**
	 * Returns -1 when no scene has that id.
	 */
	public int get_index_by_id(int scene_id)
	{
		for (int i = 0; i < scenes.size(); i++)
		{
			Scene s = scenes.get(i);
			if (s.id == scene_id)
				return i;
		}
		return -1;
	}

	/**
	 * Returns 0 for an empty list or when no id is above 0.
	 */
	public int get_max_id()
	{
		int max_id = 0;
		for (int i = 0; i < scenes.size(); i++)
		{
			Scene s = scenes.get(i);
			if (s.id > max_id)
				max_id = s.id;
		}
		return max_id;
	}
	/**
	 * Seeds four scenes; if the table gives them ids 1 to 4, load_from_db replaces these stored
	 * names with localized ones.
	 */
	public void init_db()
	{
		Scene scene = new Scene();
		scene.b_custom = false;
		scene.name = "明亮模式";
		scene.value_warm = 0;
		scene.value_cold = 128;
		scene.default_pic = true;
		add(scene);
		
		scene = new Scene();
		scene.b_custom = false;
		scene.name = "阅读模式";
		scene.value_warm = 128;
		scene.value_cold = 128;
		scene.default_pic = true;
		add(scene);
		
		scene = new Scene();
		scene.b_custom = false;
		scene.name = "温馨模式";
		scene.value_warm = 128;
		scene.value_cold = 0;
		scene.default_pic = true;
		add(scene);

		scene = new Scene();
		scene.b_custom = false;
		scene.name = "夜灯模式";
		scene.value_warm = 6;
		scene.value_cold = 0;
		scene.default_pic = true;
		add(scene);	
	}

}
