// Stand-in for the typed value class of another database's JDBC driver, which no registry
// serves. It only holds what PgImpCsv sets; the PostgreSQL path never creates it.
package org.hhdbsql.util;

public class HHobject
{
	protected String type;
	protected String value;

	public void setType(String type)
	{
		this.type = type;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
