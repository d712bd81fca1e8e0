package com.mivorio.dev483435.app943993;

/**
 * Shows the info dialog using only the item's own title and description, leaving the other fields
 * empty.
 */
final class Audio504085$18 implements Runnable {
	final Audio504085 outer;
	final AudioItem item;

	Audio504085$18(Audio504085 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio504085.access$5300(outer);
		Audio504085.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio504085.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
