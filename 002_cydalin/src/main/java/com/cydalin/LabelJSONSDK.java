package com.cydalin;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Prints a label given as JSON text: an array of lines, each printed as a line of its own.
 * LabelJsonTask runs process() and keeps busy set while it does.
 */
public class LabelJSONSDK {

	static volatile boolean busy = false;

	private final CydaLin printer;
	private final String label;

	public LabelJSONSDK(CydaLin printer, String label) {
		this.printer = printer;
		this.label = label;
	}

	void process() {
		try {
			JSONArray lines = new JSONArray(label);
			for (int i = 0; i < lines.length(); i++)
				printer.Prn_PrintString(lines.getString(i) + "\n");
		} catch (JSONException e) {
			Log.e("LabelJSONSDK", "the label is not a JSON array: " + e.getMessage());
		}
	}
}
