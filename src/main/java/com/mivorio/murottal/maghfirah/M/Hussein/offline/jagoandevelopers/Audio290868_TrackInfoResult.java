/*
 * Handles a lookup result for one item. It removes the open dialogs, fills the owner's track-info
 * fields, saves them, stores the showing flag and shows dialog 2. The title and description always
 * come from the item.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

final class Audio290868_TrackInfoResult implements TrackInfoListener {
final Audio290868 owner; final AudioItem item;
        Audio290868_TrackInfoResult(Audio290868 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
			}
			@Override
			public final void onTrackInfo(TrackInfo trackInfo) {
				owner.removeDialog(3);
				owner.removeTracksInfoDialog();
				owner.trackInfoTitle = item.title;
				// A null result leaves artist, album and year empty, as the fallback does.
				if (trackInfo != null) {
					owner.trackInfoArtist = trackInfo.artist;
					owner.trackInfoAlbum = trackInfo.album;
					owner.trackInfoYear = trackInfo.year;
				} else {
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
				owner.saveTrackInfo();
				owner.showingTrackInfo = true;
				owner.storeShowingTrackInfo();
				owner.showDialog(2);
			}
		}
