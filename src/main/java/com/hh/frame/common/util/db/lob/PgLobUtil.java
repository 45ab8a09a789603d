package com.hh.frame.common.util.db.lob;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

public class PgLobUtil
{
	/**
	 * Binds the length bytes at offset of the file as a binary stream, and returns the stream,
	 * which has to stay open until the statement executes.
	 */
	public static InputStream setBlob(PreparedStatement ps, int index, String path,
			long offset, long length) throws IOException, SQLException
	{
		InputStream in = new FileInputStream(path);
		IOUtils.skipFully(in, offset);
		ps.setBinaryStream(index, in, length);
		return in;
	}

	/**
	 * RAW values are stored as bytea, as BLOB values are.
	 */
	public static InputStream setRAW(PreparedStatement ps, int index, String path,
			long offset, long length) throws IOException, SQLException
	{
		return setBlob(ps, index, path, offset, length);
	}
}
