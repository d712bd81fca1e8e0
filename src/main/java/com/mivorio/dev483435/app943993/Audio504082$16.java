package com.mivorio.dev483435.app943993;

/**
 * Forwards stream info to the owning activity and records the text of certain failures.
 */
final class Audio504082$16 implements HtmlInfoTask.ItemListener
{
	final com.mivorio.dev483435.app943993.Audio504082 owner;
	final com.mivorio.dev483435.app943993.AudioItem item;

	Audio504082$16(com.mivorio.dev483435.app943993.Audio504082 audio504082, com.mivorio.dev483435.app943993.AudioItem audioitem)
	{
		owner = audio504082;
		item = audioitem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
	{
		com.mivorio.dev483435.app943993.Audio504082.access$3300(owner, item, shoutcastinfo);
	}

	@Override
	public final void onError(String text, int errorCode)
	{
		// Only error codes -3 and -1 store the text; any other code is dropped.
		if (errorCode == -3 || errorCode == -1)
			owner.lastFailedUrl = text;
	}
}
