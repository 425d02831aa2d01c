package com.ralsalor.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Locale;
import java.util.Vector;

/**
 * Reads an asset split into "<base>.000", "<base>.001" and so on as one stream, in part order.
 */
public class AssetSequenceInputStream extends SequenceInputStream {
	
	public AssetSequenceInputStream(String fileNameBase, AssetManager assetManager) throws IOException {
		super(openParts(fileNameBase, assetManager).elements());
	}
	
	private static InputStream openAsset(String name, AssetManager assetManager) {
		InputStream in = null;
		try {
			in = assetManager.open(name);
		} catch (IOException e) {
			// Return null if the file doesn't exist
			// This is expected for all but the first file part
		}
		return in;
	}
	
	private static Vector<InputStream> openParts(String fileNameBase, AssetManager assetManager) throws IOException {
		Vector<InputStream> inputStreams = new Vector<InputStream>();
		int i = 0;
		boolean open_all_parts = true;
		while( open_all_parts ) {
			// Stops at the first missing part, so parts after a gap are never read.
			InputStream in = openAsset(partName(fileNameBase, i), assetManager);
			// The plain "<base>" file is tried only when ".000" is missing. i still becomes 1, so
			// a ".001" part would follow it.
			if (i == 0 && in == null) {
				in = openAsset(fileNameBase, assetManager); // try "<fileNameBase>" if "<fileNameBase>.000" doesn't exist
			}
			if (in != null) {
				inputStreams.add(in);	
				i++;
			} else {
				open_all_parts = false; // If we didn't open a file, it must be because there are no more
			}
		}
		// Neither a ".000" part nor a plain file exists.
		if (inputStreams.size() == 0) {
			// If there are no files, throw an IOException
			throw new IOException("Unable to open any files with that base name");
		}
		return inputStreams;
	}
	
	private static String partName(String name, int num) {
		// partName("a", 7) gives "a.007". Numbers above 999 give four digits.
		return name + "." + String.format(Locale.US, "%03d", num);  // e.g. "<basename>.001"
	}
}
