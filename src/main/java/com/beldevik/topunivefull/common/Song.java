/*
 * Plain track record; _ID matches library entries, DATA is the played path, db_id the playlist
 * row.
 */
package com.beldevik.topunivefull.common;

public class Song
{
	public int db_id;
	public int _ID;	
	public String DATA;
	public String DISPLAY_NAME;
	public String TITLE;
	public String YEAR;
	public String DURATION;
	public String SIZE;
	public String ARTIST;
	public String ALBUM;
	public String ALBUM_ID;
	public String MIME_TYPE;
}
