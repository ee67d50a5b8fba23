package com.dravotra.kumpulanlagusunda.offline;

/**
 * Fallback that shows dialog 2 with only the item's own title and description, blanking every
 * track-info field.
 */
final class Audioplayer_1597348243_67630ffcca$18 implements Runnable {

	final AudioItem item;
	final Audioplayer_1597348243_67630ffcca this$0;
	
	Audioplayer_1597348243_67630ffcca$18(
		final Audioplayer_1597348243_67630ffcca this$0, final AudioItem item) {

		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1597348243_67630ffcca.access$5300(this$0);
		Audioplayer_1597348243_67630ffcca.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1597348243_67630ffcca.access$5100(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
