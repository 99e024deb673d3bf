/*
 * Loads the audio entries of the device's external media store into a static list sorted by title.
 * The list can then be searched by MediaStore _ID or by position. Every load replaces the list.
 * Both lookups return null, rather than throwing, when nothing matches.
 */
package com.beldevik.topunivefull.common;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MusicLibrary
{
	public static List<Song> song_lists = new ArrayList<Song>();

	// 读取设备上的歌曲
	public static void readSongFromSD(Context c)
	{
		// A fresh list is made before the query, so a null cursor leaves an empty list instead of
		// the old songs.
		song_lists = new ArrayList<Song>();
		// The projection order fixes the column indices read below, from 0 for _ID to 10 for
		// MIME_TYPE.
		Cursor cursor = c.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.MIME_TYPE },
				null, null, MediaStore.Audio.Media.TITLE);
		if (cursor == null)
			return;
		while (cursor.moveToNext())
		{
			Song s = new Song();
			s._ID = cursor.getInt(0);
			s.DATA = cursor.getString(1);
			s.DISPLAY_NAME = cursor.getString(2);
			s.TITLE = cursor.getString(3);
			s.YEAR = cursor.getString(4);
			s.DURATION = cursor.getString(5);
			s.SIZE = cursor.getString(6);
			s.ARTIST = cursor.getString(7);
			s.ALBUM = cursor.getString(8);
			s.ALBUM_ID = cursor.getString(9);
			s.MIME_TYPE = cursor.getString(10);
			song_lists.add(s);
		}
		cursor.close();
	}

	public static Song get_song_by_id(int id)
	{
		int i = get_index_by_id(id);
		// get_index_by_id gives -1 when no song has that id, and this turns it into null.
		return i < 0 ? null : song_lists.get(i);
	}
	public static Song get_song_by_index(int i)
	{
		if (i < 0 || i >= song_lists.size())
			return null;
		return song_lists.get(i);
	}
	public static int get_index_by_id(int id)
	{
		// Linear search that returns the first matching position, or -1.
		for (int i = 0; i < song_lists.size(); i++)
		{
			if (song_lists.get(i)._ID == id)
				return i;
		}
		return -1;
	}
}
