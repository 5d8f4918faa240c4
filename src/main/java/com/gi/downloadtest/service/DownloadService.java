/*
 * Runs downloads one intent at a time on the IntentService worker thread. Each intent creates a
 * DownloadTask, or reuses one from a map keyed by download id, and runs it synchronously. The
 * task's final state decides which broadcast is sent, and on completion the intent's version
 * string is saved under the id in shared preferences. A connectivity receiver keeps
 * networkAvailable current and marks the running task as an error when the network drops, which
 * ends its read loop. Bound clients reach the service through DownloadBinder to read the map and
 * the current task.
 */
package com.gi.downloadtest.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.gi.androidutilities.network.NetworkUtils;
import com.gi.androidutilities.utils.log.Logger;
import com.gi.downloadtest.config.Settings;
import com.gi.downloadtest.download.DownloadTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends IntentService {
	private final IBinder binder = new DownloadBinder();
	private DownloadTask currentDownload;
	/**
	 * Stays null until the first intent is handled. Entries are never removed here, so a repeated
	 * id reuses its task and the byte count it has already downloaded.
	 */
	private Map<Long, DownloadTask> downloads;
	private NetworkStateReceiver networkReceiver;
	/**
	 * Written by the receiver on broadcasts and read on the worker thread when each intent starts.
	 */
	private boolean networkAvailable;
	private DataConnectionListener phoneListener;
	
	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}
	
	public DownloadService() {
		super("DownloadService");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Takes a first reading so the first intent can decide before any connectivity broadcast
		// arrives.
		networkAvailable = NetworkUtils.isConnected(this.getApplicationContext());
		
		/* Observadores */
		//Network
		IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver = new NetworkStateReceiver();
		// Must stay paired with the unregisterReceiver call in onDestroy.
		registerReceiver(networkReceiver, networkFilter);
		
		//Telefono
		phoneListener = new DataConnectionListener();
		// Must run after phoneListener is assigned, because listen registers that instance.
		startPhoneListening();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.info("DownloadTestActivity", "DownloadService", "Servicio de descarga inicializado");
		// Delegating to super is what queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Assumes the intent has extras; a missing id reads as 0 from the Bundle.
		Long downloadId = intent.getExtras().getLong("download_id");
		String url = intent.getExtras().getString("downloadUrl");
		String name = intent.getExtras().getString("downloadName");
		String version = intent.getExtras().getString("version");
		String destinationFolder = intent.getExtras().getString("destination_folder");
		Logger.info("DownloadTestActivity", "DownloadService", "Descargando la publicación " + downloadId);
		try {
			
			if (downloads == null) {
				downloads = new HashMap<Long, DownloadTask>();
    		}
			
			//La descarga ya fue invocada anteriormente?
			if (downloads.containsKey(downloadId)) {	
				//Obtenemos la descarga anterior del diccionario y le actualizamos los datos forzosos (ProgressBar)
				currentDownload = downloads.get(downloadId);
				// In this branch the url and destination_folder extras are ignored. The stored
				// task keeps the values it was created with, and restart resumes from its byte
				// count: a task stopped at 500000 bytes requests Range bytes=500000-.
				currentDownload.setProgressBar(null);
				
				//La operacion de descarga comienza aqui
				notifyDownloadAdded();
				
				//Comprobamos si hay red o no para descargar
				if (networkAvailable)
					currentDownload.restart();
				else
					currentDownload.markError();
					
			} else {
				//Inicializamos la descarga
				currentDownload = new DownloadTask(downloadId, new URL(url), destinationFolder);
				currentDownload.setName(name);
				//Agregamos la nueva descarga a las pendientes
				downloads.put(downloadId, currentDownload);
				// A new task still has totalSize -1, so this broadcast reports size -1 until a
				// later run learns the real length.
				notifyDownloadAdded();
				//La operacion de descarga comienza aqui
				
				//Comprobamos si hay red o no para descargar
				if (networkAvailable)
					currentDownload.download();
				else
					currentDownload.markError();
			}
			
			//Esta linea se alcanza al terminar o detenerse la descarga
			Logger.info("DownloadTestActivity", "DownloadService", "Descarga detenida de " + downloadId + " con estado " + this.currentDownload.getState());
			
			// The codes follow DownloadTask's state table. Only 2 (COMPLETE) saves the version and
			// sends Download_Finished; every other listed state sends Download_Error.
			switch (this.currentDownload.getState()) {
			case 2: // COMPLETE
				Logger.info("DownloadTestActivity", "DownloadService", "Completada " + downloadId);
				SharedPreferences savedVersions = this.getSharedPreferences("Publication_Version_Preferences", Settings.PREFS_MODE);
				SharedPreferences.Editor editor = savedVersions.edit();
				// The key is the id in decimal, so id 42 is saved as "42".
				editor.putString(Long.toString(downloadId), version);
                // commit writes before returning, so the version is stored before the finished
                // broadcast goes out.
                editor.commit();
				notifyDownloadFinished();
				break;
			case 3: // CANCELLED
				Logger.info("DownloadTestActivity", "DownloadService", "Cancelada " + downloadId);
				notifyDownloadError();
				break;
			case 1: // PAUSED
				Logger.info("DownloadTestActivity", "DownloadService", "Pausada " + downloadId);
				notifyDownloadError();
				break;
			case 0: // DOWNLOADING
				Logger.info("DownloadTestActivity", "DownloadService", "Descargando " + downloadId);
				notifyDownloadError();
				break;
			case 4: // ERROR
			case 5: // ENQUEUING
				Logger.info("DownloadTestActivity", "DownloadService", "Error " + downloadId);
				notifyDownloadError();
				break;
			default:
				break;
			}
			
			// Cleared so the receiver and onDestroy stop acting on a finished task, and
			// getCurrentDownload returns null between intents.
			currentDownload = null;
			
		} catch (MalformedURLException e) {
			// A malformed URL only happens when a new task is built, so nothing is stored or
			// broadcast for that intent.
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onDestroy() {
		Logger.info("DownloadTestActivity", "DownloadService", "Servicio de descarga de publicaciones destruido");
		
		// cancel sets state 3, which ends the read loop of a task still running on the worker
		// thread.
		if (currentDownload != null)
			currentDownload.cancel();

		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
		
		// Uses the same listener instance that onCreate registered, so the registration is
		// removed.
		stopPhoneListening();
		
		super.onDestroy();
	}
	
	/**********************************/
	/* Comunicacion con la actividad */
	private void notifyDownloadAdded() {
		// Reads currentDownload, so each notify method must be called while it is non-null.
		Intent i = new Intent("New_Download_Added");
		i.putExtra("publicationId", currentDownload.getDownloadId());
		i.putExtra("size", currentDownload.getTotalSize());
		sendBroadcast(i);
	}
	
	private void notifyDownloadFinished() {
		Intent i = new Intent("Download_Finished");
		i.putExtra("publicationId", currentDownload.getDownloadId());
		i.putExtra("size", currentDownload.getTotalSize());
		sendBroadcast(i);
	}
	
	private void notifyDownloadError() {
		Intent i = new Intent("Download_Error");
		// Unlike the other broadcasts, this one carries no size extra.
		i.putExtra("publicationId", currentDownload.getDownloadId());
		sendBroadcast(i);
	}
	
	/********************************/
	/* Comprobacion del estado de Red */
	//Observador de la red
	public class NetworkStateReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		// Recomputed from the current connection on every broadcast instead of being toggled.
    		networkAvailable = NetworkUtils.isConnected(context);
        	//En caso de que no haya red, se marca como error la descarga actual
        	if (!networkAvailable && currentDownload != null) {
        		// The task stops at its next loop check. Its partial file and byte count are kept,
        		// so a later intent with the same id resumes from there.
        		currentDownload.markError();
        	}
        	
        	Logger.debug("DownloadTestActivity", NetworkStateReceiver.class.getSimpleName(), "action: " + intent.getAction() + " hay conexion -> " + networkAvailable);
        }
    }
	
	private void startPhoneListening() {
		TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		phone.listen(phoneListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}
	
	private void stopPhoneListening() {
		TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		phone.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}
	
	private class DataConnectionListener extends PhoneStateListener {
		@Override
		public void onDataConnectionStateChanged(int state) {
			// The default text keeps the raw code for states the switch does not name.
			String stateString = "Unknown: " +state;
			switch (state) {
				case TelephonyManager.DATA_DISCONNECTED:
					stateString = "Disconnected";
					break;
				case TelephonyManager.DATA_CONNECTING:
					stateString = "Connecting";
					break;
				case TelephonyManager.DATA_CONNECTED:
					stateString = "Connected";
					break;
				case TelephonyManager.DATA_SUSPENDED:
					stateString = "Suspended";
					break;
			}
			Logger.log("DownloadTestActivity", "onDataConnectionStateChanged " + stateString);
			
			super.onDataConnectionStateChanged(state);
		}
	}
	
	/***********************/
	/* Consultas externas */
	public Map<Long, DownloadTask> getDownloads() {
		// Returns the live map, or null before any intent has been handled.
		return downloads;
	}

	public DownloadTask getCurrentDownload() {
		// Null whenever no intent is being processed.
		return currentDownload;
	}
}
