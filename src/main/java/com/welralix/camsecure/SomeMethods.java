package com.welralix.camsecure;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File, path and image helpers tied to one Context.
 */
final class SomeMethods
{
	private static String mApplicationName;
	private Context context;

	/*
	 * Constructor initialization.
	 */
	SomeMethods(Context context)
	{
		this.context = context;
		// Static, so each new instance overwrites it. It stays null if the label lookup fails, and
		// getFilesPath then contains "null".
		mApplicationName = getApplicationName(context);
	}

	/*
	 * Return path file in internal memory.
	 */
	String localFileName(String name)
	{
		// name is appended without a separator, so it must begin with "/".
		return context.getFilesDir() + name;
	}

	/*
	 * Build absolutely path for save application data.
	 * Structure: /external/DCIM/<Application_Name>/
	 */
	String getFilesPath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() +
			"/" + Environment.DIRECTORY_DCIM + "/" + mApplicationName + "/";
	}

	/*
	 * Return path file in directory: <Application_Name>.
	 */
	String NewFilePath(String name)
	{
		return getFilesPath() + name;
	}

	/*
	 * Return path file with have date by pattern.
	 */
	String createDateFileName()
	{
		// Names have one-second resolution, so two calls within the same second return the same
		// path.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		return getFilesPath() + timeStamp + ".jpeg";
	}

	/*
	 * Create new file by name in catalog: <Application_Name>.
	 */
	File NewFile(String name)
	{
		File f = new File(NewFilePath(name));
		File dir = f.getParentFile();
		// The result of mkdirs is ignored; a failure only shows up when the file is written.
		dir.mkdirs();  // create folders where write files
		return f;
	}

	/*
	 * Save in file; path file and content to string.
	 */
	void writeTextFile(String path, String content)
	{
		try (OutputStream out = new FileOutputStream(path))
		{
			// Encoded with the platform default charset.
			byte data[] = content.getBytes();
			out.write(data, 0, data.length);
			out.flush();
			out.close();
		}
		catch (Exception e) {e.printStackTrace();}
	}

	/*
	 * Read asset file and return its content to string;
	 * input: path to asset file.
	 */
	public String readAssetsFile(String path)
	{
		String text = "";
		try (InputStream stream = context.getAssets().open(path))
		{
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			stream.close();
			text = new String(buffer);
		}
		catch (IOException e) {e.printStackTrace();}
		return text;
	}

	/*
	 * Read application file and return to string.
	 */
	String readTextFile(String path)
	{
		StringBuilder fin = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(path)))
		{
			// Every line gets the separator appended, so the result ends with one even if the file
			// did not. A missing file yields "".
			String ls = System.getProperty("line.separator");
			while (true)
			{
				String buf = reader.readLine();
				if (buf == null)
					break;
				else
				{
					fin.append(buf);
					fin.append(ls);
				}
			}
		}
		catch (IOException e) {e.printStackTrace();}
		return fin.toString();
	}

	/*
	 * Delete all files to catalog path.
	 */
	static void removeDir(String path)
	{
		File dir = new File(path);
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			// Only direct children are deleted. Non-empty subdirectories and the directory itself
			// remain.
			for (String child : children)
			{
				new File(dir, child).delete();
			}
		}
	}

	/*
	 * Return to string application name.
	 */
	private static String getApplicationName(Context context)
	{
		String applicationName = null;
		try
		{
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
		}
		catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
		return applicationName;
	}

	/*
	 * Return to int, rotation picture for __JPG__.
	 */
	static int getOrientation(byte[] jpeg)
	{
		// Returns 0, 90, 180 or 270 degrees. Anything unparseable gives 0.
		if (jpeg == null) {return 0;}
		int offset = 0;
		int length = 0;
		// Walk the JPEG marker segments looking for the APP1 Exif segment.
		while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xff) == 0xff)
		{
			int marker = jpeg[offset] & 0xff;
			// Fill byte.
			if (marker == 0xff) {continue;}
			marker = jpeg[offset++] & 0xff;

			// SOI, TEM: markers without length field.
			if (marker == 0xd8 || marker == 0x01) {continue;}
			// EOI, SOS: no more header segments.
			if (marker == 0xd9 || marker == 0xda)
			{
				break;
			}

			// Read segment length, including length field within, except the marker.
			length = pack(jpeg, offset, 2, false);
			// The length counts its own two bytes, so anything below 2 is malformed.
			if (length < 2 || offset + length > jpeg.length) {return 0;}

			// APP1 segment starting with "Exif\0\0".
			if (marker == 0xe1 && length >= 8 && pack(jpeg, offset + 2, 4, false) == 0x45786966 && pack(jpeg, offset + 6, 2, false) == 0)
			{
				// Skips the length field plus "Exif\0\0", leaving offset at the TIFF header.
				offset += 8;
				length -= 8;
				break;
			}

			// Skip Segment section.
			offset += length;
			length = 0;
		}

		// TIFF header: byte order, then IFD entries searched for the orientation tag.
		if (length > 8)
		{
			int tag = pack(jpeg, offset, 4, false);
			if (tag != 0x49492a00 && tag != 0x4d4d002a) {return 0;}
			boolean littleEndian = (tag == 0x49492a00);

			// IFD offset plus 2 for its entry-count field. Anything under 10 would point inside
			// the 8-byte header.
			int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
			if (count < 10 || count > length) {return 0;}
			offset += count;
			length -= count;

			// Entry count sits in the two bytes just before the first entry.
			count = pack(jpeg, offset - 2, 2, littleEndian);
			while (count-- > 0 && length >= 12)
			{
				tag = pack(jpeg, offset, 2, littleEndian);
				if (tag == 0x0112)
				{
					// Each entry is 12 bytes: tag 2, type 2, count 4, then the value at offset 8.
					int orientation = pack(jpeg, offset + 8, 2, littleEndian);
					switch (orientation)
					{
						case 8:
							return 270;
						case 3:
							return 180;
						case 6:
							return 90;
					}
					return 0;
				}
				offset += 12;
				length -= 12;
			}
		}
		return 0;
	}

	/**
	 * Reads length bytes (at most 4) as an unsigned number. For bytes 0x12 0x34, big-endian gives
	 * 0x1234 and little-endian gives 0x3412.
	 */
	private static int pack(byte[] bytes, int offset, int length, boolean littleEndian)
	{
		int step = 1;
		if (littleEndian)
		{
			offset += length - 1;
			step = -1;
		}

		int value = 0;
		while (length-- > 0)
		{
			value = (value << 8) | (bytes[offset] & 0xff);
			offset += step;
		}
		return value;
	}

	/*
	 * Return to int, rotation.
	 */
	static int getOrientation(Context context, Uri photoUri)
	{
		return Integer.parseInt(getOrientationFromUri(context, photoUri));
	}

	private static String getOrientationFromUri(Context context, Uri photoUri)
	{
		Cursor cursor = null;
		try
		{
			String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
			cursor = context.getContentResolver().query(photoUri, orientationColumn, null, null, null);
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
			cursor.moveToFirst();
			return cursor.getString(columnIndex);
		}
		finally {if (cursor != null) cursor.close();}
	}

	/*
	 * Return to bitmap picture rotate.
	 */
	static Bitmap rotateBitmap(Bitmap source, int orientation)
	{
		// Accepts EXIF codes 0–8 or degrees of 90 and above. Degree values match no case and are
		// applied by postRotate.
		Matrix matrix = new Matrix();
		switch (orientation)
		{
			case 0:
			case 1:
				return source;
			case 2:
				matrix.setScale(-1f, 1f);
				break;
			case 3:
				matrix.setRotate(180f);
				break;
			case 4:
				matrix.setRotate(180f);
				matrix.postScale(-1f, 1f);
				break;
			case 5:
				matrix.setRotate(90f);
				matrix.postScale(-1f, 1f);
				break;
			case 6:
				matrix.setRotate(90f);
				break;
			case 7:
				matrix.setRotate(-90f);
				matrix.postScale(-1f, 1f);
				break;
			case 8:
				matrix.setRotate(-90f);
				break;
		}
		if (orientation >= 90) {matrix.postRotate(orientation);}
		try
		{
			// The source is recycled only on success. On OutOfMemoryError, null is returned and
			// the source is left intact.
			Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			source.recycle();
			return bmRotated;
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			return null;
		}
	}

	static Bitmap resizeImage(Bitmap source, int maxWidth) {
		int width = source.getWidth();
		if (width > maxWidth)
		{
			int height = source.getHeight();
			// Keeps aspect ratio: 1280x720 with maxWidth 640 gives 640x360. The source is recycled
			// only when scaled.
			Bitmap bitmap = Bitmap.createScaledBitmap(source, maxWidth, Math.round(maxWidth * ((float) height / width)), false);
			source.recycle();
			return bitmap;
		}
		else
			return source;
	}

	/*
	 * Metod; convert to gray bitmap-picture.
	 */
	static Bitmap toGrayscale(Bitmap source)
	{
		int height = source.getHeight();
		// The result is always ARGB_8888 and the source is not recycled.
		Bitmap res = Bitmap.createBitmap(source.getWidth(), height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(res);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		c.drawBitmap(source, 0, 0, paint);
		return res;
	}

}
