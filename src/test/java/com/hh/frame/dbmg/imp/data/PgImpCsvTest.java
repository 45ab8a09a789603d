/*
 * Runs PgImpCsv imports against a live PostgreSQL database and checks what they leave in the
 * tables. Each test recreates its tables with exec and writes t.csv in a temporary folder with
 * write. It then builds an importer with imp and runs it through run, which rolls back afterwards
 * so that rows only sees what the importer committed. tool and StarMask provide masking tools for
 * the MaskTool, HHMaskTool and LobMaskTool interfaces. The expected rows are compared as text,
 * joined with bars.
 */
package com.hh.frame.dbmg.imp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.dbmg.exp.data.seltype.PgSelType;
import com.hh.frame.mask.HHMaskTool;
import com.hh.frame.mask.LobMaskTool;
import com.hh.frame.mask.MaskTool;

/**
 * Runs imports against the PostgreSQL that .ci/pg.sh starts, or the one PG_URL names.
 */
public class PgImpCsvTest
{
	/**
	 * One connection per test with autocommit off, shared by the helpers and the importer, so
	 * every commit and rollback here also ends the importer's transaction.
	 */
	Connection conn;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File csv;
	/**
	 * Masking tools keyed by 1-based column; empty unless a test fills it before running.
	 */
	Map<Integer, Object> masks = new HashMap<Integer, Object>();

	@Before
	public void setUp() throws SQLException
	{
		String url = System.getenv("PG_URL");
		// In the default URL, stringtype=unspecified lets the server infer the type of values
		// bound as strings.
		conn = DriverManager.getConnection(url != null ? url
				: "jdbc:postgresql://127.0.0.1:5432/imp?user=imp&password=imp&stringtype=unspecified");
		conn.setAutoCommit(false);
		csv = new File(tmp.getRoot(), "t.csv");
	}

	@After
	public void tearDown() throws SQLException
	{
		conn.close();
	}

	void exec(String... sqls) throws SQLException
	{
		// A failed statement leaves a PostgreSQL transaction aborted, and later statements fail
		// until it ends, so the transaction is rolled back first; the commit keeps the tables when
		// run later rolls back.
		conn.rollback();
		Statement st = conn.createStatement();
		for (String sql : sqls)
		{
			st.execute(sql);
		}
		st.close();
		conn.commit();
	}

	void write(String... rows) throws IOException
	{
		FileUtils.writeLines(csv, "UTF-8", Arrays.asList(rows));
	}

	PgImpCsv imp(String sql, File stat, int cmt, PgSelType... types)
	{
		return new PgImpCsv(conn, csv, Arrays.<Enum<?>>asList(types), masks, sql, stat, cmt);
	}

	PgImpCsv run(PgImpCsv imp) throws SQLException
	{
		imp.run();
		// Drops whatever the importer left uncommitted, so the assertions see only rows it
		// committed.
		conn.rollback();
		return imp;
	}

	List<String> rows(String sql) throws SQLException
	{
		List<String> rows = new ArrayList<String>();
		ResultSet rs = conn.createStatement().executeQuery(sql);
		while (rs.next())
		{
			List<String> cols = new ArrayList<String>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			{
				// String.valueOf turns SQL NULL into the text null, which lets the expected rows
				// tell NULL from an empty string (nothing between two bars).
				cols.add(String.valueOf(rs.getString(i)));
			}
			rows.add(StringUtils.join(cols, "|"));
		}
		rs.close();
		return rows;
	}

	/**
	 * The tool's output is out with each $ replaced by the value, e.g. "<$>" on abc gives <abc>;
	 * expression tools pass an out such as upper(?) that has no $.
	 */
	static MaskTool tool(final BuzType type, final String out)
	{
		return new MaskTool()
		{
			public BuzType getBuzType()
			{
				return type;
			}

			public String mask(String value)
			{
				return out.replace("$", value);
			}
		};
	}

	/** Writes as many stars as the value is long, and with data files the same to the mask file. */
	static class StarMask implements HHMaskTool, LobMaskTool
	{
		File dat;
		File maskDat;

		public void setDataFile(File datFile, File maskDatFile)
		{
			dat = datFile;
			maskDat = maskDatFile;
		}

		/**
		 * With no data file set it masks the value itself, e.g. jkl becomes ***; after setDataFile
		 * the value is read as an offset_length position.
		 */
		public String mask(String value) throws IOException
		{
			return dat == null ? StringUtils.repeat('*', value.length()) : mask(dat, maskDat, value);
		}

