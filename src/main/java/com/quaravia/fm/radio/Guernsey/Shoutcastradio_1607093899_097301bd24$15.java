package com.quaravia.fm.radio.Guernsey;

/**
 * Passes remote info for one item on to the outer instance.
 */
final class Shoutcastradio_1607093899_097301bd24$15
			implements RemoteInfoTask.Listener
{
	final Shoutcastradio_1607093899_097301bd24	this$0;
	final AudioItem	paramConsObjID;
	
	
	Shoutcastradio_1607093899_097301bd24$15(Shoutcastradio_1607093899_097301bd24 outer, AudioItem item)
	{
		this.this$0 = outer;
		this.paramConsObjID = item;
	}
	
	
	@Override
	public final void onInfo(ShoutcastInfo info)
	{
		Shoutcastradio_1607093899_097301bd24.access$3100(this.this$0, this.paramConsObjID, info);
	}
	
	
	/**
	 * Any other status code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String html, int statusCode)
	{
		// Keep the received text for these error codes.
		if (statusCode == -3 || statusCode == -1)
			this.this$0.lastBadHtml = html;
	}
}
