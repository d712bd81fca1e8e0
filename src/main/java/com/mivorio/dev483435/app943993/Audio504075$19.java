package com.mivorio.dev483435.app943993;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio504075$19 implements Runnable
{
	final com.mivorio.dev483435.app943993.Audio504075 owner;

	Audio504075$19(com.mivorio.dev483435.app943993.Audio504075 audio504075)
	{
		owner = audio504075;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
