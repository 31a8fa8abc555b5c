/*
 * Runnable that closes the track-info progress dialog and shows a long error toast; the track
 * fields keep their previous values.
 */
package com.mivorio.dev137436.app441988;

import android.widget.Toast;

final class Radio86949_TrackInfoErrorRunnable
		implements Runnable
	{
		final Radio86949 activity;

		@Override
		public final void run()
		{
			activity.removeDialog(Radio86949.DIALOG_RETRIEVE_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		Radio86949_TrackInfoErrorRunnable(Radio86949 activity)
		{
			this.activity = activity;
		}
	}
