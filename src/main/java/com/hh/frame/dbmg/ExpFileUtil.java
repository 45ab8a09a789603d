package com.hh.frame.dbmg;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class ExpFileUtil
{
	/**
	 * The LOB data file of a CSV file: beside it, with its base name and ".dat".
	 */
	public static File getDat(File csv)
	{
		return new File(csv.getAbsoluteFile().getParentFile(),
				FilenameUtils.getBaseName(csv.getName()) + ".dat");
	}
}
