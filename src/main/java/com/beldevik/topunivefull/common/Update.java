/*
 * Checks for and downloads app updates over HTTP from the base URL in the update_server string, on
 * background threads. Results are reported by broadcasts, and the outcomes are left in
 * file_version and file_download_path. check_version must run first, because it stores the Context
 * that start_update and both threads use. BROADCAST_CHECK_COMPLETE and BROADCAST_DOWN_COMPLETE are
 * sent whether or not the work succeeded, so receivers inspect the fields to learn the result.
 */
package com.beldevik.topunivefull.common;

import android.content.Context;
import android.content.Intent;

import com.beldevik.topunivefull.Public;
import com.beldevik.topunivefull.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 从厂家服务器升级程序; 服务器地址为设置 R.string.update_server
public class Update
{
	public String file_version = "";		// 服务器上的版本, 检查成功前为 ""
	public String file_download_path = "";
	private boolean b_downloading = false;
	private Context context;

	public void check_version(Context c)
	{
		context = c;
		final String url = c.getString(R.string.update_server) + "version.txt";
		new Thread()
		{
			public void run()
			{
				try
				{
					HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try (InputStream in = conn.getInputStream())
					{
						byte[] buf = new byte[256];
						int n;
						while ((n = in.read(buf)) > 0)
							out.write(buf, 0, n);
					}
					String ver = out.toString("UTF-8").trim();
					// The parse only validates the text, and its result is discarded. "1.2" is
					// accepted, while non-numeric text throws, leaving file_version unchanged.
					Float.parseFloat(ver);
					file_version = ver;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				context.sendBroadcast(new Intent("BROADCAST_CHECK_COMPLETE"));
			}
		}.start();
	}

	public void start_update()
	{
		b_downloading = true;
		final String url = context.getString(R.string.update_server) + "TopuniveFull.apk";
		final String path = Public.sd_path + "/TopuniveFull.apk";
		new Thread()
		{
			public void run()
			{
				try
				{
					HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
					// getContentLength returns -1 when the length is unknown, and then every
					// reported percent is 0.
					int total = conn.getContentLength();
					new File(Public.sd_path).mkdirs();
					try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(path))
					{
						byte[] buf = new byte[4096];
						int n, count = 0, last_percent = -1;
						while ((n = in.read(buf)) > 0)
						{
							out.write(buf, 0, n);
							count += n;
							// The long arithmetic keeps count * 100 from overflowing an int for
							// large files. For example, 2,000,000 bytes of an 8,000,000-byte file
							// gives 25.
							int percent = total > 0 ? (int)(count * 100L / total) : 0;
							// A percent is sent only when it changes and stays below 100, so there
							// are at most 100 progress broadcasts. Completion is signalled by
							// BROADCAST_DOWN_COMPLETE instead.
							if (percent != last_percent && percent < 100)
							{
								last_percent = percent;
								Intent intent = new Intent("BROADCAST_DOWN_PERCENT");
								intent.putExtra("PERCENT", percent);
								context.sendBroadcast(intent);
							}
						}
					}
					// Reached only after the whole stream has been copied and both streams have
					// closed without an exception.
					file_download_path = path;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					new File(path).delete();	// 不留下不完整的文件
				}
				b_downloading = false;
				context.sendBroadcast(new Intent("BROADCAST_DOWN_COMPLETE"));
			}
		}.start();
	}

	public boolean is_downloading()
	{
		return b_downloading;
	}
}
