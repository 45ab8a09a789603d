package com.hh.frame.common.util.db.lob;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class LobUtil
{
	/**
	 * The length bytes at offset of the file, as UTF-8 text.
	 */
	public static String getStringFromFile(File file, long offset, int length)
			throws IOException
	{
		byte[] buf = new byte[length];
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try
		{
			raf.seek(offset);
			raf.readFully(buf);
		} finally
		{
			raf.close();
		}
		return new String(buf, StandardCharsets.UTF_8);
	}
}
