/*
 * Keeps game media in the app's private file storage: download copies a remote movie or sound file
 * there under the same name, readBitmap and readRaw open stored files, and delete removes one.
 * readRaw's stream is shared across calls, so each call closes the one before.
 */
package jp.peldavio.dorakenbrowser2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class LocalFiles
{
	public static void download(Context context, String fileName)
	{
		InputStream is = null;
		OutputStream os = null;
		String url = "http://cdn.game-site.example/";

		// A name such as "op.mp4" comes from the movie folder; any other name comes from the sound
		// folder.
		if (fileName.contains(".mp4"))
		{
			url = url + "movie/" + fileName;
		}
		else
		{
			url = url + "sound/" + fileName;
		}

		try
		{
			URL u = new URL(url);
			is = u.openStream();
			// Mode 0 is private mode, which replaces an existing file of that name.
			os = context.openFileOutput(fileName, 0);

			byte[] buff = new byte[4096];
			int size = 0;

			// read returns -1 only at end of stream.
			while ((size = is.read(buff)) >= 0)
			{
				os.write(buff, 0, size);
			}

			os.flush();
			os.close();
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			try
			{
				if (os != null) os.close();
				if (is != null) is.close();
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}

			// Removes any partly written file after a failure.
			context.deleteFile(fileName);
		}
	}
	
	public static Bitmap readBitmap(Context context, String fileName)
	{
		Bitmap bitmap = null;

		try
		{
			FileInputStream is = context.openFileInput(fileName);
			// decodeStream also yields null for undecodable bytes, so callers must check for null.
			bitmap = BitmapFactory.decodeStream(is);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return bitmap;
	}
	
	/** the stream behind the descriptor readRaw last handed out: open while that descriptor is read, closed by the next call */
	private static FileInputStream rawStream;

	public static FileDescriptor readRaw(Context context, String fileName)
	{
		FileDescriptor fd = null;

		try
		{
			// This invalidates the descriptor from the previous call.
			if (rawStream != null) rawStream.close();
			rawStream = context.openFileInput(fileName);
			fd = rawStream.getFD();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return fd;
	}

	public static void delete(Context context, String fileName)
	{
		context.deleteFile(fileName);
	}
}
