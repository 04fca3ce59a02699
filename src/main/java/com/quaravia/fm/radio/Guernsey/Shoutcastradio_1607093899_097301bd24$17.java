package com.quaravia.fm.radio.Guernsey;

final class Shoutcastradio_1607093899_097301bd24$17
			implements Runnable
{
	final Shoutcastradio_1607093899_097301bd24	this$0;
	final AudioItem	paramConsObjID;
	
	
	Shoutcastradio_1607093899_097301bd24$17(Shoutcastradio_1607093899_097301bd24 outer, AudioItem item)
	{
		this.this$0 = outer;
		this.paramConsObjID = item;
	}
	
	
	/**
	 * The path without playlist info: artist, album, year and shoutcast text are all cleared.
	 * Title and description come from the item, then dialog 2 replaces dialog 3.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Shoutcastradio_1607093899_097301bd24.access$5200(this.this$0);
		Shoutcastradio_1607093899_097301bd24.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.paramConsObjID.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.paramConsObjID.description;
		Shoutcastradio_1607093899_097301bd24.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
