package com.mivorio.dev483435.app943993;

/**
 * Fills the owner's track fields from a lookup result and then shows dialog 2 in place of dialog
 * 3.
 */
final class Audio504082$17 implements TrackInfoListener
{
	final com.mivorio.dev483435.app943993.Audio504082 owner;
	final com.mivorio.dev483435.app943993.AudioItem item;

	Audio504082$17(com.mivorio.dev483435.app943993.Audio504082 audio504082, com.mivorio.dev483435.app943993.AudioItem audioitem)
	{
		owner = audio504082;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		com.mivorio.dev483435.app943993.Audio504082.access$5300(owner);
		owner.trackTitle = item.title;

        // A null result still opens the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		com.mivorio.dev483435.app943993.Audio504082.access$5100(owner);
		owner.showingTrackInfo = true;
		com.mivorio.dev483435.app943993.Audio504082.access$5500(owner);
		owner.showDialog(2);
	}
}
