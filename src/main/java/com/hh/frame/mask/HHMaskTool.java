package com.hh.frame.mask;

import java.io.File;
import java.io.IOException;

/**
 * Masks a value. For a LOB column it is first handed the data file and the file it writes the
 * masked value to, and mask takes and returns an "offset_length" position.
 */
public interface HHMaskTool
{
	void setDataFile(File datFile, File maskDatFile);

	String mask(String value) throws IOException;
}
