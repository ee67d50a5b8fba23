package com.dravotra.kumpulanlagusunda.offline;

final class Audioplayer_1597347672_c856a0395b$17
	implements TrackInfoListener
{
	final Audioplayer_1597347672_c856a0395b this$0;
	final AudioItem item;

	/**
	 * Missing track info yields empty artist, album and genre, never null. The comment is always
	 * cleared, and the location always comes from the item. Dialog 3 is removed before dialog 2 is
	 * shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1597347672_c856a0395b.access$5300(this$0);

		this$0.trackTitle = item.title;

		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}

		this$0.trackComment = "";
		this$0.trackLocation = item.location;
		Audioplayer_1597347672_c856a0395b.access$5100(this$0);

		this$0.showTrackInfo = true;
		Audioplayer_1597347672_c856a0395b.access$5500(this$0);
		this$0.showDialog(2);
	}
	Audioplayer_1597347672_c856a0395b$17 (Audioplayer_1597347672_c856a0395b activity, AudioItem item)
	{
		super();
		this$0 = activity;
		this.item = item;
	}
}
