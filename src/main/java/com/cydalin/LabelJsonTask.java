/*
 * Runs sdk.process() while the static LabelJSONSDK.busy flag is set true.
 */
package com.cydalin;

class LabelJsonTask implements Runnable {

	final LabelJSONSDK sdk;

	LabelJsonTask(LabelJSONSDK module) {
		sdk = module;
	}

	@Override
	public void run() {
		LabelJSONSDK.busy=true;
		sdk.process();
		LabelJSONSDK.busy=false;
	}
}
