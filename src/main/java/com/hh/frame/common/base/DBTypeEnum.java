/*
 * Enumerates database types for the code; its single constant is pgsql.
 */
package com.hh.frame.common.base;

public enum DBTypeEnum
{
	pgsql
}
