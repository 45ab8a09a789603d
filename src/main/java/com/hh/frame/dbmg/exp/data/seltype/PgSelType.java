package com.hh.frame.dbmg.exp.data.seltype;

/**
 * Column types of an import. TEXT is any other column, bound as a string.
 */
public enum PgSelType
{
	CLOB, RAW, BYTEA, BIT, INET, UUID, ENUM, JSON, MONEY, ARRAY, NUMERIC, DOUBLE, DATE, TIME,
	TIMESTAMP, NUMBER, INT8, TEXT
}
