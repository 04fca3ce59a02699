package com.quaravia.fm.radio.Guernsey;

final class Shoutcastradio_1607093899_097301bd24$16
			implements PlaylistInfoCallback
{
	final Shoutcastradio_1607093899_097301bd24	this$0;
	final AudioItem	paramConsObjID;
	
	
	Shoutcastradio_1607093899_097301bd24$16(Shoutcastradio_1607093899_097301bd24 outer, AudioItem item)
	{
		this.this$0 = outer;
		this.paramConsObjID = item;
	}
	
	
	/**
	 * Closes dialog 3, fills the track info fields and shows dialog 2. Title and description
	 * always come from the item. A null info clears artist, album and year to empty strings
	 * instead of keeping earlier values.
	 */
	@Override
	public final void onPlaylistInfo(PlaylistInfo info)
	{
		this.this$0.removeDialog(3);
		Shoutcastradio_1607093899_097301bd24.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.paramConsObjID.title;
		if (info != null)
		{
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.paramConsObjID.description;
		Shoutcastradio_1607093899_097301bd24.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Shoutcastradio_1607093899_097301bd24.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
