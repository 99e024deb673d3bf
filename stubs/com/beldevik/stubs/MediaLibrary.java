/*
 * Serves the files of one folder through a ContentProvider registered under the "media" authority.
 */
package com.beldevik.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the phone's media library (MediaStore), which Robolectric does not have. It answers queries for
 * content://media/external/... from one folder that the caller names: audio files (WAV, read with javax.sound) are the
 * songs, all in one album, "Artist - Title.wav" naming the artist; PNG and JPEG files are the pictures; cover.png is
 * the album art. Robolectric's MediaPlayer is told each song's real duration.
 */
public class MediaLibrary extends ContentProvider
{
	private static File folder;

	/** Serves the files of this folder as the phone's media. */
	public static void serve(File dir) throws Exception
	{
		folder = dir;
		Robolectric.setupContentProvider(MediaLibrary.class, "media");
		for (File f : files(".wav"))
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
				new ShadowMediaPlayer.MediaInfo(duration_ms(f), 0));
	}

	private static List<File> files(String... endings)
	{
		List<File> found = new ArrayList<File>();
		File[] all = folder.listFiles();
		if (all == null)
			return found;
		Arrays.sort(all);
		for (File f : all)
			for (String e : endings)
				if (f.getName().toLowerCase().endsWith(e) && !f.getName().equals("cover.png"))
					found.add(f);
		return found;
	}

	private static int duration_ms(File f)
	{
		try (AudioInputStream in = AudioSystem.getAudioInputStream(f))
		{
			AudioFormat fmt = in.getFormat();
			return (int)(in.getFrameLength() * 1000 / fmt.getFrameRate());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	// content://media/external/audio/media and content://media/external/images/media[/id]
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
	{
		boolean audio = uri.getPath().contains("/audio/");
		List<File> list = audio ? files(".wav") : files(".png", ".jpg", ".jpeg");
		MatrixCursor c = new MatrixCursor(projection);
		String wanted = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
		for (int i = 0; i < list.size(); i++)
		{
			File f = list.get(i);
			String id = String.valueOf(i + 1);
			if (wanted != null && !wanted.equals(id))
				continue;
			String name = f.getName().substring(0, f.getName().lastIndexOf('.'));
			int dash = name.indexOf(" - ");
			Object[] row = new Object[projection.length];
			for (int k = 0; k < projection.length; k++)
			{
				switch (projection[k])
				{
					case "_id": row[k] = id; break;
					case "_data": row[k] = f.getPath(); break;
					case "_display_name": row[k] = f.getName(); break;
					case "title": row[k] = dash < 0 ? name : name.substring(dash + 3); break;
					case "artist": row[k] = dash < 0 ? "<unknown>" : name.substring(0, dash); break;
					case "album": row[k] = folder.getName(); break;
					case "album_id": row[k] = "1"; break;
					case "duration": row[k] = String.valueOf(duration_ms(f)); break;
					case "_size": row[k] = String.valueOf(f.length()); break;
					case "mime_type": row[k] = audio ? "audio/x-wav" : f.getName().endsWith(".png") ? "image/png" : "image/jpeg"; break;
				}
			}
			c.addRow(row);
		}
		return c;
	}

	// content://media/external/audio/albumart/1: the folder's cover.png
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		File cover = new File(folder, "cover.png");
		if (!uri.getPath().contains("/albumart") || !cover.exists())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Nothing is stored and null is returned, unlike the real MediaStore, which adds the row
		// and returns its URI.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return 0;
	}
}
