package com.gi.playinglibrary.core.sound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FilesDownloader{
	
	

	/**
	 * Test switch: when true, getStorageState reports unavailable, so files always go to the app
	 * cache directory.
	 */
	static boolean storageOverride = false;
	/**
	 * Test switch: when true, a missing network never raises the no-connection error.
	 */
	static boolean skipConnectionCheck = false;
	
	private static boolean usingExternalStorage = false;
	private static String externalRoot= "/sdcard";
	private static String tempFolder= ".tmp";
	/**
	 * Default maximum age in milliseconds, used when maxAge is null: 60 * 60 * 24 * 1000 =
	 * 86,400,000, one day.
	 */
	private static Long maxFileAge = 60 * 60 * 24 * 1000L;
	public static String logTag = "FilesDownloader";

	private static int bufferSize = 1024;
	
	/**
	 * Storage state codes returned by getStorageState and compared with ==.
	 */
	public static  int STORAGE_READ_ONLY = 0;
	public static  int STORAGE_UNAVAILABLE = 1;
	public static  int STORAGE_WRITABLE = 2;
	
	/**
	 * Uses the default path built from the URL and the default one-day maximum age.
	 */
	public static File fetchFile(Context context, String sourceUrl) throws IOException, MalformedURLException{
		return FilesDownloader.fetchFileWithMaxAge(context, sourceUrl, null, null);
	}
	
	/**
	 * A null relativePath becomes ".tmp/<last URL segment>". External storage is used only when it
	 * is mounted writable; otherwise the file goes to the app cache directory.
	 */
	public static File fetchFileWithMaxAge(Context context, String sourceUrl, String relativePath, Long maxAge) throws IOException{
		
		//calcular ruta de destino si no la indican
		relativePath= FilesDownloader.resolvePath(relativePath, sourceUrl);
		//true si usara el externalStorage
		boolean useExternalStorage = (FilesDownloader.getStorageState() == FilesDownloader.STORAGE_WRITABLE);

		return fetchFileFromStorage(context, sourceUrl, relativePath, maxAge, useExternalStorage);
		
	}
	
	private static String resolvePath(String path,  String url){
		String p = path;
		if (p == null){
			//calcular ruta por defecto
			String separator = tempFolder.endsWith(File.separator) ? "" : File.separator;
			// For example, a URL ending in "/b/c.wav" gives ".tmp/c.wav".
			p = tempFolder + separator + FilesDownloader.getFileName(url);
		}
		return p;
	}
	
	//devuelve el estado actual del almacenamiento
	public static int getStorageState(){
		int state = STORAGE_UNAVAILABLE;
		String ext = Environment.getExternalStorageState();
		
		if(storageOverride){
			state = STORAGE_UNAVAILABLE;
		}else{
			if (Environment.MEDIA_MOUNTED.equals(ext)) {
				state = STORAGE_WRITABLE;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(ext)) {
				state = STORAGE_READ_ONLY;
			} else {
				state = STORAGE_UNAVAILABLE;
			}
		}
		
		return state;
	}
	
	//retorna el fichero descargado o el existente
	private static File fetchFileFromStorage(Context context, String sourceUrl, String relativePath, Long maxAge, boolean useExternalStorage) throws IOException{
		File file = buildFilePath(context, useExternalStorage, relativePath);
		
		// Fails only when offline and there is no local copy. An existing file, even a stale one,
		// lets the call continue.
		if ( !skipConnectionCheck && (!FilesDownloader.isNetworkAvailable(context) && !file.exists() )) {
			throw new IOException("EXCEPTION_NO_THERE_ISCONECTION");
		}
		
		// A stale file is deleted first so the size check below sees it as missing and downloads
		// it again. Offline, the stale copy is kept and returned.
		boolean needToFetch = FilesDownloader.isStale(file, maxAge) && FilesDownloader.isNetworkAvailable(context);
		if (needToFetch){
			FilesDownloader.deleteIfExists(file);
		}

		// A file over 200 bytes counts as a finished earlier download and is returned as is. A
		// smaller one is downloaded over. If the file cannot be created, its path is returned
		// without downloading.
		if( ( file.exists() && file.length() > 200 ) || !FilesDownloader.ensureFileCreated(file)){
			//el fichero ya existe o no se pudo crear
		}else{
			try{
				URL u = new URL(sourceUrl);
				HttpURLConnection urlc = (HttpURLConnection) u.openConnection(); 
				file = FilesDownloader.writeStream(file, urlc.getInputStream());
			}catch(IOException error){
				// The partial file is removed so a later call cannot take it as a finished
				// download.
				FilesDownloader.deleteIfExists(file);
				throw error;
			}
		}
		
		return file;
	}
	
	//construye la ruta del destino al fichero
	private static File buildFilePath(Context context, boolean useExternalStorage, String relativePath){
		// relativePath must be non-null; fetchFileWithMaxAge resolves it first.
		String separator = relativePath.startsWith(File.pathSeparator) ? "": File.separator;
		File file;
		
		if (useExternalStorage) {
			file = new File(externalRoot + separator + relativePath);
		} else {
			File cacheDir = context.getCacheDir();
			file = new File(cacheDir.getAbsolutePath()+File.separator+relativePath);
		}
		return file;
	}
	
	//establece la carpeta destino si no existe y crea el fichero
	private static boolean ensureFileCreated(File file){
		boolean res = true;
		try {
			
			String pathParent = file.getParent();
			File parentDir = new File(pathParent);
			if(!parentDir.exists()){
				if(!parentDir.mkdirs()){
					//no crea la carpeta
					Log.w(FilesDownloader.logTag, file.getName()+", directorio no creado pues ya existia --> "+parentDir.getAbsolutePath());
				}
			}				
			
			// Returns false when the file already exists. The result stays true, so the download
			// then overwrites it.
			if(!file.createNewFile()){
				//no se creo el archivo pues ya existia
				Log.w(FilesDownloader.logTag, "ERROR AL CREAR EL FICHERO " );
			}
			
		} catch (Exception e) {
			// Any failure, such as a path with no parent, returns false, and the caller then skips
			// the download.
			e.printStackTrace();
			res = false;
		}
		
		
		return res;
	}
	
	//escribe el contenido del stream en el fichero
	private static File writeStream(File file, InputStream source) throws IOException{
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buffer = new byte[bufferSize];
		int data=source.read(buffer);
		if(data <= 0){
			FilesDownloader.deleteIfExists(file);
			throw new IOException("No bites url");
		}else
		{
			// read returns -1 at end of stream, which ends the loop.
			while(data > 0){
				 fos.write(buffer,0,data);
				 data=source.read(buffer);
			}
		}
		fos.close();
		source.close();
		return file;
	}
	
	//chequea si el dispositivo tiene conexion a internet
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	//Determina si la edad del fichero ya alcanzo el tiempo maximo
	public static boolean isStale(File file, Long maxAge){
		long localMaxfileAge = (maxAge == null ? FilesDownloader.maxFileAge : maxAge);
		boolean stale = false;
		
		try {
			// lastModified is 0 for a missing file, so a missing file counts as stale unless
			// maxAge exceeds the current time.
			stale = (System.currentTimeMillis() - file.lastModified() > localMaxfileAge);
		} catch (Exception e) {};
		
		return stale;
	}
	
	//borra el fichero si existe
	public static boolean deleteIfExists(File file){
		boolean result = false;
		if(file.exists()){
			result = file.delete();
		}
		return result;
	}
	
	public static String getFileName(String sourceUrl){
		String[] fileName = sourceUrl.split("/");
		return fileName[fileName.length-1];
	}

	/**
	 * Returns the external root when it is writable, otherwise the internal files directory. The
	 * directory is created if missing.
	 */
	public static String getStoragePath(Context context, String dirName){
		String storagePath = "";
		if(FilesDownloader.getStorageState() == STORAGE_WRITABLE){
			FilesDownloader.setUsingExternalStorage(false);
			storagePath = FilesDownloader.getExternalPath(dirName);
		}else{
			FilesDownloader.setUsingExternalStorage(true);
			storagePath = FilesDownloader.getInternalPath(context, dirName);
		}
		
		return storagePath;
	}
	
	public static String getInternalPath(Context context, String dirName){
		String indexPath = context.getFilesDir().getAbsolutePath() + FilesDownloader.normalizeDirectory(dirName);
		File indexDir = new File(indexPath);
		
		if(!indexDir.exists()){
			indexDir.mkdirs();
		}
		
		return indexPath;
	}
	
	/**
	 * Obtiene el directorio desde el root principal del almacenamiento externo
	 * @param dirName nombre del directorio
	 * @return ruta al directorio
	 */
	public static String getExternalPath(String dirName){
		String indexPath = Environment.getExternalStorageDirectory().getAbsolutePath() + FilesDownloader.normalizeDirectory(dirName);
		File indexDir = new File(indexPath);
		
		if(!indexDir.exists()){
			indexDir.mkdirs();
		}
		return indexPath;
	}
	
	
	/**
	 * Wraps the name in separators, for example "sounds" becomes "/sounds/". A null name throws.
	 */
	private static String normalizeDirectory(String dir){
		String separator = File.separator;
		String directory = dir;
		if(!directory.startsWith(separator)){
			directory = separator + directory; 
		}
		
		if(!directory.endsWith(separator)){
			directory += separator; 
		}
		
		return directory;
	}

	private static void setUsingExternalStorage(boolean isUsingExternalStorage) {
		FilesDownloader.usingExternalStorage = isUsingExternalStorage;
	}
	
}
