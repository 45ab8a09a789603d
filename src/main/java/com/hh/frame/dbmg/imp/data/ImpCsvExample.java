package com.hh.frame.dbmg.imp.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.hh.frame.dbmg.exp.data.seltype.PgSelType;

/**
 * Example: imports one CSV file. Arguments: JDBC URL, CSV file, insert SQL, the column types
 * as PgSelType names separated by commas, and optionally a stat file and a commit size.
 */
public class ImpCsvExample
{
	public static void main(String[] args) throws Exception
	{
		Connection conn = DriverManager.getConnection(args[0]);
		conn.setAutoCommit(false);
		List<Enum<?>> types = new ArrayList<Enum<?>>();
		for (String name : args[3].split(","))
		{
			types.add(PgSelType.valueOf(name));
		}
		PgImpCsv imp = new PgImpCsv(conn, new File(args[1]), types,
				new HashMap<Integer, Object>(), args[2], args.length > 4 ? new File(args[4]) : null,
				args.length > 5 ? Integer.parseInt(args[5]) : 1000);
		imp.run();
		conn.close();
		System.out.println(imp.isSuc() ? "imported" : "failed");
		for (String err : imp.getErrs())
		{
			System.out.println(err);
		}
	}
}
