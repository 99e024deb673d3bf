/*
 * Wraps one static MediaPlayer that plays either the song_lists playlist or a single ring_song,
 * with all state in static fields shared by every caller. init_play must run first: it builds the
 * player and installs listeners so each successful prepare starts playback and each finished track
 * picks the next index from loop_mode and calls play again. play stops, resets, loads a path and
 * prepares; pause toggles between pausing, resuming and reloading. readSongFromDB must fill
 * song_lists before play, next, backward or the completion listener read its size. Album art comes
 * from the media provider's albumart URIs.
 */
package com.beldevik.topunivefull.common;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.beldevik.topunivefull.Public;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer
{
	static private MediaPlayer mediaPlayer; // 媒体播放器
	static private float volume;				// 当前音量
	/**
	 * 0 repeats the current song, 1 advances through the list and wraps to the start, 2 picks a
	 * random index; toggle_loop_mode cycles 0, 1, 2, 0.
	 */
	public static int loop_mode;				// 当前循环播放模式
	/**
	 * Index into song_lists, not a media id.
	 */
	static private int current_id;			// 当前歌曲
	static public boolean b_ring_mode;		// 是否为铃声模式
	/**
	 * Set only in onPrepared and cleared only by stop; pause reads it to choose between resuming
	 * with start and reloading through play.
	 */
	static private boolean b_already_start;	// 是否已开始播放
	/**
	 * Played instead of the list while b_ring_mode is true; only its DATA path is used.
	 */
	static public Song ring_song=null;		// 铃声
	/**
	 * Kept for album art lookup; get_current_album returns null until init_play sets it.
	 */
	static private Context m_context = null;
	/**
	 * Null until readSongFromDB replaces it with a new list.
	 */
	public static List<Song> song_lists = null;

	
	/**
	 * Each call resets state to index 0, full volume, list looping and playlist mode, and makes a
	 * new MediaPlayer in place of any earlier one.
	 */
	public static void init_play(Context c)
	{
		m_context = c;
		
		current_id = 0;
		b_already_start = false;
		volume = 1.0f;
		loop_mode = 1;
		b_ring_mode = false;
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	// 音频通道为音乐通道
		mediaPlayer.setVolume(volume, volume);	// 设置声音

		// 设置事件监听器
		mediaPlayer.setOnPreparedListener(new OnPreparedListener()	// 准备音频文件完成
		{
			// play only prepares, so playback starts here once preparation completes.
			public void onPrepared(MediaPlayer mp)
			{
				try
				{
					// 播放
					mediaPlayer.start();
					b_already_start = true;
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
		});
		
		// 播放结束事件
		mediaPlayer.setOnCompletionListener(new OnCompletionListener()
		{
			// In ring mode new_music_idx stays 0, but play ignores it and reloads ring_song, so
			// the ring repeats. Example with 5 songs, current_id 4 and loop_mode 1: 4+1 = 5 >= 5,
			// so playback wraps to 0. A loop_mode outside 0 to 2 also leaves 0.
			public void onCompletion(MediaPlayer mp)
			{
				int new_music_idx = 0;
				if (b_ring_mode == false)
				{
					if (loop_mode == 1)
					{
						new_music_idx = current_id+1;
						if (new_music_idx >= song_lists.size())
							new_music_idx = 0;
					}
					else if (loop_mode == 0)
					{
						new_music_idx = current_id;
					}
					else if (loop_mode == 2)
					{
						Random random = new Random();
						new_music_idx = random.nextInt(song_lists.size());
					}	
				}
				play(new_music_idx);
			}
		});
		
	}
	/**
	 * The player cannot be used afterwards until init_play builds a new one.
	 */
	static public void destroy()
	{
		mediaPlayer.release();
	}
	/**
	 * The order stop, reset, setDataSource, prepare puts the player back in its idle state before
	 * a new source is set. Each exception is only printed, and flow still reaches prepare. An
	 * empty playlist returns before touching the player.
	 */
	static public void play(int idx)
	{
		if (b_ring_mode)
		{
			// 加载铃声
			if (mediaPlayer.isPlaying())
			{
				 mediaPlayer.stop();
			}
			mediaPlayer.reset();//把各项参数恢复到初始状态
			try
			{
	    		mediaPlayer.setDataSource(ring_song.DATA);
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// 加载音乐
			if (song_lists.size() == 0)
				return;
			
			try
			{
				// Clamps out-of-range indexes by wrapping: with 3 songs, -1 becomes 2 and 3
				// becomes 0. current_id changes before loading, so later getters report the new
				// index even if loading fails.
				current_id = idx;
				
				if (current_id < 0)
					current_id = song_lists.size()-1;
				if (current_id >= song_lists.size())
					current_id = 0;
				
				if (mediaPlayer.isPlaying())
				{
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
				
				Song s = song_lists.get(current_id);
				// A null entry leaves the player reset with no source before prepare.
				if (s != null)
				{
		    		mediaPlayer.setDataSource(s.DATA);
				}
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			// Prepares synchronously; starting is left to the onPrepared listener set in
			// init_play.
			mediaPlayer.prepare();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

    }
	
	/**
	 * Works as a toggle: a playing track is paused, a never-started or stopped track is reloaded
	 * from current_id, and a paused one resumes.
	 */
	static public void pause()
	{
		if(mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
		}
		else
		{
			if (b_already_start == false)
			{
				play(current_id);				
			}
			else
			{
				mediaPlayer.start();				
			}
		}
	}
	static public boolean is_playing()
	{
		return mediaPlayer.isPlaying();
	}

	/**
	 * Acts only while playing, so a paused player keeps b_already_start and pause later resumes it
	 * with start.
	 */
	static public void stop()
	{
		if(mediaPlayer.isPlaying())
		{
			mediaPlayer.stop();
			b_already_start = false;	// 停止后须重新加载
		}
	}
	/**
	 * Wraps to the last song; with 4 songs and current_id 0 the new index is 3.
	 */
	static public void backward()
	{
		int new_music_idx = current_id-1;
		if (new_music_idx < 0)
			new_music_idx = song_lists.size()-1;
		play(new_music_idx);
	}
	/**
	 * Wraps to the first song; with 4 songs and current_id 3 the new index is 0.
	 */
	static public void next()
	{
		int new_music_idx = current_id+1;
		if (new_music_idx >= song_lists.size())
			new_music_idx = 0;
		play(new_music_idx);
	}
	static public void set_volume(float v)
	{
	}
	static public float get_volume()
	{
		return volume;
	}
    /**
     * 切换播放模式 循环（列表播放），单曲循环，随机（乱序循环） 3种
     */
	static public void toggle_loop_mode()
	{
		// A value outside 0 to 2 is left unchanged.
		if (loop_mode == 0)
			loop_mode = 1;
		else if (loop_mode == 1)
			loop_mode = 2;
		else if (loop_mode == 2)
			loop_mode = 0;
	}
	/**
     * 当前音乐标题
     */
	static public String get_current_title()
	{
		// Returns an empty string before any track has started.
		if (mediaPlayer == null) return "";
		if (!b_already_start) return "";
		
		// current_id can exceed the list size after readSongFromDB replaces song_lists with fewer
		// entries, since it leaves current_id as it was.
		if (current_id >= song_lists.size())
			return "";

		return song_lists.get(current_id).TITLE;
	}
	/**
     * 当前音乐艺术家
     */
	static public String get_current_artist()
	{
		if (mediaPlayer == null) return "";
		if (!b_already_start) return "";
		
		if (current_id >= song_lists.size())
			return "";
		
		return song_lists.get(current_id).ARTIST;
	}
	/**
     * 当前音乐播放进度
     */
	static public float get_current_percent()
	{
		// Returns the played fraction from 0 to 1: position 30000 ms of a 120000 ms track gives
		// 0.25; an unknown or zero duration gives 0.
		float value = 0.0f;
		if (mediaPlayer != null && b_already_start)
		{
			int duration = mediaPlayer.getDuration();// 获取总时长
			if (duration > 0)
			{
				long pos = mediaPlayer.getCurrentPosition(); // 获取当前位置
				value = (float)pos / (float)duration;
			}
		}
		return value;
	}
	/**
     * 当前音乐专辑封面
     */
	static public Bitmap get_current_album()
	{
		if (m_context == null)
			return null;
		if (song_lists == null)
			return null;
		if (current_id >= song_lists.size())
			return null;
		
    	// ALBUM_ID is stored as a string and parsed to an int here.
    	int song_id = song_lists.get(current_id)._ID;
    	int song_album_id = Integer.parseInt(song_lists.get(current_id).ALBUM_ID);
		return getArtworkFromFile(m_context,song_id, song_album_id);
	}
	/**
     * 当前播放音乐id
     */
	static public int get_current_id()
	{
		return current_id;
	}
	
    /**
     * A non-negative album id reads the album's art URI, otherwise the per-song art URI is used;
     * both negative throws IllegalArgumentException, which is not caught here. An IOException from
     * opening the descriptor leaves bm null, so missing art returns null.
     */
    private static Bitmap getArtworkFromFile(Context context, long songid, long albumid)
    {
        Bitmap bm = null;
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        if (albumid < 0 && songid < 0)
        {
            throw new IllegalArgumentException("Must specify an album or a song id");
        }
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            FileDescriptor fd = null;
            ParcelFileDescriptor pfd = null;
            if (albumid < 0)
            {
                Uri uri = Uri.parse("content://media/external/audio/media/" + songid + "/albumart");
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null)
                {
                    fd = pfd.getFileDescriptor();
                }
            }
            else
            {
                Uri uri = ContentUris.withAppendedId(sArtworkUri, albumid);
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null)
                {
                    fd = pfd.getFileDescriptor();
                }
            }
            // The first decode only fills the image size into options; the second, with
            // inJustDecodeBounds cleared, decodes the full-size bitmap as ARGB_8888.
            options.inSampleSize = 1;
            // 只进行大小判断
            options.inJustDecodeBounds = true;
            // 调用此方法得到options得到图片大小
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            options.inSampleSize = 1;
            // 现在开始正式读入BitMap数据
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
            if (pfd != null) pfd.close();
        } catch (IOException e)
        {
        }
        return bm;
    }
    
	/**
	 * Builds a new list from the music table through Public.db: column 0 is the row id kept as
	 * db_id and column 1 the media id, matched by linear search against MusicLibrary.song_lists.
	 * Matches are copied into new Song objects so db_id is set without changing library entries;
	 * rows with no match are skipped.
	 */
	static public void readSongFromDB(Context c)
	{
		song_lists = new ArrayList<Song>();
	
		Public.db.open();
		Cursor c_=Public.db.get_all_music_records();
		if (c_ != null && c_.getCount() > 0)
		{
			c_.moveToFirst();
			while (true)
			{
				int id = c_.getInt(0);
				int song_id = c_.getInt(1);
				for (int i = 0; i < MusicLibrary.song_lists.size(); i++)
				{
					Song s = MusicLibrary.song_lists.get(i);
					if (s._ID == song_id)
					{
						Song song = new Song();
						song.db_id = id;
						song._ID = s._ID;
						song.ALBUM = s.ALBUM;
						song.ALBUM_ID = s.ALBUM_ID;
						song.ARTIST = s.ARTIST;
						song.DATA = s.DATA;
						song.DISPLAY_NAME = s.DISPLAY_NAME;
						song.DURATION = s.DURATION;
						song.MIME_TYPE = s.MIME_TYPE;
						song.SIZE = s.SIZE;
						song.TITLE = s.TITLE;
						song.YEAR = s.YEAR;
						song_lists.add(song);
						break;
					}					
				}
				// isLast is checked before moveToNext, so the loop ends after the final row.
				if (c_.isLast() ) break;
				c_.moveToNext();
			}	
		}
		if (c_ != null) c_.close();
		Public.db.close();
		
	}

	/**
	 * Linear search of song_lists by media _ID, not db_id.
	 */
	static public boolean contain_song(int song_id)
	{
		for (int i = 0; i < song_lists.size(); i++)
		{
			Song s = song_lists.get(i);
			
			if (s._ID == song_id)
			{
				return true;
			}
		}
		
		return false;
	}
}
