/*
 * Fills the owner's track info from the item alone: the title and description, with artist, album,
 * year and shoutcast left empty. It saves these, stores the showing flag, then replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

final class Audio290869_TrackInfoFallback implements Runnable {
final Audio290869 owner;
final AudioItem item;
Audio290869_TrackInfoFallback(Audio290869 audio, AudioItem audioItem) {
	owner = audio;
	item = audioItem;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeTracksInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.saveTrackInfo();
		owner.showingTrackInfo = true;
		owner.storeShowingTrackInfo();
		owner.showDialog(2);
	}
}
