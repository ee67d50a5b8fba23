package com.dravotra.kumpulanlagusunda.offline;

final class Audioplayer_1597348433_d45619b855$17 implements TrackInfoListener {
  final Audioplayer_1597348433_d45619b855 player;
  final AudioItem item;

  Audioplayer_1597348433_d45619b855$17(final Audioplayer_1597348433_d45619b855 paramAudioplayer,
      final AudioItem paramAudioItem) {
    player = paramAudioplayer;
    item = paramAudioItem;
  }

  /**
   * Dismisses dialog 3, then fills the track fields and shows dialog 2. A null TrackInfo still
   * shows the dialog, with empty artist, album and genre. The comment is always cleared.
   */
  @Override
  public final void onTrackInfo(final TrackInfo paramTrackInfo) {
    player.removeDialog(3);
    Audioplayer_1597348433_d45619b855.resetLookup(player);
    player.trackTitle = item.title;
    if (paramTrackInfo != null) {
      player.trackArtist = paramTrackInfo.artist;
      player.trackAlbum = paramTrackInfo.album;
      player.trackGenre = paramTrackInfo.genre;
    } else {
      player.trackArtist = "";
      player.trackAlbum = "";
      player.trackGenre = "";
    }
    player.trackComment = "";
    player.trackLocation = item.location;
    Audioplayer_1597348433_d45619b855.updateTrackInfo(player);
    player.showTrackInfo = true;
    Audioplayer_1597348433_d45619b855.refreshViews(player);
    player.showDialog(2);
  }
}
