package com.hh.frame.mask;

import com.hh.frame.common.base.BuzType;

/**
 * Masks a column's value. An expression tool returns its SQL expression instead, and binds
 * the value only when the expression holds "?".
 */
public interface MaskTool
{
	BuzType getBuzType();

	String mask(String value);
}
