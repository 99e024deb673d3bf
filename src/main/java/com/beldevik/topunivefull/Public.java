/*
 * Holds app-wide static state that activities, services and the communication code read and write
 * directly. This covers the database helper, the alarm and scene collections, the sleep timer, and
 * the alarm or scene being edited. It also holds the lamp values last reported by
 * Comm.read_packets, UI flags and settings. Alongside this state are small helpers for time,
 * files, bitmaps, dialogs, toasts, touch hit-testing, lamp-name checks and switching the UI
 * language. Nothing here is synchronized, so fields written off the main thread are read without
 * locks.
 */
package com.beldevik.topunivefull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.beldevik.topunivefull.common.Clock;
import com.beldevik.topunivefull.common.Clocks;
import com.beldevik.topunivefull.common.DbHelper;
import com.beldevik.topunivefull.common.Scene;
import com.beldevik.topunivefull.common.Scenes;
import com.beldevik.topunivefull.common.SleepTimer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class Public
{
	public enum EDIT_TYPE { Add, Edit }

	public static DbHelper db;
	public static Clocks clocks;
	public static Scenes scenes;
	public static SleepTimer sleep_timer;
	public static Clock tmp_clock;			// 正在编辑的闹钟
	public static Scene tmp_scene;			// 正在编辑的场景
	public static EDIT_TYPE edit_type;

	/**
	 * Set from lamp packets by Comm.read_packets, by command 2 alone and by command 4 together
	 * with value_cold.
	 */
	public static int value_warm;			// 暖光 (台灯的值 0..128)
	/**
	 * Set by lamp command 3, or by the third byte of command 4.
	 */
	public static int value_cold;			// 冷光
	/**
	 * Set by lamp command 1.
	 */
	public static int value_switch;			// 开关
	public static int value_scene;
	public static int min_brightness_value = 6;
	public static boolean b_lamp_on;
	public static boolean b_ui_showing;
	public static boolean b_ui_loading;
	public static boolean b_force_quit;		// 关闭子界面回到主界面
	public static boolean b_force_quit_app;	// 重启程序
	public static int i_force_page;
	public static int main_page;			// 0 灯光, 1 音乐
	public static int led_page;				// 0 灯光, 1 场景, 2 闹钟
	public static boolean require_update_main;
	public static boolean require_update_setting;
	public static int equalizer;
	public static int language;				// 0 简体中文, 1 English
	public static Toast toast_msg;
	/**
	 * Computed once when the class loads and recomputed by sd_mounted. Update.start_update saves
	 * the downloaded APK in this directory.
	 */
	public static String sd_path = Environment.getExternalStorageDirectory().getPath() + "/TopuniveFull";

	public static final int COLOR_TEXT_SCENE = 0xffffffff;
	public static final int COLOR_TEXT_SCENE_HL = 0xffffd060;
	public static final int COLOR_TEXT_HIGHLIGHT = 0xff2a8fd6;

	/**
	 * Builds a new Calendar in the default time zone at each call, so the tests move the service's
	 * notion of time with TimeZone.setDefault.
	 */
	public static int get_hour()
	{
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}
	public static int get_minute()
	{
		return Calendar.getInstance().get(Calendar.MINUTE);
	}
	// 1 = 星期一 .. 7 = 星期日
	public static int get_week()
	{
		int d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from Sunday (1) to Saturday (7). Monday (2) becomes 1 and Saturday (7)
		// becomes 6, while Sunday becomes 7. This matches Clock.repeat, whose bit 0 is Monday.
		return d == Calendar.SUNDAY ? 7 : d - 1;
	}
	public static long get_1970_ms()
	{
		return System.currentTimeMillis();
	}

	// 同时取当前外部存储上的程序目录
	public static boolean sd_mounted()
	{
		// The path is refreshed before the state check, so callers get the current directory even
		// when storage is not mounted.
		sd_path = Environment.getExternalStorageDirectory().getPath() + "/TopuniveFull";
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	public static boolean file_delete(String path)
	{
		return new File(path).delete();
	}
	public static boolean file_rename(String from, String to)
	{
		return new File(from).renameTo(new File(to));
	}
	public static boolean file_exist(String path)
	{
		return new File(path).exists();
	}
	public static void bmp_to_file(Bitmap bmp, String path)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(path);
			// PNG is lossless, so the quality argument of 100 has no effect on the output. An
			// IOException is only printed, and the caller gets no result either way.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	public static Bitmap bitmapZoom(Bitmap bmp, int w, int h)
	{
		return Bitmap.createScaledBitmap(bmp, w, h, true);
	}
	public static Drawable get_drawable_from_file(String path)
	{
		return Drawable.createFromPath(path);
	}

	public static void ShowInfo(String title, String msg, Context ctx)
	{
		show_dialog(android.R.drawable.ic_dialog_info, title, msg, ctx);
	}
	public static void ShowAlert(String title, String msg, Context ctx)
	{
		show_dialog(android.R.drawable.ic_dialog_alert, title, msg, ctx);
	}
	/**
	 * The OK button has no listener, so tapping it just dismisses the dialog.
	 */
	private static void show_dialog(int icon, String title, String msg, Context ctx)
	{
		new AlertDialog.Builder(ctx)
		.setIcon(icon)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(ctx.getString(R.string.ok), null)
		.show();
	}
	public static void ShowToast(Context ctx, String msg)
	{
		// Cancelling the previous toast makes a new message replace the one on screen instead of
		// queueing behind it.
		if (toast_msg != null)
			toast_msg.cancel();
		toast_msg = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		toast_msg.show();
	}

	public static String getAppVersionName(Context ctx)
	{
		try
		{
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// An empty string stands for a package that could not be found.
			return "";
		}
	}

	// 触摸点(屏幕坐标)是否在控件上
	public static boolean on_control(View view, int x, int y)
	{
		if (view == null)
			return false;
		int[] pos = new int[2];
		view.getLocationOnScreen(pos);
		// x and y are screen coordinates, and the right and bottom edges are exclusive. For
		// example, a view at (100, 200) that is 50 wide accepts x from 100 to 149.
		return x >= pos[0] && x < pos[0] + view.getWidth()
			&& y >= pos[1] && y < pos[1] + view.getHeight();
	}

	public static boolean is_first_letter(String name)
	{
		// An empty name fails; otherwise only an ASCII letter as the first character passes.
		if (name.length() == 0)
			return false;
		char c = name.charAt(0);
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
	// 台灯名称按单字节发送: 字母, 数字, '-' 和 '_'
	public static boolean is_valid_bt_name(String name)
	{
		// An empty name passes, because the loop never runs.
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'))
				return false;
		}
		return true;
	}

	public static void switch_language(Context ctx)
	{
		// Only language 1 selects English; any other value selects Simplified Chinese.
		Locale locale = language == 1 ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
		Locale.setDefault(locale);
		Resources res = ctx.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
		// 内置场景的名称随语言
		if (scenes != null)
			scenes.load_from_db();
	}
}
