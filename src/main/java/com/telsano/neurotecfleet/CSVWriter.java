package com.telsano.neurotecfleet;

import java.io.Writer;

/**
 * Writes comma-separated rows with opencsv's defaults.
 */
public class CSVWriter extends com.opencsv.CSVWriter {

	public CSVWriter(Writer writer) {
		super(writer);
	}
}
