package com.hh.frame.common.base;

/**
 * Kind of a masking tool: an SQL expression, or a tool that masks the value itself.
 */
public enum BuzType
{
	expression, mask
}
