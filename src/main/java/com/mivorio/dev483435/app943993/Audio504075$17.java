package com.mivorio.dev483435.app943993;

/**
 * Fills the owner's track-info fields from a lookup result and then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio504075$17 implements TrackInfoListener
{
	final com.mivorio.dev483435.app943993.Audio504075 owner;
	final com.mivorio.dev483435.app943993.AudioItem item;

	Audio504075$17(com.mivorio.dev483435.app943993.Audio504075 audio504075, com.mivorio.dev483435.app943993.AudioItem audioitem)
	{
		owner = audio504075;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		com.mivorio.dev483435.app943993.Audio504075.access$5300(owner);
		owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		com.mivorio.dev483435.app943993.Audio504075.access$5100(owner);
		owner.showingTrackInfo = true;
		com.mivorio.dev483435.app943993.Audio504075.access$5500(owner);
		owner.showDialog(2);
	}
}
