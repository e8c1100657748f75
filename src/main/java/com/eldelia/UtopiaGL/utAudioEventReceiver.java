package com.eldelia.UtopiaGL;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Pauses the playing movie when audio is about to become noisy, e.g. when headphones are unplugged.
 */
public class utAudioEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action delivered here is ignored.
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			utMoviePlayer.DoPausedByOS();
		}
	}
}
