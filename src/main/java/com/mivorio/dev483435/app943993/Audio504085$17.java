package com.mivorio.dev483435.app943993;

/**
 * Fills the track-info fields from the lookup result, then shows the info dialog.
 */
final class Audio504085$17 implements TrackInfoListener {
	final Audio504085 outer;
	final AudioItem item;

	Audio504085$17(Audio504085 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The pending dialog is removed first, so it is not left under the info dialog.
		outer.removeDialog(3);
		Audio504085.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// With no result, artist, album and year are set to empty strings rather than null.
			// Only the title and description come from the item.
			outer.trackInfoAlbum = (outer.trackInfoArtist = outer.trackInfoYear = "");
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio504085.access$5100(this.outer);
		outer.showingTrackInfo = true;
		Audio504085.access$5500(this.outer);
		outer.showDialog(2);
	}
}