		/**
		 * Only the length part of pos is used: that many stars are appended, and the returned
		 * offset is the mask file's length before the append, so it points at the new stars.
		 */
		public String mask(File datFile, File maskDatFile, String pos) throws IOException
		{
			String len = pos.split("_")[1];
			long offset = maskDatFile.length();
			FileUtils.writeStringToFile(maskDatFile,
					StringUtils.repeat('*', Integer.parseInt(len)), "UTF-8", true);
			return offset + "_" + len;
		}
	}

	/**
	 * Row 2 has \N in every column but the first and n; " \N " with spaces must still be NULL, and
	 * the quoted empty field in n must stay an empty string.
	 */
	@Test
	public void typedColumnsAndNullMarker() throws Exception
	{
		exec("drop table if exists t", "drop type if exists mood",
				"create type mood as enum ('x', 'y')",
				"create table t (a int8, b numeric, c float8, d date, e time, f timestamp, g money,"
						+ " h varbit, i inet, j uuid, k json, l text[], m int[], n text, o mood)");
		write("1,2.5,1.5,2020-01-02,03:04:05,2020-01-02 03:04:05,1.25,101,10.0.0.1,"
				+ "a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11,\"{\"\"a\"\":1}\",\"{a,b c}\",\"{{1,2},{3,4}}\",hi,y",
				"2,\\N,\\N,\\N,\\N,\\N,\\N,\\N,\\N,\\N,\\N,\\N, \\N ,\"\",\\N");
		PgImpCsv imp = run(imp("insert into t values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", null, 10,
				PgSelType.INT8, PgSelType.NUMERIC, PgSelType.DOUBLE, PgSelType.DATE, PgSelType.TIME,
				PgSelType.TIMESTAMP, PgSelType.MONEY, PgSelType.BIT, PgSelType.INET, PgSelType.UUID,
				PgSelType.JSON, PgSelType.ARRAY, PgSelType.ARRAY, PgSelType.TEXT, PgSelType.ENUM));
		assertEquals(new ArrayList<String>(), imp.getErrs());
		assertTrue(imp.isSuc());
		// money is cast to numeric because its text form follows the server's locale; l shows
		// PostgreSQL quoting the element that holds a space.
		assertEquals(Arrays.asList(
				"1|2.5|1.5|2020-01-02|03:04:05|2020-01-02 03:04:05|1.25|101|10.0.0.1|"
						+ "a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11|{\"a\":1}|{a,\"b c\"}|{{1,2},{3,4}}|hi|y",
				"2|null|null|null|null|null|null|null|null|null|null|null|null||null"),
				rows("select a,b,c,d,e,f,g::numeric,h,i,j,k,l,m,n,o from t order by a"));
	}

