/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.widget.Toast;

final class Audio290868_TrackInfoError implements Runnable {
final Audio290868 owner;
Audio290868_TrackInfoError(Audio290868 audio) {
	owner = audio;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	}
