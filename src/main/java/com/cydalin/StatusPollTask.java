/*
 * Runs sdk.pollStatus() with the static ZQLabelAutoStatusSDK.busy flag set true until it returns.
 */
package com.cydalin;

class StatusPollTask implements Runnable{

	final ZQLabelAutoStatusSDK sdk;

	StatusPollTask(ZQLabelAutoStatusSDK module) {
		sdk = module;
	}
	
	@Override
	public void run() {
		ZQLabelAutoStatusSDK.busy=true;
		sdk.pollStatus();
		ZQLabelAutoStatusSDK.busy=false;
	}

}
