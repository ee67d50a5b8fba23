package com.dravotra.kumpulanlagusunda.offline;

/**
 * Fills the info fields from the loaded track data for one item, then shows dialog 2.
 */
final class Audioplayer_1597348243_67630ffcca$17 implements TrackInfoListener {

	final AudioItem item;
	final Audioplayer_1597348243_67630ffcca this$0;

	Audioplayer_1597348243_67630ffcca$17(
		Audioplayer_1597348243_67630ffcca this$0, final AudioItem item) {

		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this$0.removeDialog(3);
		Audioplayer_1597348243_67630ffcca.access$5300(this$0);
		this$0.infoTitle = item.title;
		// Without track info, artist, album and genre are blanked so no previous item's values
		// remain.
		if (info != null) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1597348243_67630ffcca.access$5100(this$0);
		// Set before showDialog(2) so the dialog finds the fields complete.
		this$0.infoReady = true;
		Audioplayer_1597348243_67630ffcca.access$5500(this$0);
		this$0.showDialog(2);
	}
}
