/*
 * Holds four int tables that turn enum constants into small case numbers for switches on
 * PlaylistMode, PlaylistStatus, PlayerState and RepeatMode values. Each array is sized by
 * values().length of the enum that indexes it, so every ordinal is a valid index, and the static
 * block stores 1, 2, 3 and so on in the slots of the listed constants. A switch reads
 * table[value.ordinal()] and branches on the number, so PlayerState.Paused yields 4 and
 * RepeatMode.OFF yields 1. Slots of constants not listed keep Java's default 0.
 */
package com.garvalix.mp3.sansinternet;

final class AudioSwitchMaps {
  /**
   * Indexed by PlaylistMode ordinals, whatever the field name says: SEQUENTIAL maps to 1 and
   * SHUFFLE to 2.
   */
  static final int[] $SwitchMap$com$quran$mp3$sansinternet$PlayOrder = new int[PlaylistMode.values().length];
  static final int[] $SwitchMap$com$quran$mp3$sansinternet$PlaylistError;
  static final int[] $SwitchMap$com$quran$mp3$sansinternet$PlayerState;
  static final int[] $SwitchMap$com$quran$mp3$sansinternet$RepeatMode;
  static {
    // Each write sits in its own try, so a constant missing from the enum at run time leaves only
    // its own slot at 0. The other assignments and the class's static initialization still
    // complete.
    try {
      $SwitchMap$com$quran$mp3$sansinternet$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e1) {}
    try {
      $SwitchMap$com$quran$mp3$sansinternet$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e2) {}
    $SwitchMap$com$quran$mp3$sansinternet$PlaylistError = new int[PlaylistStatus.values().length];
    try {
      $SwitchMap$com$quran$mp3$sansinternet$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e3) {}
    try {
      $SwitchMap$com$quran$mp3$sansinternet$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e4) {}
    try {
      $SwitchMap$com$quran$mp3$sansinternet$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e5) {}
    $SwitchMap$com$quran$mp3$sansinternet$PlayerState = new int[PlayerState.values().length];
    try {
      $SwitchMap$com$quran$mp3$sansinternet$PlayerState[PlayerState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e6) {}
    try {
      $SwitchMap$com$quran$mp3$sansinternet$PlayerState[PlayerState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e7) {}
    try {
      $SwitchMap$com$quran$mp3$sansinternet$PlayerState[PlayerState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e8) {}
    try {
      $SwitchMap$com$quran$mp3$sansinternet$PlayerState[PlayerState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError e9) {}
    $SwitchMap$com$quran$mp3$sansinternet$RepeatMode = new int[RepeatMode.values().length];
    try {
      $SwitchMap$com$quran$mp3$sansinternet$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError e10) {}
    try {
      $SwitchMap$com$quran$mp3$sansinternet$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError e11) {}
    try {
      $SwitchMap$com$quran$mp3$sansinternet$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError e12) {}
  }
}
