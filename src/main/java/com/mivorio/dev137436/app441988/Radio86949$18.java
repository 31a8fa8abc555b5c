package com.mivorio.dev137436.app441988;

import android.widget.Toast;

final class Radio86949$18
		implements Runnable
	{
		final Radio86949 this$0;

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			// Duration 1 equals Toast.LENGTH_LONG.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}

		Radio86949$18(Radio86949 radio86949)
		{
			this.this$0 = radio86949;
		}
	}
