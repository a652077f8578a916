/*
 * Passes track-info lookup callbacks for one item to its Audio290869 owner. Error codes -1 and -3
 * store the HTML in lastBadHtml, and a failure calls showTrackInfo.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

final class Audio290869_TrackInfoCallbacks implements Callbacks.Listener {
final Audio290869 owner;
final AudioItem item;
Audio290869_TrackInfoCallbacks(Audio290869 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
			}
		@Override
		public final void onError(String html, int error) {
			switch (error) {
			case -1:
			case -3:
				owner.lastBadHtml = html;
			}
		}
		@Override
		public final void onFailure(Failure cause) {
			owner.showTrackInfo(item, cause);
		}
	}
