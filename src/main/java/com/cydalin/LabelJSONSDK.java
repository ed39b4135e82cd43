package com.cydalin;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Prints a label given as JSON text: an array of lines, each printed as a line of its own.
 * print() starts a LabelJsonTask, which runs process() and keeps busy set while it does; one
 * label at a time.
 */
public class LabelJSONSDK {

	static volatile boolean busy = false;

	private final CydaLin printer;
	private final String label;

	public LabelJSONSDK(CydaLin printer, String label) {
		this.printer = printer;
		this.label = label;
	}

	/** Starts printing the label on a new thread; false while a label is still printing. */
	public boolean print() {
		if (busy)
			return false;
		new Thread(new LabelJsonTask(this)).start();
		return true;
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
