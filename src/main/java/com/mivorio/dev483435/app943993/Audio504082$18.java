package com.mivorio.dev483435.app943993;

/**
 * Shows the track dialog using only the item's own title and description.
 */
final class Audio504082$18 implements Runnable
{
	final com.mivorio.dev483435.app943993.Audio504082 owner;
	final com.mivorio.dev483435.app943993.AudioItem item;

	Audio504082$18(com.mivorio.dev483435.app943993.Audio504082 audio504082, com.mivorio.dev483435.app943993.AudioItem audioitem)
	{
		owner = audio504082;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
		owner.removeDialog(3);
		com.mivorio.dev483435.app943993.Audio504082.access$5300(owner);
		com.mivorio.dev483435.app943993.Audio504082.access$5500(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		com.mivorio.dev483435.app943993.Audio504082.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
