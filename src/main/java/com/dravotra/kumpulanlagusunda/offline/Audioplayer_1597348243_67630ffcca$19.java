package com.dravotra.kumpulanlagusunda.offline;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and tells the user that track info could not be obtained.
 */
final class Audioplayer_1597348243_67630ffcca$19 implements Runnable {

	final Audioplayer_1597348243_67630ffcca this$0;
	
	Audioplayer_1597348243_67630ffcca$19(
		Audioplayer_1597348243_67630ffcca this$0) {

		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
