package com.dravotra.kumpulanlagusunda.offline;

/**
 * Lookup callback bound to one item. Successful results are handed to the outer activity.
 */
final class Audioplayer_1597348243_67630ffcca$16 implements MetadataLookup.LookupListener {

	final AudioItem item;
	final Audioplayer_1597348243_67630ffcca this$0;

	Audioplayer_1597348243_67630ffcca$16(
		Audioplayer_1597348243_67630ffcca this$0, final AudioItem item) {

		super();
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onResult(final MetadataResult result) {
		
		Audioplayer_1597348243_67630ffcca.access$3300(this$0, item, result);
	}

	@Override
	public final void onError(final String query, final int errorCode) {
		// Only these two error codes keep the query
		if (errorCode == -3
			|| errorCode == -1) {
			// Any other error code leaves lookupError unchanged.
			this$0.lookupError = query;
		}
	}
}
