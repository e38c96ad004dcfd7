/*
 * Builds static lookup tables that turn the ordinals of PlaylistMode, PlaylistStatus, PlayerState
 * and RepeatMode into small case numbers starting at 1. The tables are filled once, when the class
 * first loads. Each table is sized by its enum's values().length and indexed by ordinal(), so a
 * listed constant gets its position in the list below and any unlisted constant reads 0. Every
 * store is wrapped in a NoSuchFieldError catch, so if a named constant is absent at run time, only
 * that entry stays 0 and the rest still fill.
 */
package com.garvalix.mp3.sansinternet;

final class SwitchMapHolder {
   /**
    * Indexed by PlaylistMode ordinals: SEQUENTIAL gives 1 and SHUFFLE gives 2.
    */
   static final int[] $SwitchMap$com$quran$mp3$sansinternet$ShuffleMode = new int[PlaylistMode.values().length];
   /**
    * The remaining three tables are created inside the static block, each one just before its
    * entries are written.
    */
   static final int[] $SwitchMap$com$quran$mp3$sansinternet$PlaylistError;
   static final int[] $SwitchMap$com$quran$mp3$sansinternet$PlayerState;
   static final int[] $SwitchMap$com$quran$mp3$sansinternet$RepeatMode;

   static {
      try {
         $SwitchMap$com$quran$mp3$sansinternet$ShuffleMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$quran$mp3$sansinternet$ShuffleMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      // Indexed by PlaylistStatus ordinals: ERROR_SAVING gives 1, ERROR_LOADING gives 2 and
      // ERROR_EXPANDING gives 3, and every other status reads 0.
      $SwitchMap$com$quran$mp3$sansinternet$PlaylistError = new int[PlaylistStatus.values().length];

      try {
         $SwitchMap$com$quran$mp3$sansinternet$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$quran$mp3$sansinternet$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$quran$mp3$sansinternet$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      // Example: Paused maps to 4 whatever its position in PlayerState, because the lookup goes
      // through ordinal().
      $SwitchMap$com$quran$mp3$sansinternet$PlayerState = new int[PlayerState.values().length];

      try {
         $SwitchMap$com$quran$mp3$sansinternet$PlayerState[PlayerState.Preparing.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$quran$mp3$sansinternet$PlayerState[PlayerState.Stopped.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$quran$mp3$sansinternet$PlayerState[PlayerState.Playing.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$quran$mp3$sansinternet$PlayerState[PlayerState.Paused.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }

      // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
      $SwitchMap$com$quran$mp3$sansinternet$RepeatMode = new int[RepeatMode.values().length];

      try {
         $SwitchMap$com$quran$mp3$sansinternet$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$quran$mp3$sansinternet$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$quran$mp3$sansinternet$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
   }
}
