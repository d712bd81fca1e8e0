package com.mivorio.dev483435.app943993;

import android.widget.Toast;

/**
 * Removes the pending dialog and tells the user that track info could not be fetched.
 */
final class Audio504085$19 implements Runnable {
	final Audio504085 outer;

	Audio504085$19(Audio504085 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
