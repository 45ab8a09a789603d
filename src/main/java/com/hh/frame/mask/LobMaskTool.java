package com.hh.frame.mask;

import java.io.File;
import java.io.IOException;

/**
 * Masks the LOB value at pos ("offset_length") of datFile, writes the masked value to
 * maskDatFile and returns its "offset_length" there.
 */
public interface LobMaskTool
{
	String mask(File datFile, File maskDatFile, String pos) throws IOException;
}
