package com.hh.frame.dbmg.imp.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import de.siegmar.fastcsv.reader.CsvParser;

/**
 * Imports one CSV data file through an insert SQL. run() imports on the caller's thread; hand
 * the object to a Thread to import on its own, and stop() to end it early.
 */
public abstract class AbsImpCsv implements Runnable
{
	/** The stat file's content once the import is done. */
	public static final String DONE_STAT = "done";

	protected Connection conn;
	protected File csv;
	protected List<Enum<?>> dataTypes;
	/** Masking tools keyed by 1-based column. */
	protected Map<Integer, Object> maskIndexObjMap;
	protected String insertSql;
	/** Holds the rows handled so far, or DONE_STAT; none when null. */
	protected File statFile;
	protected int commitLineNum;

	protected PreparedStatement ps;
	protected CsvParser csvParser;
	protected File datFile;
	protected File maskDatFile;
	/** Rows handled so far. */
	protected int currentRow;
	protected boolean suc;
	protected volatile boolean receStop;
	/** 1-based rows that are not imported. */
	protected List<Integer> excludeCsvRowIndexs = new ArrayList<Integer>();
	/** A field that is this text, after trimming, is SQL NULL. */
	protected String null_flag = "\\N";
	protected List<InputStream> objNeedClose = new ArrayList<InputStream>();
	protected ImpInfo info = new ImpInfo();

	public AbsImpCsv(Connection conn, File csv, List<Enum<?>> dataTypes,
			Map<Integer, Object> maskMap, String insertSql, File statFile, int cmtLineNum)
	{
		this.conn = conn;
		this.csv = csv;
		this.dataTypes = dataTypes;
		this.maskIndexObjMap = maskMap;
		this.insertSql = insertSql;
		this.statFile = statFile;
		this.commitLineNum = cmtLineNum;
	}

	protected abstract void doImp();

	public void run()
	{
		doImp();
	}

	public void stop()
	{
		receStop = true;
	}

	public boolean isSuc()
	{
		return suc;
	}

	public List<String> getErrs()
	{
		return info.errs;
	}

	public void setExcludeCsvRowIndexs(List<Integer> excludeCsvRowIndexs)
	{
		this.excludeCsvRowIndexs = excludeCsvRowIndexs;
	}

	protected boolean isDone(String stat)
	{
		return DONE_STAT.equals(stat);
	}

	/**
	 * Executes the batch, commits it, and keeps the rows handled in the stat file, so that a
	 * later run resumes after them.
	 */
	protected void doCommit() throws SQLException, IOException
	{
		ps.executeBatch();
		conn.commit();
		closeStreams();
		if (statFile != null)
		{
			FileUtils.writeStringToFile(statFile, String.valueOf(currentRow), "UTF-8");
		}
	}

	protected void writeDoneStat() throws IOException
	{
		if (statFile != null)
		{
			FileUtils.writeStringToFile(statFile, DONE_STAT, "UTF-8");
		}
	}

	/**
	 * The file beside datFile that LOB masking writes the masked values to.
	 */
	protected File getMaskDatFile()
	{
		return new File(datFile.getPath() + ".mask");
	}

	private void closeStreams()
	{
		for (InputStream in : objNeedClose)
		{
			IOUtils.closeQuietly(in);
		}
		objNeedClose.clear();
	}

	protected void closeAll()
	{
		closeStreams();
		IOUtils.closeQuietly(csvParser);
		if (ps != null)
		{
			try
			{
				ps.close();
			} catch (SQLException e)
			{
				info.addErr(e);
			}
		}
	}

	/**
	 * Collects the errors of an import.
	 */
	public static class ImpInfo
	{
		protected List<String> errs = new ArrayList<String>();

		public void addErr(String err)
		{
			errs.add(err);
		}

		public void addErr(Exception e)
		{
			errs.add(String.valueOf(e));
		}
	}
}
