package com.gi.playinglibrary.core.animation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.gi.playinglibrary.core.config.StoragePaths;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.core.friendcollection.FriendCollectionManager;
import com.gi.playinglibrary.core.thread.VoiceRecorder;
import com.gi.playinglibrary.core.model.AnimationClip;
import com.gi.playinglibrary.core.model.AudioFile;
import com.gi.playinglibrary.core.model.ModeSettings;
import com.gi.playinglibrary.core.model.PatternSequencer;
import com.gi.playinglibrary.core.sound.ImageCache;
import com.gi.playinglibrary.core.sound.SoundLibrary;
import com.gi.playinglibrary.core.sound.SoundManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Vista que implementa la representación de una animación. <br/>
 * La animación se simula a partir de una secuencia de imágenes que se sustituyen una tras otra a una velocidad
 * determinada, reproduciendo a su vez el audio asociado a la animación. <br/>
 * Adicionalmente, esta vista controla el proceso de grabación de voz.
 */
public class AnimationView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = AnimationView.class.getSimpleName();
  
    /**Lista de frames en los que alberga la secuencia de imágenes de la animación actual.*/
    protected List<AudioFile> frames;
    
    /**Nombre de la animación que se está mostrando.*/
    protected String currentAnimation;

    /**Número de imágenes en la secuencia actual.*/
    protected int frameCount;
    
    /**Posición en la secuencia de imágenes actual, es decir, número de frame que se está mostrando.*/
    protected int frameIndex;
    
    /**Posición en la secuencia de imágenes a la que retornar cuando la animación es LOOP.*/
    protected int loopStartFrame;
    
    /**Cuenta del número de veces que se ha repetido el mismo loop.*/
    protected int loopCount;
    
    /**Indice de repeticiones máxima de una animación LOOP.*/
    protected int maxLoops;
    
    /**Indica si la animación es LOOP.*/
    protected boolean loopEnabled;
    
    /**Indica si la animación actual ha terminado.*/
    protected boolean finished;


    /**Indica si se puede interactuar con la animación actual (pulsar sobre un personaje).*/
    protected boolean clickable;
    
    /**Hilo encargado de dibujar los frames de la animación actual.*/
    protected RenderThread animThread = null;
    
    /**Lista de frames inicializada por el hilo de representación.*/
    protected List<AudioFile> drawnFrames;
    
    /**Gestor de reproducción del audio asociado a las animaciones.*/
    protected SoundManager audioPlayer;
    
    /**Velocidad, en frames por segundo, de reproducción de la animación.*/
    protected int fps;
    
    /**Indica si la presente vista de animación está en pausa.*/
    protected boolean paused;
    
    /**Actividad en la cual se muestra el presente elemento.*/
    protected Activity activity;
    
    /**Controlador recibido al crear la vista.*/
    protected Handler handler;
    
    /**Recurso drawable inicial del hilo de representación.*/
    private int resourceId;
    
    /**Indica si se debe recalcular la matriz de escalado (y el muestreo de las imágenes) en el siguiente frame.*/
    protected boolean recalcMatrix = false;

    /**Indica si el gestor de sonido está activo.*/
    public static boolean soundOn;
    
    /**Indica si la secuencia de imágenes se debe reescalar en base al espacio disponible en el display.*/
    protected boolean autoScale;  
    
    public static List<Integer> selectedFrames;
    
    public static int frameCounter;
    
    /**Pincel con el que se dibujan los frames.*/
    Paint paint = new Paint();
    
    /**Umbral de sensibilidad pasado al proceso de grabación de voz.*/
    protected long sensitivity;
    
    /**Conjunto de propiedades del modo de la animación actual.*/
    protected ModeSettings animationSet;
    
    /**Gestor para la grabación de audio.*/
    protected VoiceRecorder voiceRecorder;
    
    /**Indice de repeticiones continuas de un mismo modo (loop).*/
    protected static int repeatCount = 0;

 
	// --------------- Constructores de la vista de animación --------------- //
    
    /**
     * Inicialización por defecto de la vista de animación, usada por los diferentes constructores de la clase.
     * En ella se configurará el gestor de audio, y se creará el hilo de representación de la animación con todos sus
     * parámetros de inicialización.
     * 
     * @param activity Actividad sobre la que se extiende la presente vista.
     * @param handler Controlador de mensajes.
     * @param basePath Ruta base donde se cargarán los ficheros de media.
     * @param animation Animación principal de inicio.
     * @param resourceId
     *        Recurso drawable principal que se mostrará como idle en caso de no haber recursos multimedia cargados.
     * @param fps Velocidad, en frames por segundo, de reproducción de la animación.
     * @param autoScale Indica si se aplicará o no el autoescalado al dibujar la animación.
     * @param sensitivity Umbral de sensibilidad configurado para el proceso de grabación de voz.
     */
    public AnimationView (Activity activity, Handler handler, String basePath, String animation, 
    						int resourceId, int fps, boolean autoScale, long sensitivity) {
    	super(activity);
    	
    	// Without filtering or antialiasing, scaled frames use nearest-pixel sampling, which is
    	// cheaper on every frame.
    	paint.setFilterBitmap(false);
    	paint.setDither(false);
    	paint.setAntiAlias(false);
    	paint.setAlpha(255);

    	// La vista actual
    	this.activity = activity;
    	this.handler = handler;
    	this.resourceId = resourceId;

    	// Configura el layout donde mostrar la animación
    	setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT));

    	// Register our interest in hearing about changes to our surface
    	SurfaceHolder holder = getHolder();
    	holder.addCallback(this);
    	setFocusable(true); // make sure we get key events
    	
    	// Velocidad de animación
    	if (fps <= 0) {
    		// A zero or negative rate falls back to 12 frames per second.
    		this.fps = 12;
    	} else {
    		this.fps = fps;
    	}

    	// Gestor de reproducción de audio
    	audioPlayer = createAudioPlayer(); 
    	
    	// soundOn is static, so creating any view turns sound off for every instance.
    	soundOn = false;
    	
    	this.autoScale = autoScale;
    	
    	createAnimThread(activity, this.fps);

    	// Configura las opciones de guardado con los parametros que nos pasan
    	StoragePaths.initPaths(activity, basePath, "", "");

    	// Umbral de sensibilidad de la grabación de voz
    	this.sensitivity = sensitivity;

    	// Conjunto de los modos asociados a la animación
    	animationSet = new ModeSettings();

    	// Tarea de grabación de voz
    	voiceRecorder = new VoiceRecorder(this, animationSet, sensitivity, PlayingData.getRecorderSampleRate());
    	
    	// Runs last because loading the animation uses the audio player, the mode settings and the
    	// recorder created above.
    	this.showAnimation(animation);
    }
    
    /**
     * Constructor de la vista de animación sobre ruta base para el almacenamiento de datos por defecto.
     * Realiza la inicialización por defecto.
     * 
     * @param activity Actividad sobre la que se extiende la presente vista.
     * @param handler Controlador de mensajes.
     * @param animation Animación principal de inicio.
     * @param resourceId
     *        Recurso drawable principal que se mostrará como idle en caso de no haber recursos multimedia cargados.
     * @param fps Velocidad, en frames por segundo, de reproducción de la animación.
     * @param autoScale Indica si se aplicará o no el autoescalado al dibujar la animación.
     */
    public AnimationView (Activity activity, Handler handler, String animation, 
			int resourceId, int fps, boolean autoScale) {
    	this(activity, handler, "", animation, resourceId, fps, autoScale);
    }

    /**
     * Constructor de la vista de animación sobre una ruta base definida para el almacenamiento de datos. Realiza la 
     * inicialización por defecto.
     * 
     * @param activity Actividad sobre la que se extiende la presente vista.
     * @param handler Controlador de mensajes.
     * @param basePath Ruta base donde se cargarán los ficheros de animación.
     * @param animation Animación principal de inicio.
     * @param resourceId
     *        Recurso drawable principal que se mostrará como idle en caso de no haber recursos multimedia cargados.
     * @param fps Velocidad, en frames por segundo, de reproducción de la animación.
     * @param autoScale Indica si se aplicará o no el autoescalado al dibujar la animación.
     */
    public AnimationView (Activity activity, Handler handler, String basePath, String animation, int resourceId, 
    		int fps, boolean autoScale) {
    	// Uses the default sensitivity for voice recording.
    	this(activity, handler, basePath, animation, resourceId, fps, autoScale, StoragePaths.defaultSensitivity);
    	
    }

	@Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    	super.onSizeChanged(width, height, oldWidth, oldHeight);
    	// The next frame is scaled to the new size, also when the render thread drew before layout.
    	recalcMatrix = true;
    }

	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // start the thread here so that we don't busy-wait in run()
        // waiting for the surface to be created 
        startThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // we have to tell thread to shut down & wait for it to finish, or else
        // it might touch the Surface after we return and explode
        stopThread(animThread);
    }

    /**
     * Método de inicialización del gestor de audio de la vista. Permite sobreescribir el método para redefinir el
     * proceso de obtención de un nuevo gestor.
     * 
     * @return Instancia del gestor de audio por defecto.
     */
    public SoundManager createAudioPlayer() {
    	return new SoundManager(getContext(), this); 
    }
    
    /**
     * Método para liberar la vista de animación actual.
     */
    public void release() {
    	// Sound is switched off with a toast rather than a shared video.
    	if(isSoundOn()) {
    		toggleSound(false, 0, 0);
    	}
    	stopVoiceRecorder();
    	stopThread(animThread);
    }
    
    /**
     * Método para el reinicio de la representación de la animación actual y su hilo de control.
     * 
     * @param restartRender Indica si se debe reactivar a su vez el proceso de grabación de voz.
     * @param animation Animación a mostrar si se reactiva el proceso de grabación de voz.
     */
    public void restartAnimation(boolean restartRender, String animation) {
    	// The render thread is always replaced. Recording and the given animation restart only
    	// when restartRender is true.
    	reinitialize(activity, fps);

    	if (restartRender) {    		
    		restartVoiceRecorder();
    		this.showAnimation(animation);
    	}
    }
    
    /**
     * Crea el hilo encargado de refrescar la información multimedia de la representación de las animaciones del avatar.
     * 
     * @param activity Actividad sobre la que se inicia el hilo.
     * @param fps Velocidad, en frames por segundo, de representación de la animación que controlará.
     */
    private void createAnimThread(Activity activity, int fps){
    	// Surfaceholder to listen for changes to the surface
    	SurfaceHolder holder = this.getHolder();

    	// Nos aseguramos de no inicializar dos hilos de render sobre la misma vista
    	if (animThread != null) {
    		// The previous thread is stopped and joined before being replaced, so two threads
    		// never draw on the same surface.
    		this.stopThread(animThread);
    	}

    	// The no-argument Handler binds to the calling thread's Looper, so this must run on a
    	// thread that has one, such as the UI thread.
    	animThread = new RenderThread(holder, activity, new Handler(), resourceId, fps);

   		animThread.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Método para la sincronización y arranque del hilo de representación de animación.
     */
    private void startThread() {
    	// A Thread can only be started once, so a finished RenderThread is replaced by a new one.
    	if (animThread.getState() == Thread.State.TERMINATED) {
    		createAnimThread(activity, fps);
    	}
    	synchronized (animThread) {
    		if (!animThread.isRunning()) { 
    			animThread.setRunning(true);
    			try {
    				animThread.start();
    			} catch (IllegalThreadStateException e) {
    				e.printStackTrace();
    				animThread.interrupt();
    			}
    		}
    	}
    }
    
    /**
     * Crea y arranca el hilo encargado de refrescar la información multimedia de la representación de las animaciones del avatar.
     * 
     * @param activity Actividad sobre la que se inicia el hilo.
     * @param fps Velocidad, en frames por segundo, de representación de la animación que controlará.
     */
    private void reinitialize(Activity activity, int fps){
    	createAnimThread(activity, fps);
    	startThread();
    }

    /**
     * Controla el apagado y tiempo de espera de finalización del hilo de ejecución dedicado a dibujar los frames de la 
     * animación actual.
     * 
     * @param thread Hilo de render a detener.
     */
    private void stopThread(RenderThread thread) {
    	// Blocks until the thread ends and ignores interrupts, so callers such as surfaceDestroyed
    	// wait for the last frame to finish.
    	boolean retry = true;
    	thread.setRunning(false);
    	while (retry) {
    		try {
    			thread.join();
    			retry = false;
    		} catch (InterruptedException e) {
    		}
    	}
    }
    
    // ------------------------- MÉTODOS DE LA CAPTURA Y TRATAMIENTO DE AUDIO --------------------------- //

    /**
     * Obtiene la tarea actual de grabación de voz.
     * 
     * @return Tarea de grabación de voz.
     */
    public VoiceRecorder getVoiceRecorder() {
    	return voiceRecorder;
    }

    /**
     * Detiene la tarea de grabación de voz actual y arranca una nueva.
     */
    public synchronized void restartVoiceRecorder() {
    	// Does nothing if no recorder exists. The old one is stopped before a new one is created
    	// and started.
    	if (voiceRecorder != null) {    		
        	voiceRecorder.stopRecording();
        	voiceRecorder = new VoiceRecorder(this, animationSet, sensitivity, PlayingData.getRecorderSampleRate());
        	voiceRecorder.execute();
    	}
    }
    
    /**
     * Detiene el proceso de grabación de voz.
     */
    public void stopVoiceRecorder() {
    	if (voiceRecorder != null) {
    		voiceRecorder.stopRecording();
    	}
    }

    /**
     * Método central encargado de la carga y preparación de todos los archivos multimedia asociados a la animación 
     * pasada como parámetro, para su posterior reproducción mediante el hilo de representación de frames. <br/>
     * Este proceso de carga del listado de Frames, a su vez debe activar aquellos modos asociados a la animación 
     * actual y desactivar los propios del modo anterior (proceso controlado a través de los atributos de la animación
     * {@link AnimationClip}). 
     * 
     * @param animation Nombre de la animación a mostrar.
     */
	public void showAnimation(String animation) {
		Context context = getContext();
		String pkgName = context.getPackageName();
    	Resources resources = context.getResources();

    	AnimationClip setting = findAnimation(animation);

		if (setting != null) {
			loadAnimationSet(setting.getName()); // Cargo el conjunto de animaciones que pertenecen al modo
			
			int startRange = setting.getFrameStart(); // Indice de inicio
			int endRange = setting.getFrameEnd(); // Indice final
			List<AudioFile> frames = null;
			List<AudioFile> allFrames = setting.getFrames(); 

			if (allFrames == null || allFrames.size() == 0) {
				frames = new ArrayList<AudioFile>();

				String relativePath = setting.getRelativePath();
				// With neither assets nor external files, frames are drawable resources looked up
				// by name without extension.
				boolean fromAssets = setting.isFromAssets();	
				boolean fromFiles = setting.isFromExternal();
		    	String id = null;

				// When endRange is below startRange nothing is read and id stays null, so the list
				// stays empty.
				for (int index = startRange; index <= endRange; index++) {
					if (fromAssets || fromFiles) {
						id = getFrameName(index, true);						
						AudioFile frame = new AudioFile(relativePath, id);
						frame.setFromAssets(fromAssets);
						frame.setFromFile(fromFiles);

						// Frames whose stream cannot be opened are skipped, so frameCount can be
						// smaller than the configured range.
						FileInputStream stream = frame.openStream(context);
						if (stream != null) {								
							frames.add(frame);
							try {
								stream.close();
							} catch (IOException e) {
							}
						}
					} else {
						id = getFrameName(index, false);

						// getIdentifier returns 0 for an unknown name, so missing drawables are
						// skipped.
						if (resources.getIdentifier(id, "drawable", pkgName) > 0) {
							frames.add(new AudioFile(relativePath, id));
						}
					}
				}

				// Si la animación se reproduce a la inversa, se duplica el primer frame; en caso contrario se
				// añade de nuevo el último frame leído
				if (setting.isReverse() && frames.size() > 0) {
					// A reversed clip gets its first frame duplicated here; after reverseIfNeeded
					// that copy becomes the final frame. Otherwise the name built for endRange is
					// appended once more, whether or not that frame was found.
					frames.add(0, frames.get(0));

				} else if (id != null) {
					AudioFile frame = new AudioFile(relativePath, id);
					frame.setFromAssets(fromAssets);
					frame.setFromFile(fromFiles);

					frames.add(frame);
				}				

				frames = this.reverseIfNeeded(animation, frames);
				// The list is stored after reversal, so later calls for this clip take the cached
				// branch and skip the file and resource lookups.
				setting.setFrames(frames);

			} else {
				frames = setting.getFrames();
			}

			this.applyAnimation(animation, frames, setting);

			this.updateVoiceRecorder(animation);

			// Audio is started only for clips with a sound; playback errors are logged and the
			// animation continues.
			if (setting.hasSound()) {
				try {
					audioPlayer.playAnimation(setting.getLabel(), setting.getSoundDelay(), false);
				} catch (Exception exc) {
					exc.printStackTrace();
					Log.e("Playing", "Error al reproducir audio de animacion");
				}
			}

		} else { // La animación obtenida es nula
			Log.e("Playing", animation + " -> Animación nula");
			// Ends the whole process; every name passed here must exist in PlayingData.
			System.exit(1);
		}
	}
  
	/**
	 * Aplica el listado de frames y las propiedades de la animación indicada como animación actual.
	 */
	private void applyAnimation(String animation, List<AudioFile> frames, AnimationClip clip) {
		if (frames == null || frames.size() == 0) {
			// if there are no frames, the animation should not be active
			Log.e("Playing","No se han cogido Frames. Anim: " + animation);
			frameCount = 0;
		} else {
			frameCount = frames.size();
		}

		loopEnabled = clip.isLoopMode();
		loopCount = 0;
		maxLoops = clip.getLoopTimes();
		frameIndex = 0;
		currentAnimation = animation;
		this.frames = frames;
		loopStartFrame = clip.getLoopFrame();
		clickable = clip.isClickable();
		finished = false;
		paused = false;

		// repeatCount counts consecutive animations from the current mode. A clip outside the mode
		// resets it unless that clip is highlighted.
		if (animationSet.getIdleAnimations().contains(animation)) {
			repeatCount++;
		} else if (!clip.isBasic()) {
			repeatCount = 0;
		}

	}
	
	/**
	 * Método interno para el aplicado de la animación inversa, si así se encuentra marcado, sobre el listado de frames
	 * cargado.
	 * 
	 * @param animation Nombre de la animación.
	 * @param defaultFrames Listado por defecto pasado.
	 * @return Devuelve el listado de los Frames seleccionados.
	 */
	protected List<AudioFile> reverseIfNeeded(String animation, List<AudioFile> defaultFrames) {
		if (defaultFrames == null) {
			defaultFrames = new ArrayList<AudioFile>();
		}

		List<AudioFile> frames = defaultFrames;
		
		AnimationClip setting = PlayingData.getAnimation(animation);
		if (setting != null && setting.isReverse()) {
			// Copies before reversing so the caller's list keeps its order; a null list yields an
			// empty one.
			frames = new ArrayList<AudioFile>();
			int framesCount = defaultFrames.size();
			for (int index = 0; index < framesCount; index++) {
				frames.add(defaultFrames.get(index));
			}

			Collections.reverse(frames);
		}
		
		return frames;
	}

	/**
	 * Obtiene el nombre asociado al Frame de Animación a buscar.
	 * 
	 * @param frameNumber Índice de secuencia que se asocia al Frame a buscar.
	 * @param includeExtension Indica si se agregará la extensión al nombre del archivo devuelto.
	 * @return Nombre del Frame de animación a buscar. 
	 */
	public static String getFrameName(int frameNumber, boolean includeExtension) {
		// With the default format, frame 7 becomes "player_00007", or "player_00007.jpg" with the
		// extension.
		String frameString = String.format(
				PlayingData.getFrameStringFormat() != null ? PlayingData.getFrameStringFormat() : "player_%05d", 
						frameNumber);
		return includeExtension ? frameString + ".jpg" : frameString;
	}
	
	/**
	 * Envía un audio a la biblioteca de sonidos {@link SoundLibrary} si el sonido está activo.
	 * 
	 * @param message Nombre del audio a reproducir.
	 * @param immediate Indica si el audio a reproducir se encola en la biblioteca o se reproduce al instante.
	 */
	public void playSound(String message, boolean immediate) {
		if (this.isSoundOn()) {
			SoundLibrary.getInstance().addCue(message, immediate);
		}
	}

    /**
     * Obtiene la animación a partir de su nombre.
     * 
     * @param animation Nombre de la animación a buscar.
     * @return La instancia de {@link AnimationClip} de la animación solicitada.
     */
    protected AnimationClip findAnimation(String animation) {
    	AnimationClip result = null;

    	if (animation != null) {
    		result = PlayingData.getAnimation(animation);
    	}

    	return result;
    }
	
	/**
	 * Método para la devolución de un nombre de animación válida, en caso de que el actual sea ambiente, chiste 
	 * u otro modo de descanso.
	 * 
	 * @param animation Animación a validar.
	 * @return Nombre de la animación válido.
	 */
	protected String resolveState(String animation) {
		String resolved = null;
		AnimationClip setting = PlayingData.getAnimation(animation);

		// A null name or "Welcome" falls through to "Idle".
		if (animation == null || animation.equals("Welcome")) {
			// Se devuelve el estado por defecto
			
		} else if (setting.isBasic() && 
			PlayingData.getMaxIdle() > 0 && repeatCount < PlayingData.getMaxIdle()) {
			// Elige aleatoriamente una de las animaciones del modo
			List<String> idleAnimations = animationSet.getIdleAnimations();
			if (idleAnimations != null && idleAnimations.size() > 0) {
				Random rand = new Random(System.currentTimeMillis());
				resolved = idleAnimations.get(rand.nextInt(idleAnimations.size()));
			}

		} else if (setting != null){		
			resolved = setting.getAlias();
		}

		// An empty or missing result always falls back to "Idle".
		if (resolved == null || resolved.equals("")) {
			resolved = "Idle";
		}

		return resolved;
	}
	
	/**
	 * Activa o detiene el proceso de grabación de voz según la animación a reproducir.
	 * 
	 * @param animation Animación a reproducir antes de invocar al método.
	 */
	protected void updateVoiceRecorder(String animation) {
		if (animation != null) {
			AnimationClip setting = PlayingData.getAnimation(animation);

			// While the friend collection is loading, recording is stopped whatever the animation.
			if (FriendCollectionManager.getInstance().isLoading()) {
				stopVoiceRecorder();
			} else if(animation.equals("Idle") || setting.mustListenToUser()) {
				restartVoiceRecorder();
			} else {
				// Listening and speaking animations, including the generated "DinamicSpeaking",
				// keep the current recorder running; any other animation stops it.
				if (voiceRecorder != null) {
					if (!animation.equals(animationSet.getListenIn()) && 
						!animation.equals(animationSet.getListenOut()) &&
						!animation.equals(animationSet.getSpeaking()) &&
						!animation.equals("DinamicSpeaking")) {						
		    			stopVoiceRecorder();
					}
				}
			}
		}
	}

	
	/**
	 * Método para la simulación del movimiento de la boca del avatar, utilizando la animación indicada como base.
	 * El resultado se registra como la animación "DinamicSpeaking".
	 * 
	 * @param animation Nombre de la animación base.
	 * @param text Lista de índices, dentro de los frames seleccionados, que componen el movimiento a simular.
	 * @param vowelIndexes Números de los frames de la animación base que se usarán en la simulación.
	 * @param animDuration Duración de la animación.
	 */
	public void speakFrames(String animation, List<Integer> text, int[] vowelIndexes, float animDuration) {
		
		// The clip is copied so the base animation keeps its own frames; if the copy fails,
		// nothing is registered.
		AnimationClip setting = this.findAnimation(animation), newSetting = null;
		String relativePath;
		
		try {
			newSetting = setting.copy();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		if (newSetting != null) {
			newSetting.setLabel("DinamicSpeaking");
			relativePath = newSetting.getRelativePath();
			// Marked locked, which applyAnimation turns into a clickable animation.
			newSetting.setClickable(true);

			AudioFile[] selectedFrames = null;

			if (vowelIndexes != null && vowelIndexes.length > 0) {
				selectedFrames = new AudioFile[vowelIndexes.length];
				int counter = 0;

				for (int index : vowelIndexes) {
					String relPath = newSetting.hasRelativePath() ? relativePath  : null;
					// Names get the .jpg extension only when the clip has a relative path,
					// matching file or asset frames.
					String frameName = getFrameName(index, newSetting.hasRelativePath());
					AudioFile frame = new AudioFile(relPath, frameName);
					frame.setFromAssets(newSetting.isFromAssets());
					frame.setFromFile(newSetting.isFromExternal());
					frame.setPrepared(false);

					selectedFrames[counter++] = frame;
				}
			}
			
			// Nothing is stored when no frame numbers were given, so an earlier "DinamicSpeaking"
			// stays in place.
			if (selectedFrames != null && selectedFrames.length > 0) {
				List<AudioFile> animFrames = buildSequence(text, selectedFrames.length, selectedFrames, animDuration);
				newSetting.setFrames(animFrames);
			
				PlayingData.putAnimation(newSetting);
			}
		}
	}
	
	/**
	 * Construye la secuencia de frames interpolando entre los índices indicados.
	 */
	private List<AudioFile> buildSequence(List<Integer> text, int vowelsCount, AudioFile[] selectedFrames, 
		float animDuration) {
		List<AudioFile> frames = new ArrayList<AudioFile>();
		
		int frameCounter = 0;
		float frameDelta = 0, framesByVowel = 0;
		int inertia = 0;

		if (text != null && selectedFrames != null && vowelsCount > 0 && animDuration > 0) {

			List<Integer> paddedText = padIndexes(text); // padding from silence codified vowels
			// Frames spent per index step: 0.25 s of frames scaled by the duration, e.g. fps 12
			// and animDuration 1.5 give 3 / 1.5 = 2.
			framesByVowel = (0.25F * fps) / animDuration;

			for (Integer selection : paddedText) {
				// The first selection is measured from index 0, so the sequence always starts from
				// the first selected frame.
				inertia = (selection - frameCounter);
				// the same frame is repeated
				if (inertia == 0) { 
					inertia = Math.round(framesByVowel);
					for (int index = 0; index < inertia; index++){
						frames.add(selectedFrames[selection]);
					}

				} else { 
					// interpolate between previous and next selected frames
					frameDelta = ((inertia) / framesByVowel);
					// Both ends are included when the step lands on them exactly, so a segment's
					// last frame can be repeated as the next segment's first. Every value in text
					// must be below vowelsCount, because it indexes selectedFrames.
					for (float index = frameCounter; ((index <= selection && frameDelta > 0) || (index >= selection && frameDelta < 0)); 
							index = (index + frameDelta)) {
						frames.add(selectedFrames[Math.round(index)]);
					}
				}
				// keep the previous selection
				frameCounter = selection; 
			}
		}
		
		return frames;
	}
	

	/**
	 * Aplica un padding con un índice de '0' entre dos sucesivos índices del texto con el fin de conseguir una transición más fluida por Frames inertes incluídos en dicho margen temporal. 
	 * 
	 * @param indexes Conjunto de índices que conforman el texto completo.
	 * @return Nuevo conjunto de índices con añadidura del Frame inerte indicado.
	 */
    private List<Integer> padIndexes(List<Integer> indexes) {
		List<Integer> paddedFrames = new LinkedList<Integer>(indexes); 
	 	// Walks backwards so each inserted 0 lands between two original entries without shifting
	 	// the positions still to visit, e.g. [3, 5, 2] becomes [3, 0, 5, 0, 2]; an empty or
	 	// one-element list comes back unchanged.
	 	for (int index = (paddedFrames.size() - 1); index > 0; index--) {
	 		paddedFrames.add(index, 0); // put a static between words
	 	}
	 	
	 	return paddedFrames;
	 }
	
	/**
	 * Resuelve la siguiente animación a partir de la indicada y la muestra.
	 * 
	 * @param animation Animación a partir de la cual se resuelve la siguiente.
	 */
	protected void setAnimation(String animation) {
		currentAnimation = resolveState(animation);
		this.showAnimation(currentAnimation);
	}
	
	 /**
	  * Método para la activación/desactivación del gestor de voz.
	  * 
	  * @param shareVideo Indica si al desactivar se genera y comparte el vídeo grabado.
	  * @param titleId Recurso del título con el que se comparte el vídeo.
	  * @param messageId Recurso del mensaje con el que se comparte el vídeo.
	  */
	 public void toggleSound(boolean shareVideo, int titleId, int messageId) {
		 // Each call flips the shared state. Turning sound off shares the recorded video or shows a
		 // toast.
		 if(soundOn) {
			soundOn = false;

			if (shareVideo) {
				SoundLibrary.getInstance().startLoading(activity, titleId, messageId, fps);
			} else {
				SoundLibrary.getInstance().showToast(activity);
			}
				
		} else {
			soundOn = true;
			
			SoundLibrary.getInstance().reset();
		}
	 }
	
	/**
	 * Método para el cargado de las propiedades asociadas a a un modo de actividad.
	 * 
	 * @param modeName Nombre de la conjunto de propiedades que se desea cargar.
	 */
	public void loadAnimationSet(String modeName) {
		Map<String, ModeSettings> modes = PlayingData.getModes();

		// An unknown or null mode keeps the previous set.
		if (modeName != null && modes != null && modes.containsKey(modeName)) {
			animationSet = modes.get(modeName);
		}
	}

	// --------------------------------- GETTERS & SETTERS --------------------------------- //
	
    public boolean isInteractive() {
		return clickable;
	}

	@Override
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
	
	public String getCurrentAnimation() {
		return currentAnimation;
	}
	
	public SoundManager getAudioPlayer() {
		return audioPlayer;
	}

	public boolean isSoundOn(){
		return soundOn;
	}

	public void setSensitivity(long sensitivity) {
		this.sensitivity = sensitivity;
	}
	
	public ModeSettings getAnimationSet() {
		return animationSet;
	}
	
	Bitmap overlayBitmap;
	Paint overlayPaint;
	
	// -------------------------- INNER CLASS "RenderThread" -------------------------- // 
	
	/**
	 * Hilo de ejecución encargado de mostrar de forma sincronizada cada uno de los Frames de la animación relacionados.
	 */
	public class RenderThread extends Thread {

	    private int lastFrame = -1;
	    private boolean running = false;
	    private Integer resId;    
	    private Resources resources;
	    private SurfaceHolder surfaceHolder;
	    private Bitmap frameBitmap;
	    private Matrix matrix;	    
	    
	    private BitmapFactory.Options decodeOptions;
	    
	    private int fpsTarget;
	    private int sampleSize;
	    private int density;
	    
	    private List<Bitmap> recycleQueue;
	    private int recycleCount;
	    
	    /**
	     * Constructor del hilo.
	     * 
	     * @param surfaceHolder Contenedor de la superficie sobre la que se dibuja.
	     * @param context Contexto completo de la aplicación.
	     * @param handler Controlador asociado al hilo.
	     * @param resId
	     *        Identificador del recurso que se mostrará como imagen estática en ausencia de secuencia de Frames.
	     * @param fpsTarget Velocidad de representación de la animación.
	     */
	    public RenderThread (SurfaceHolder surfaceHolder, Context context, Handler handler, Integer resId, int fpsTarget) {
	      this.resId = resId;
	      this.resources = context.getResources();
	      this.surfaceHolder = surfaceHolder;
	      
	      // A resId of 0 or less means no initial bitmap is decoded.
	      if (resId > 0) {
	    	  frameBitmap = BitmapFactory.decodeResource(resources, resId);
	      }
	      
	      this.fpsTarget = fpsTarget;
	      this.sampleSize = 0;
	      this.recycleQueue = new ArrayList<Bitmap>();
	      this.recycleCount = 0;
	      this.density = context.getResources().getDisplayMetrics().densityDpi;
	    }

	    public boolean isRunning() {
	    	return running;
	    }	    
	    
	    public void setRunning(boolean run) {
	    	running = run;
	    }
	    
	    @Override
	    public void run() {
	    	// The overlay is built once, lazily on the render thread, and reused for later frames
	    	// and threads.
	    	if (StoragePaths.initialized && overlayBitmap == null) {
	    		overlayBitmap = createOverlayBitmap(StoragePaths.initialized);
	    		overlayPaint = new Paint();
	    	}
	    	
	    	drawnFrames = new ArrayList<AudioFile>();    	
	    	
	    	long lastFrameTime = System.currentTimeMillis();
	    	// Integer milliseconds per frame, e.g. 12 fps gives 1000 / 12 = 83 ms, about 12.05
	    	// fps.
	    	long targetSleepTime = 1000 / fpsTarget; // Tiempo objetivo por
	    	// frame en milisegundos
	    	long sleepTime = 0;
	    	while (running) {
	    		if (!paused) {
	    			// Only the time left after drawing the previous frame is slept, so slow frames
	    			// are not delayed further.
	    			sleepTime = System.currentTimeMillis() - lastFrameTime;
	    			if (sleepTime < targetSleepTime) {
	    				try {
	    					Thread.sleep(targetSleepTime - sleepTime);
	    				} catch (InterruptedException e) {
	    				}
	    			}

	    			lastFrameTime = System.currentTimeMillis();	    	
	    			Canvas canvas = surfaceHolder.lockCanvas(null);
	    			drawFrame(canvas);
	    			// The overlay is drawn over every frame only while StoragePaths is
	    			// initialized and the surface gave a canvas.
	    			if (StoragePaths.initialized && canvas != null) {
	    				canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
	    			}

	    			if (canvas != null) {
	    				surfaceHolder.unlockCanvasAndPost(canvas);
	    			}
	    		}
	    	}
	    }

		/**
		 * Crea la imagen superpuesta que muestra las zonas táctiles del modo de la animación actual.
		 */
		private Bitmap createOverlayBitmap(boolean debug) {
			Bitmap secondaryBitmap = null;

			if (debug) {		
				Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				float screenWidth = getWidth();
				float screenHeight = getHeight();
				secondaryBitmap = Bitmap.createBitmap((int) screenWidth, (int) screenHeight, conf); // this creates a MUTABLE bitmap
				Canvas canvas = new Canvas(secondaryBitmap);
				Paint textPaint = new Paint();
				textPaint.setTextSize(textPaint.getTextSize() * 1.5f);
				Map<String, List<PatternSequencer>> regionMaps = PlayingData.getTouchZones();
				String label = PlayingData.getAnimation(currentAnimation).getName();
				if (regionMaps != null && regionMaps.containsKey(label)) {

					for (PatternSequencer region : regionMaps.get(label)) {
						// Position factors divide the view size, e.g. xFactor 2 on a 1080-pixel width
						// puts the centre at 540.
						float centerX = (int) (screenWidth / region.getXFactor());
						float centerY = (int) (screenHeight / region.getYFactor());

						// Size factors give the size in tenths of the view, doubled, e.g. widthFactor 1 on
						// 1080 pixels gives 216, so left is 540 - 108 = 432.
						float zoneWidth = (int) ((screenWidth / 10) * region.getWidthFactor() * 2);
						float zoneHeight = (int) ((screenHeight / 10) * region.getHeightFactor() * 2);

						// Each zone gets a random translucent colour every time the overlay is
						// built.
						textPaint.setColor(Color.argb(125, (int)(Math.random() * 255), (int)(Math.random() * 255), (int)(Math.random() * 255)));
						
						int left = (int) (centerX - (zoneWidth / 2));
						int top = (int) (centerY - (zoneHeight / 2));
						
						canvas.drawRect(left, top, left + zoneWidth, top + zoneHeight, textPaint);

						String text = region.getLabel();
						if (text != null) {
							textPaint.setFakeBoldText(true);
							textPaint.setColor(Color.WHITE);
							Rect bounds = new Rect();
							textPaint.getTextBounds(text, 0, text.length(), bounds);
							float textX = left + (zoneWidth / 2) - (bounds.width() / 2);
							float textY = top + (zoneHeight / 2) - (bounds.height() / 2);
							canvas.drawText(text, textX, textY, textPaint);
							canvas.drawLine(textX, textY - bounds.height() / 2, left, top, textPaint);							
							
							// The black copy, offset by one pixel, makes the white label readable
							// over any background.
							textPaint.setColor(Color.BLACK);
							canvas.drawText(text, 1 + textX, 1 + textY, textPaint);
							canvas.drawLine(1 + textX, 1 + textY, left, top, textPaint);
						}
					}
				}
			}
			
			return secondaryBitmap;
		}

	    /**
	     * Dibuja el siguiente frame de la secuencia de la animación especificada.
	     * 
	     * @param canvas Referencia a la vista donde se muestra la información multimedia.
	     */
	    protected void drawFrame(Canvas canvas) {
			// Without autoscale sampleSize is never 0 here, so computeSampleSize takes its first
			// branch.
			if (!autoScale) {
				sampleSize = 1;
			}

			// advanceLoop runs before shouldLoop, so the check already includes the pass that just
			// ended. With maxLoops 2 the loop part replays after passes 1 and 2, and the animation
			// finishes when loopCount reaches 3.
			if (frameIndex >= frameCount) {
			    // advance to next loop or end of anim
			    advanceLoop();
			    if (shouldLoop()) {   
			    	// Replays restart at loopStartFrame, so frames before it play only on the
			    	// first pass.
			    	frameIndex = loopStartFrame;
			    } else {
			    	finished = true;
			    }
			}		
			
			if (!finished && !paused) {
			    // draw the current frame
			    try {
			      AudioFile frame = frames.get(frameIndex);
			      FileInputStream stream = frame.openStream(activity);
			      if (stream != null) {
			        computeSampleSize(frame.fullPath);
			        frameBitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
			        stream.close();
			      }
	
			      
			      // The matrix is taken from the first decoded bitmap and reused until
			      // recalcMatrix is set, so every frame is assumed to share that size.
			      if (matrix == null || recalcMatrix) {
			    	  recalcMatrix = false;
			    	  matrix = createScaleMatrix(frameBitmap);
			      }
			      
			      canvas.drawBitmap(frameBitmap, matrix, paint);	      
			  
			      if (AnimationView.soundOn) {
		    		  SoundLibrary.getInstance().addEntry(frame);
			      }
			      
			      recycleQueue.add(frameBitmap);
			      recycleCount++;
			      // Decoded bitmaps are freed in batches of five instead of after every frame.
			      if (recycleCount == 5) {
				      for (Bitmap bitmap : recycleQueue) {
				    	  bitmap.recycle();
				      }
				      recycleQueue.clear();
				      recycleCount = 0;
			      }
			      
			    } catch(Exception exc) {
			      exc.printStackTrace();
			      // After a failed decode or draw the current bitmap is freed, and frameIndex
			      // still advances, so the bad frame is skipped.
			      if (frameBitmap != null && !frameBitmap.isRecycled()) { 
			    	  frameBitmap.recycle();
			      }
			    }
	
			    frameIndex++;
		
			} else if (!paused) {
			    // Fin de la animación: se pasa a la siguiente
			    frameIndex = 0;
			    // Runs on the render thread, so resolving and loading the next animation, and
			    // restarting or stopping recording, happen here rather than on the UI thread.
			    setAnimation(currentAnimation);
			}
			
	    }
	    
	    /**
	     * Calcula el factor de muestreo de las imágenes y, si cambia, regenera las opciones de decodificación.
	     */
	    private void computeSampleSize(String fullPath) {
	    	// A sampleSize of 0 means nothing has been computed yet. Once computed, the options
	    	// are reused unless an autoscale recalculation is pending. Without autoscale they are
	    	// rebuilt with sample size 1.
	    	if (sampleSize != 0 && (!recalcMatrix || !autoScale)) {
	    		if (decodeOptions == null || (recalcMatrix && !autoScale)) {
	    			sampleSize = 1;
	    			buildDecodeOptions();
	    		} 

	    	} else { // primer cálculo, o recálculo con autoescalado
	    		int screenWidth = getWidth();
	    		int screenHeight = getHeight();
	    		// Before layout the view is 0x0. The size is then not computed, and decodeOptions
	    		// may stay null, which decodes at full size.
	    		if (screenWidth > 0 && screenHeight > 0) {
	    	    	sampleSize = ImageCache.computeSampleSize(resources, fullPath, screenWidth, screenHeight);
	    			buildDecodeOptions();
	    		}	    		
	    	}
    		
	    }
	    
	    private void buildDecodeOptions() {
    		decodeOptions = new BitmapFactory.Options();
    		decodeOptions.inSampleSize = sampleSize;
    		// Equal source and target density prevents density scaling; only inSampleSize reduces
    		// the size.
    		decodeOptions.inTargetDensity = density;
    		decodeOptions.inDensity = density;
    		// RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
    		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    		decodeOptions.inScaled = true;
	    }
	    
	    private Matrix createScaleMatrix(Bitmap bitmap) {
	    	Matrix matrix = new Matrix();
	    	float originWidth = getWidth();
	    	float originHeight = getHeight();
	    	float targetWidth = bitmap.getWidth();
	    	float targetHeight =  bitmap.getHeight();	    		
	    	// X and Y are scaled separately to fill the view, so aspect ratio is not kept, e.g. a
	    	// 540x960 frame in a 1080x1920 view scales by 2 on both axes.
	    	float scaleX = originWidth / targetWidth;
	    	float scaleY = originHeight / targetHeight;
	    	matrix.setScale(scaleX, scaleY, 0, 0);

	    	return matrix;
	    }

	    /**
	     * Determina si en la animación la secuencia de Frames debe ser re-lanzada o no.
	     * 
	     * @return <code>true</code> si en la animación la secuencia de Frames debe ser re-lanzada, o
	     * <code>false</code> en caso contrario.
	     */
	    protected boolean shouldLoop() {
	    	boolean result = loopEnabled;

	    	// if max loops are enabled, play only that number of times
	    	if (maxLoops != 0) {
	    		// The limit applies only when looping is enabled; maxLoops 0 means loop with no
	    		// limit.
	    		if (result && loopCount <= maxLoops) {
	    			result = true;
	    		} else {
	    			result = false;
	    		}
	    	}

	    	return result;
	    }

	    /**
	     * Avanza en el control de la reproducción de la animación actual, justamente tras la última repetición de una 
	     * secuencia de animación completa.
	     */
	    protected void advanceLoop() {
	    	// The counter moves only for limited loops; for unlimited loops it stays at 0.
	    	if (loopEnabled && maxLoops != 0) {
	    		loopCount++;
	    	}
	    }

	}
	

}
