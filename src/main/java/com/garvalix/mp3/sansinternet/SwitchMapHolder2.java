/*
 * Holds four lookup arrays, one each for PlaylistMode, PlaylistStatus, PlayerState and RepeatMode.
 * Each array is indexed by the enum constant's ordinal and holds a small case number starting at
 * 1. A switch can then use fixed cases no matter how the constants are ordered. Entries for
 * constants that are not set stay 0.
 */
package com.garvalix.mp3.sansinternet;

final class SwitchMapHolder2 {

	/**
	 * Only this array is created at its declaration; the other three are created in the static
	 * block.
	 */
	static final int[] $SwitchMap$com$quran$mp3$sansinternet$PlayOrder = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$com$quran$mp3$sansinternet$PlaylistStatus;
	static final int[] $SwitchMap$com$quran$mp3$sansinternet$PlayerState;
	static final int[] $SwitchMap$com$quran$mp3$sansinternet$RepeatMode;

	static {
		// Each write sits in its own try, so a constant missing at run time skips only its own
		// entry. The class still initializes.
		try {
			$SwitchMap$com$quran$mp3$sansinternet$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$quran$mp3$sansinternet$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		// Sized from the enum's current constant count, so every ordinal fits. Example: a lookup
		// at PlaylistStatus.ERROR_EXPANDING.ordinal() reads 3.
		$SwitchMap$com$quran$mp3$sansinternet$PlaylistStatus = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$quran$mp3$sansinternet$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$quran$mp3$sansinternet$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$quran$mp3$sansinternet$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		// Example: a lookup at PlayerState.Paused.ordinal() reads 4, whatever Paused's position in
		// the enum is.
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
		// OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3. Any other constant reads 0.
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
