package com.quaravia.fm.radio.Guernsey;

import android.widget.Toast;

final class Shoutcastradio_1607093899_097301bd24$18
			implements Runnable
{
	final Shoutcastradio_1607093899_097301bd24	this$0;


	Shoutcastradio_1607093899_097301bd24$18(Shoutcastradio_1607093899_097301bd24 outer)
	{
		this.this$0 = outer;
	}


	/**
	 * Closes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
