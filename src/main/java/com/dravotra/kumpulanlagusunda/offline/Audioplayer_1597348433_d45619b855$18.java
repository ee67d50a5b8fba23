package com.dravotra.kumpulanlagusunda.offline;

final class Audioplayer_1597348433_d45619b855$18 implements Runnable {
  final Audioplayer_1597348433_d45619b855 player;
  final AudioItem item;

  Audioplayer_1597348433_d45619b855$18(final Audioplayer_1597348433_d45619b855 paramAudioplayer,
      final AudioItem paramAudioItem) {
    player = paramAudioplayer;
    item = paramAudioItem;
  }

  /**
   * Same outcome as a null TrackInfo in Audioplayer_1597348433_d45619b855$17, except that
   * refreshViews runs here before the fields are set.
   */
  @Override
  public final void run() {
    player.removeDialog(3);
    Audioplayer_1597348433_d45619b855.resetLookup(player);
    Audioplayer_1597348433_d45619b855.refreshViews(player);
    player.trackTitle = item.title;
    player.trackArtist = "";
    player.trackAlbum = "";
    player.trackGenre = "";
    player.trackComment = "";
    player.trackLocation = item.location;
    Audioplayer_1597348433_d45619b855.updateTrackInfo(player);
    player.showTrackInfo = true;
    player.showDialog(2);
  }
}
