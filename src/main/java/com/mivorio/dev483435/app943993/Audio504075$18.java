package com.mivorio.dev483435.app943993;

/**
 * Shows the track-info dialog using only the item's own title and description, with no lookup
 * result.
 */
final class Audio504075$18 implements Runnable
{
	final com.mivorio.dev483435.app943993.Audio504075 owner;
	final com.mivorio.dev483435.app943993.AudioItem item;

	Audio504075$18(com.mivorio.dev483435.app943993.Audio504075 audio504075, com.mivorio.dev483435.app943993.AudioItem audioitem)
	{
		owner = audio504075;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
		owner.removeDialog(3);
		com.mivorio.dev483435.app943993.Audio504075.access$5300(owner);
		com.mivorio.dev483435.app943993.Audio504075.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		com.mivorio.dev483435.app943993.Audio504075.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
