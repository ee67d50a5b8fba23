package com.dravotra.kumpulanlagusunda.offline;

import android.widget.Toast;

final class Audioplayer_1597348433_d45619b855$19 implements Runnable {
  final Audioplayer_1597348433_d45619b855 player;

  Audioplayer_1597348433_d45619b855$19(final Audioplayer_1597348433_d45619b855 paramAudioplayer) {
    player = paramAudioplayer;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. No track fields change on this path.
    Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
  }
}
