package com.dravotra.kumpulanlagusunda.offline;

import android.widget.Toast;

final class Audioplayer_1597347672_c856a0395b$19
	implements Runnable
{
	final Audioplayer_1597347672_c856a0395b this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Removes dialog 3, then shows a long toast, since duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
	Audioplayer_1597347672_c856a0395b$19 (Audioplayer_1597347672_c856a0395b activity)
	{
		
		this$0 = activity;
	}
}
