package com.dravotra.kumpulanlagusunda.offline;

final class Audioplayer_1597348433_d45619b855$16 implements MetadataLookup.LookupListener {
  final Audioplayer_1597348433_d45619b855 player;
  final AudioItem item;

  Audioplayer_1597348433_d45619b855$16(final Audioplayer_1597348433_d45619b855 paramAudioplayer,
      final AudioItem paramAudioItem) {
    player = paramAudioplayer;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(final MetadataResult paramMetadataResult) {
    Audioplayer_1597348433_d45619b855.applyMetadata(player, item, paramMetadataResult);
  }

  @Override
  public final void onError(final String paramString, final int paramInt) {
    // Only these two codes store the query; all other codes are ignored.
    if (paramInt == -3 || paramInt == -1) {
      player.lookupMessage = paramString;
    }
  }
}
