package com.velvelia.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Starts PSService on boot and when the watchdog alarm of PSService.PSRunApp fires.
public class PSBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(PSService.LOG_TAG, "PSBootReceiver.onReceive " + intent.getAction());
		context.startService(new Intent(context, PSService.class));
	}
}
