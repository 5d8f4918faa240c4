package com.gi.downloadtest.download;

import com.gi.androidutilities.utils.log.Logger;
import com.gi.androidutilities.utils.storage.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resumable single-file HTTP download. The state is an index into STATE_LABELS.
 */
public class DownloadTask {
	// Los estados son los indices de esta tabla
	private static final String[] STATE_LABELS = new String[]{"DOWNLOADING", "PAUSED", "COMPLETE", "CANCELLED", "ERROR", "ENQUEUING"};
	
	//Atributos
	private URL url;
	private String destination;
	/**
	 * -1 means unknown. It is set from the first response's Content-Length.
	 */
	private int totalSize;
	private int downloadedBytes;
	private Long downloadId;
	private String name;
	/**
	 * The download loop runs only while this is 0, and any other value ends it before the next
	 * read.
	 */
	private volatile int state;
	private DownloadProgessBar progressBar;

	public DownloadTask(Long downloadId, URL url){
		this.setDownloadId(downloadId);
		this.setUrl(url);
		this.totalSize = -1;
		this.downloadedBytes = 0;
		this.state = 0; // DOWNLOADING
	}
	
	public DownloadTask(Long downloadId, URL url, String destinationFolder) {
		this(downloadId, url);
		this.destination = destinationFolder;
	}

	/**
	 * Blocks until the download finishes, stops or fails, continuing from downloadedBytes. Any
	 * exception ends in ERROR, and the streams close in finally.
	 */
	public void download() {
		HttpURLConnection urlConn = null;
		InputStream is = null;
		RandomAccessFile file = null;
		byte[] buff;
		int len;
		try {
			//Abrimos la conexion y el stream
			urlConn = (HttpURLConnection) url.openConnection();
			// Timeouts are in milliseconds: 8 s to connect and 3 s per read. A stalled read throws
			// and marks ERROR.
			urlConn.setConnectTimeout(8000);
			urlConn.setReadTimeout(3000);
			//Se usa la propiedad "Range" por si queremos retomar una descarga (Si no se quiere no hay que ponerla, ya que descargaria siempre desde 0).
			urlConn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
			urlConn.connect();
			
			//Validamos el estado de la conexion (podemos usar URLConnection.HTTP_OK, en lugar de 200)
			if (urlConn.getResponseCode()/100 != 2) {
				markError();
			}
			
			//Verificamos el tamano y el espacio libre
			int fileSize = urlConn.getContentLength();
			// Content-Length is -1 when the server omits it, and isSpaceInsufficient treats any
			// size below 1 as insufficient.
			if (isSpaceInsufficient(fileSize))
				markError();
			
			//Si es la primera vez que descargamos este fichero, seteamos el totalSize
			if (this.totalSize == -1 && urlConn.getResponseCode()/100 == 2) {
				// Set only on the first run with a 2xx status, because on resume Content-Length
				// covers just the requested range, and an error page is not the file.
				this.totalSize = fileSize;
				logStatus();
			}
			
			is = urlConn.getInputStream();
			
			File directory = new File(destination);
			if (!directory.exists())
				directory.mkdirs();
			
			// No separator is added between destination and the id, so destination must end with
			// one.
			file = new RandomAccessFile(destination + this.downloadId + ".zip", "rw");
			
			//Si es la primera vez que descargamos este fichero, pero ya existe completo, ajustamos el downloadBytes al tamano actual
			if (downloadedBytes == 0) {
				try {
					// An existing file of exactly totalSize counts as complete, so the loop below
					// writes nothing and the state becomes COMPLETE.
					int fileLength = (int) file.length();
					if (fileLength == this.totalSize)
						downloadedBytes = fileLength;
				} catch (IOException e) {
					downloadedBytes = 0;
				}
			}
			
			//Nos posicionamos en el fichero para escribir en el punto exacto en el caso de reanudar la descarga
			file.seek(downloadedBytes);
			Logger.info("DownloadTestActivity", "Download", "La descarga dara comienzo en el punto -> " + this.getProgressPercent().toString() + "(" + downloadedBytes + ")");
			
			//Leemos la url guardando al vez los datos en el fichero
			//Comprobamos que el buffer no sea mayor que 23Kbytes (escritura en bloques de 23Kbytes)
			buff = (totalSize-downloadedBytes)>(1024*23) ? new byte[1024*23] : new byte[totalSize-downloadedBytes];
			long startTime = System.currentTimeMillis();
			Logger.info("DownloadTestActivity", "Download", "Comezando bucle de descarga");
			while (state == 0) { // DOWNLOADING
				
				//Al final de la descarga ajustamos las dimensiones del buffer para solo descargar/escribir lo necesario
				if (totalSize-downloadedBytes<=(1024*23)) {
					if (totalSize-downloadedBytes==0)
						break;
					
					buff = new byte[totalSize-downloadedBytes];
				} 
				
				len = is.read(buff);
				// The stream ending before totalSize bytes is an error, so a cut file is never
				// COMPLETE and a restart resumes it.
				if (len == -1) {
					markError();
					break;
				}
				
				file.write(buff, 0, len);
				downloadedBytes += len;
				Logger.debug("DownloadTestActivity", "Download", "descargando => " + "fichero: " + (this.downloadId!=null ? this.downloadId : "") + "," + downloadedBytes + " bytes");
			}
			Logger.info("DownloadTestActivity", "Download", "Duración de la descarga: " + (System.currentTimeMillis()-startTime));
			// Only a loop that ended with the state still at 0 becomes COMPLETE. A cancel or an
			// error keeps its own state.
			if (state == 0) { // DOWNLOADING
				Logger.debug("DownloadTestActivity", "Download", "Descarga finalizada");
				state = 2; // COMPLETE
				logStatus();
			}
		} catch (Exception e) {
			markError();
		} finally {
			if (file != null) try { file.close(); } catch (Exception e) {}
			if (is != null) try { is.close(); } catch (Exception e) {}
		}
	}

	/**
	 * True when the size is unknown or not positive, or when the converted free space is below
	 * 100.
	 */
	private boolean isSpaceInsufficient(int fileSize) {
		return fileSize < 1 || StorageUtils.convertBytes(StorageUtils.getAvailableBytes(), 1) < 100L;
	}

	private void logStatus() {
		Logger.info("DownloadTestActivity", "Download", "El estado de la descarga " + this.downloadId + " al " + this.getProgressPercent().toString() + "(" + downloadedBytes + ") fue modificado a " + STATE_LABELS[this.state]);
	}

	public Float getProgressPercent() {
		// Float division, so a totalSize of 0 yields NaN or Infinity rather than throwing. For
		// example, 512 of 2048 bytes gives 25.0.
		return ((float)this.downloadedBytes/this.totalSize)*100f;
	}

	/**
	 * Runs download() again on the caller's thread, continuing from the bytes already written.
	 */
	public void restart() {
		state = 0; // DOWNLOADING
		logStatus();
		download();		
	}
	
    public void cancel() {
        state = 3; // CANCELLED
        logStatus();
    }
    
    public void markError() {
    	state = 4; // ERROR
        logStatus();
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getState() {
    	return state;
    }

    public void setUrl(URL url) {
		this.url = url;
	}
    
    public void setDownloadId(Long downloadId) {
		this.downloadId = downloadId;
	}
    
    public Long getDownloadId() {
		return downloadId;
	}

	public synchronized void setProgressBar(DownloadProgessBar progressBar) {
		this.progressBar = progressBar;
	}

	public DownloadProgessBar getProgressBar() {
		return progressBar;
	}

	public void setName(String name) {
		this.name = name;
	}

}
