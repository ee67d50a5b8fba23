package com.dravotra.kumpulanlagusunda.offline;

final class Audioplayer_1597347672_c856a0395b$18
	implements Runnable
{
	final Audioplayer_1597347672_c856a0395b this$0;
	final AudioItem item;

	/**
	 * Fallback that fills only title and location and blanks the rest. Unlike the track-info
	 * callback, access$5500 runs before the fields are set.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1597347672_c856a0395b.access$5300(this$0);
		Audioplayer_1597347672_c856a0395b.access$5500(this$0);

		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";

		this$0.trackComment = "";
		this$0.trackLocation = item.location;
		Audioplayer_1597347672_c856a0395b.access$5100(this$0);

		this$0.showTrackInfo = true;
		this$0.showDialog(2);
	}
	Audioplayer_1597347672_c856a0395b$18 (Audioplayer_1597347672_c856a0395b activity, AudioItem item)
	{
		super();
		this$0 = activity;
		this.item = item;
	}
}
