package com.mivorio.dev483435.app943993;

/**
 * Passes the loaded stream info for this item back to the activity, and keeps the HTML from
 * certain failures.
 */
final class Audio504085$16 implements HtmlInfoTask.ItemListener {
	final Audio504085 outer;
	final AudioItem item;

	Audio504085$16(Audio504085 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		Audio504085.access$3300(outer, item, info);
	}

	@Override
	public final void onError(String html, int errorcode) {
		// Only these two error codes keep the returned HTML
		switch (errorcode) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
		default:
			break;
		}
	}
}
