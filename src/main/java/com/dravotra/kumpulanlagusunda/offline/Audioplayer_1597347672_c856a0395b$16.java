package com.dravotra.kumpulanlagusunda.offline;

final class Audioplayer_1597347672_c856a0395b$16
	implements MetadataLookup.LookupListener
{
	final Audioplayer_1597347672_c856a0395b this$0;
	final AudioItem item;

	@Override
	public final void onResult(MetadataResult result) {
		Audioplayer_1597347672_c856a0395b.access$3300(this$0, item, result);
	}

	@Override
	public final void onError(String query, int error) {
		// Only error codes -3 and -1 record the query in failedQuery; any other error is ignored.
		if ((error == -3)
				|| (error == -1))
		{
			this$0.failedQuery = query;
		}
	}

	Audioplayer_1597347672_c856a0395b$16(Audioplayer_1597347672_c856a0395b activity, AudioItem item)
	{
		this$0 = activity;
		this.item = item;
	}
}
