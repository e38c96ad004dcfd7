package com.garvalix.mp3.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is seen at
 * once in onStartCommand on the main thread. Progress is kept both in the status field and in
 * private preferences, so static callers can read it without a service instance.
 */
public class Audio71656_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names include Audio71656. The extra keys do not include it.
	 */
	private static final String ACTION_LOAD = "com.garvalix.mp3.sansinternet.Audio71656.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.garvalix.mp3.sansinternet.Audio71656.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.garvalix.mp3.sansinternet.Audio71656.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.garvalix.mp3.sansinternet.Audio71656.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.garvalix.mp3.sansinternet.Audio71656.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalix.mp3.sansinternet.Audio71656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvalix.mp3.sansinternet.Audio71656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.garvalix.mp3.sansinternet.Audio71656.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.garvalix.mp3.sansinternet.Audio71656.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		// Age maximal par défaut d'une playlist chargée : 24 heures
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

		// Clé du statut dans les préférences
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives the service instance. EXPAND builds on it and SAVE writes
	 * it. It is replaced only after a load or expansion that succeeded and was not cancelled, or
	 * through setPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or set them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset, so once set it holds for the rest of this instance. A new service instance
	 * starts with it false.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStorage playlistLoader;
	private volatile PlaylistExpander playlistExpander;


	public Audio71656_PlaylistManager() {
		super("Audio71656_PlaylistManager");
	}

		// Rappels entrants (= callbacks)

	@Override
	public void onCreate() {
		super.onCreate();
	}

		/**
		 * Notification de terminaison.
		 */
	@Override
	public void onDestroy() {
		// While the status is SAVING the storage task is not marked cancelled, so a save in
		// progress is left to finish. The expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {			// Chargement en cours ?
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = TaskState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {					// Partie d'expansion en cours ?
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();					// Annule l'expansion
			}
		}

		super.onDestroy();
	}

		/**
		 * Notification de remise d'une charge utile.
		 * @param aIntent L'intention définissant l'action à réaliser (= l'enveloppe).
		 */
	@Override
	protected void onHandleIntent(Intent aIntent) {
		String action;

			// A null intent is ignored. Unknown actions, including a queued CANCEL, fall through
			// with no effect.
			if (aIntent != null) {
				action = aIntent.getAction();

				if (ACTION_LOAD.equals(action)) {
					writeStatus(PlaylistStatus.LOADING);

					String fileName = aIntent.getStringExtra(EXTRA_FILENAME);
					long maxAge = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);

					// A missing or empty file name fails at once with ERROR_LOADING, before any
					// storage object is created.
					if (fileName == null || "".equals(fileName)) {
						writeStatus(PlaylistStatus.ERROR_LOADING);

							// Diffuse l'erreur
						broadcastError(fileName, null);
						return;
					}

					// Cancellation is checked only after the load returns. A cancelled load
					// reports CANCELLED_LOADING and leaves currentPlaylist unchanged, even if a
					// playlist was read.
					Playlist playlist = loadPlaylist(fileName, maxAge);

						// Teste l'annulation d'invocation
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
									|| (playlistExpander != null && playlistExpander.isCancelled())) {		// Annulé ?
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					// The playlist becomes current before the broadcast, so receivers can fetch it
					// with getPlaylist.
					if (playlist != null) {									// Chargement réussi ?
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, fileName);

							sendBroadcast(newIntent);
						}
					}
					else {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. A failed read without an exception also writes
						// ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, fileName);

						sendBroadcast(newIntent);
					}
				}
				else if (ACTION_EXPAND.equals(action)) {
					writeStatus(PlaylistStatus.EXPANDING);

					Playlist playlist = null;
					int filesId;
					int titlesId;
					int descriptionsId;
					int trackTypesId;
					String localFileName;
					boolean saveAfterExpanding = false;
					// EXPAND needs a current playlist from an earlier LOAD or setPlaylist. Without
					// one it ends with ERROR_EXPANDING and no file name or id.
					Playlist currPlaylist = getPlaylist();

						// Teste l'existence d'une playlist courante
					if (currPlaylist != null) {
					String currentPlaylistID = currPlaylist.getId();

					// All four resource ids are required. A missing extra yields 0, for which
					// getStringArray throws Resources.NotFoundException.
					filesId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					localFileName = aIntent.getStringExtra(EXTRA_FILENAME);

					// A null file name passes this test, so the save flag is still read.
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(localFileName)) {
							// Teste la demande de sauvegarde après expansion
						saveAfterExpanding =
							aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

						// Teste l'annulation de la requête
					boolean cancelledBefore = cancelled;
					if (cancelledBefore) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.getId());
					}
					else if (currPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							playlistExpander = new PlaylistExpander(currPlaylist.getId(), currPlaylist.getName());

								// Construit la playlist étendue si l'expanseur a été créé
							if (playlistExpander != null) {
								String[] files, titles, descriptions, trackTypes;

								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								trackTypes = resources.getStringArray(trackTypesId);

								// The result keeps the id, name, title, description and creation
								// time of the current playlist and adds the tracks from the four
								// arrays.
								playlist = playlistExpander.withTracks(currPlaylist.getTracks())
												.with(currPlaylist.getTitle())
												.with(currPlaylist.getDescription())
												.with(currPlaylist.getCreationTime())
												.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

						// Teste une annulation de l'expansion
					if (!cancelledBefore && playlistExpander != null  &&  playlistExpander.isCancelled()) {
						// A cancel arriving during the build lands here. The built playlist is
						// dropped and currentPlaylist stays as it was.
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
					else if (!cancelledBefore) {
						if (playlist != null) {			// Partie d'expansion réussie ?
							// EXPANDED is written before the broadcast, so a receiver calling
							// readStatus sees it. A following save then moves the status to
							// SAVING, and then to SAVED or ERROR_SAVING.
							writeStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;
								newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

								sendBroadcast(newIntent);
							}

							if (saveAfterExpanding) {							// Sauvegarde ?
								savePlaylist(playlist, localFileName);
							}
						}
						else {
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistID);
						}
					}
					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else if (ACTION_SAVE.equals(action)) {
					writeStatus(PlaylistStatus.SAVING);

					// Saves whatever playlist is current. With none, savePlaylist reports
					// ERROR_SAVING.
					savePlaylist(currentPlaylist, aIntent.getStringExtra(EXTRA_FILENAME));
				}
			}
	}

		/**
		 * Notification de demande de lancement du service.
		 * @param aIntent L'intention de lancer le service.
		 * @param aFlags Des annotations pour la demande de lancement du service.
		 * @param aStartId Un identificateur unique de la demande.
		 */
	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a task still
		// running in onHandleIntent. The CANCEL intent is still handed to the superclass.
		if (aIntent != null) {
			String string = aIntent.getAction();

			if (ACTION_CANCEL.equals(string)) {		// Action : annulation ?
				cancelled = true;

				if (playlistLoader != null) {				// Chargement en cours ?
					playlistLoader.state = TaskState.CANCELLED;
				}

				if (playlistExpander != null) {				// Expansion en cours ?
					playlistExpander.cancel();
				}

				// Ends the service, which leads to onDestroy.
				stopSelf();
			}
		}

		return super.onStartCommand(aIntent, aFlags, aStartId);
	}

	// Propriétés statiques

		/**
		 * Retourne la playlist chargée en mémoire.
		 * @return La playlist courante, ou null si aucune.
		 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

		// Méthodes auxiliaires

		/**
		 * Charge une playlist depuis le fichier indiqué.
		 * @param aFileName Le nom du fichier de la playlist à charger.
		 * @param aMaxAge L'age maximal acceptable pour la playlist en millisecondes,
		 * 	au-delà de cet age elle est périmée ; aucune limite si nul ou négatif.
		 * @return L'instance de la playlist restaurée, null si erreur, annulation ou
		 * 	péremption.
		 */
	private Playlist loadPlaylist(String aFileName, long aMaxAge) {
		Playlist playlistInstance = null;

			// Détermine une instance de PlaylistStorage
		playlistLoader = new PlaylistStorage();

		if (playlistLoader != null) {
			try {
				// Taken before reading, so time spent reading adds to the measured age.
				long time = System.currentTimeMillis();

					// Charge la structure de playlist depuis l'emplacement désigné
				playlistLoader.read(this, aFileName);

					// Teste l'annulation ou l'échec du chargement
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// A failure that was not cancelled writes ERROR_LOADING. The caller's cancel
					// check or NOT_LOADED broadcast deals with the rest.
					if (!playlistLoader.isCancelled()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Age is now minus the stored timestamp. For example, now 1,000,000 and timestamp
				// 400,000 give 600,000 ms, which is within the 86,400,000 ms default (24 ×
				// 3,600,000). A negative age, from a timestamp in the future, counts as stale.
				time -= playlistLoader.timestamp;

					// Vérifie la durée de vie
				if (aMaxAge > 0) {
					if (time < 0  ||  time > aMaxAge) {		// Périmée ?
						writeStatus(PlaylistStatus.STALE);

						return null;
					}
				}

				playlistInstance = playlistLoader.toPlaylist(this);
				writeStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is its
				// subclass.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();

				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlistInstance;
	}

		/**
		 * Détermine le statut en cours de cette instance de service, même si l'instance
		 * n'existe pas encore..
		 * @param aWrapper L'enveloppe de contexte à utiliser pour consulter les préférences..
		 * @return Le status courant s'il existe, autrement le statut par défaut
		 * 	"PlaylistStatus.UNKNOWN".
		 */
	static PlaylistStatus readStatus(ContextWrapper aWrapper) {
		// Static so callers can query progress with any context wrapper. The preference file name
		// must equal the one in writeStatus, or this always returns UNKNOWN.
		SharedPreferences sharedPreferences;
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

			// Nom du dossier de préférences de cette instance
		final String PREF_STATUS = "com.garvalix.mp3.sansinternet.Audio71656.PlaylistManager";

			// Détecte le statut courant dans les préférences (si elles existent)
		sharedPreferences = aWrapper.getSharedPreferences(PREF_STATUS,
															Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains(KEY_STATUS)) {	// Contient le statut ?

				// The stored text is a PlaylistStatus name written by writeStatus.
				playlistStatus = PlaylistStatus.valueOf(
										sharedPreferences.getString(KEY_STATUS,
																PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

		/**
		 * Définit la playlist courante.
		 * @param aPlaylist La playlist à définir comme courante.
		 */
	static void setPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

		/**
		 * Procède à la sauvegarde de la playlist fournie dans le fichier indiqué.
		 * <br>En cas d'échec une erreur est notifiée.
		 * @param aPlaylist Une instance de playlist valide.
		 * @param aFileName Le nom du fichier dans lequel écrire la playlist.
		 */
	private void savePlaylist(Playlist aPlaylist, String aFileName) {
		// A null playlist or a null or empty name gives ERROR_SAVING before any file is touched.
		if (aPlaylist == null || aFileName == null || "".equals(aFileName)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);

			return;
		}

		writeStatus(PlaylistStatus.SAVING);

			// Détermine une instance de PlaylistStorage adaptée
		playlistLoader = new PlaylistStorage(aPlaylist);
		if (playlistLoader == null) {
			return;					// Abandonne après échec d'allocation
		}

		// The writing storage object replaces playlistLoader. onDestroy leaves it alone while the
		// status is SAVING.
		try {
				// Procède à la sauvegarde
			playlistLoader.write(this, aFileName);
			// SAVED is written before the broadcast, so receivers reading the status see it.
			writeStatus(PlaylistStatus.SAVED);

			Intent newIntent = new Intent();
			newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra(EXTRA_FILENAME, aFileName);

			sendBroadcast(newIntent);
		}
		catch (IOException e) {
			e.printStackTrace();

			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);
		}
	}

		// Méthodes internes

		/**
		 * Définit le statut de la playlist et le mémorise dans les préférences.
		 * @param aStatus L'instance du statut.
		 */
	private void writeStatus(PlaylistStatus aStatus) {
		// Set first, because broadcastError reads this field to report the status.
		status = aStatus;

		SharedPreferences sharedPreferences;

			// Nom du dossier de préférences de cette instance
		final String PREF_STATUS = "com.garvalix.mp3.sansinternet.Audio71656.PlaylistManager";

			// Inscrit le statut de l'instance spécifiée dans les préférences du
			// dossier approprié..
		sharedPreferences = getSharedPreferences(PREF_STATUS,
												Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(KEY_STATUS, aStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast the
				// caller sends next.
				editor.commit();
			}
		}
	}

		/**
		 * Broadcast une notification d'erreur.
		 * <br>Utilisée lorsqu'une opération sur la playlist échoue ou est annulée.
		 * @param aFileName Le nom du fichier concerné par l'erreur, ou null.
		 * @param aPlaylistID L'identificateur optionnel de la playlist concernée, ou null.
		 */
	private void broadcastError(String aFileName, String aPlaylistID) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so every caller writes its error or cancel status before calling.
		newIntent.putExtra(EXTRA_STATUS, status.name());

		if (aFileName != null) {
			newIntent.putExtra(EXTRA_FILENAME, aFileName);
		}

		if (aPlaylistID != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistID);
		}

		sendBroadcast(newIntent);
	}

	// Rends' compte

		/**
		 * Indique si la playlist est en cours d'expansion.
		 * @param aWrapper L'enveloppe de contexte auprès de laquelle récupérer les
		 * 	préférences locales..
		 * @return true si l'expansion est en cours.
		 */
	static boolean isExpanding(ContextWrapper aWrapper) {
		// The persisted value survives process restarts. It reflects the last status written, not
		// whether a service is still running.
		boolean isExpandingPlaylist = false;

		PlaylistStatus playlistStatus = readStatus(aWrapper);

		if (playlistStatus == PlaylistStatus.EXPANDING) {
			isExpandingPlaylist = true;
		}

		return isExpandingPlaylist;
	}

		/**
		 * Indique si la playlist est en cours de chargement ou d'expansion.
		 * @return true si le chargement ou l'expansion est en cours.
		 */
	static boolean isLoadingOrExpanding(ContextWrapper aWrapper) {
		boolean isExpandingPlaylist = false;

		PlaylistStatus playlistStatus = readStatus(aWrapper);

		// LOADING or EXPANDING counts as busy; every other status, including UNKNOWN, does not.
		if (playlistStatus == PlaylistStatus.LOADING ||
			playlistStatus == PlaylistStatus.EXPANDING) {
			isExpandingPlaylist = true;
		}

		return isExpandingPlaylist;
	}

		/**
		 * Indique si la playlist est en cours de sauvegarde ou d'expansion.
		 * @return true si la sauvegarde ou l'expansion est en cours.
		 */
	static boolean isSavingOrExpanding(ContextWrapper aWrapper) {
		boolean isExpandingPlaylist = false;

		PlaylistStatus playlistStatus = readStatus(aWrapper);

		// SAVING or EXPANDING counts as busy; LOADING does not.
		if (playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING) {
			isExpandingPlaylist = true;
		}

		return isExpandingPlaylist;
	}

}