	@Test
	public void lobColumnsFromDatFile() throws Exception
	{
		exec("drop table if exists l", "create table l (a int8, c text, b bytea, r bytea)");
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "t.dat"), "héllo", "UTF-8");
		// Positions count UTF-8 bytes of héllo, where é takes two: 0_6 is the whole text, 1_2 is
		// é's bytes c3 a9, and 4_2 is lo (6c 6f); row 2's 0_0 is expected to give empty CLOB and
		// BYTEA but NULL for RAW, and blank fields give NULL.
		write("1,0_6,1_2,4_2", "2,0_0,0_0,0_0", "3, , ,");
		PgImpCsv imp = run(imp("insert into l values (?,?,?,?)", null, 10, PgSelType.INT8,
				PgSelType.CLOB, PgSelType.BYTEA, PgSelType.RAW));
		assertTrue(imp.isSuc());
		assertEquals(Arrays.asList("1|héllo|c3a9|6c6f", "2|||null", "3|null|null|null"),
				rows("select a, c, encode(b, 'hex'), encode(r, 'hex') from l order by a"));
	}

	@Test
	public void staticAndExpressionMasking() throws Exception
	{
		exec("drop table if exists m", "create table m (a text, b text, c text, d text)");
		write("abc,def,ghi,jkl");
		masks.put(1, tool(BuzType.mask, "<$>"));
		masks.put(2, tool(BuzType.expression, "upper(?)"));
		masks.put(3, tool(BuzType.expression, "'fixed'"));
		masks.put(4, new StarMask());
		// Column 2's expression keeps a ? so its value is bound into upper(?); column 3's has
		// none, so ghi is not bound and the SQL's 'fixed' is stored, leaving three placeholders
		// for four fields.
		PgImpCsv imp = run(imp("insert into m values (?, upper(?), 'fixed', ?)", null, 10,
				PgSelType.TEXT, PgSelType.TEXT, PgSelType.TEXT, PgSelType.TEXT));
		assertTrue(imp.isSuc());
		assertEquals(Arrays.asList("<abc>|DEF|fixed|***"), rows("select * from m"));
	}

	@Test
	public void lobMasking() throws Exception
	{
		exec("drop table if exists l", "create table l (c text, b bytea)");
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "t.dat"), "hello", "UTF-8");
		write("0_5,1_3");
		masks.put(1, new StarMask());
		masks.put(2, new StarMask());
		PgImpCsv imp = run(imp("insert into l values (?,?)", null, 10, PgSelType.CLOB,
				PgSelType.BYTEA));
		assertTrue(imp.isSuc());
		// Both stored values are stars of the original lengths, 5 and 3, rather than the bytes of
		// t.dat.
		assertEquals(Arrays.asList("*****|2a2a2a"), rows("select c, encode(b, 'hex') from l"));
	}

	@Test
	public void commitsEveryNRowsAndResumesFromStatFile() throws Exception
	{
		exec("drop table if exists c", "create table c (a int8)");
		File stat = new File(tmp.getRoot(), "t.stat");
		write("1", "2", "3", "x", "5");
		// With a commit every 2 rows, x fails as an int8 in row 4; rows 1 and 2 are committed and
		// the stat file holds 2, while row 3 is not kept.
		PgImpCsv first = run(imp("insert into c values (?)", stat, 2, PgSelType.INT8));
		assertFalse(first.isSuc());
		assertEquals(1, first.getErrs().size());
		assertEquals("2", FileUtils.readFileToString(stat, "UTF-8"));
		assertEquals(Arrays.asList("1", "2"), rows("select a from c order by a"));

		write("1", "2", "3", "4", "5");
		// The rerun resumes after the 2 recorded rows, importing 3 to 5 from the rewritten file.
		assertTrue(run(imp("insert into c values (?)", stat, 2, PgSelType.INT8)).isSuc());
		assertEquals(AbsImpCsv.DONE_STAT, FileUtils.readFileToString(stat, "UTF-8"));
		assertEquals(Arrays.asList("1", "2", "3", "4", "5"), rows("select a from c order by a"));

		write("6");
		// A done stat file makes the next run succeed without importing, even from a new file.
		assertTrue(run(imp("insert into c values (?)", stat, 2, PgSelType.INT8)).isSuc());
		assertEquals(5, rows("select a from c").size());
	}

	@Test
	public void excludedRowsAreSkipped() throws Exception
	{
		exec("drop table if exists c", "create table c (a int8)");
		write("1", "2", "3", "4");
		PgImpCsv imp = imp("insert into c values (?)", null, 2, PgSelType.INT8);
		// Excluded indexes are 1-based CSV rows, so excluding 2 and 4 leaves 1 and 3.
		imp.setExcludeCsvRowIndexs(Arrays.asList(2, 4));
		assertTrue(run(imp).isSuc());
		assertEquals(Arrays.asList("1", "3"), rows("select a from c order by a"));
	}

	@Test
	public void stopRollsBackAndIsNotDone() throws Exception
	{
		exec("drop table if exists c", "create table c (a text)");
		File stat = new File(tmp.getRoot(), "t.stat");
		write("1", "2", "3", "4");
		final PgImpCsv imp = imp("insert into c values (?)", stat, 10, PgSelType.TEXT);
		masks.put(1, new MaskTool()
		{
			public BuzType getBuzType()
			{
				return BuzType.mask;
			}

			public String mask(String value)
			{
				if (value.equals("2"))
				{
					imp.stop();
				}
				return value;
			}
		});
		// stop is called while row 2 is masked; with a commit size of 10 nothing was committed, so
		// no stat file and no rows are expected.
		assertFalse(run(imp).isSuc());
		assertFalse(stat.exists());
		assertEquals(0, rows("select a from c").size());
	}

	@Test
	public void errorReportsSqlLineAndRow() throws Exception
	{
		exec("drop table if exists c", "create table c (a int8)");
		write("1", "bad");
		// Binding as TEXT sends bad to the int8 column, so the server rejects it; the commit size
		// of 1 has already kept row 1, and the error must start with the SQL and the 1-based line.
		PgImpCsv imp = run(imp("insert into c values (?)", null, 1, PgSelType.TEXT));
		assertFalse(imp.isSuc());
		String err = imp.getErrs().get(0);
		assertTrue(err, err.startsWith("SQL:\ninsert into c values (?)\nLINE: 2\n"));
		assertTrue(err, err.contains("bad"));
		assertEquals(Arrays.asList("1"), rows("select a from c"));
	}
}
