/*
 * Registers as a broadcast receiver but does nothing with any Intent it receives.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}

}
