package com.gi.playinglibrary.core.data;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.gi.libraryutility.xml.plist.PlistParser;
import com.gi.playinglibrary.core.model.AnimationClip;
import com.gi.playinglibrary.core.model.ArchiveInfo;
import com.gi.playinglibrary.core.model.ModeSettings;
import com.gi.playinglibrary.core.model.PatternGroup;
import com.gi.playinglibrary.core.model.PatternSequencer;
import com.gi.playinglibrary.core.model.SoundBank;
import com.gi.playinglibrary.core.model.SoundEntry;
import com.gi.playinglibrary.core.model.SoundGroup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Clase que hace el parseo de atributos de la clase TEPlaying
 */
public class PlayingData {

    /// <summary>
    /// Lista de animaciones
    /// </summary>
    private static Map<String, AnimationClip> animations;
    
    /// <summary>
    /// Lista de instrumentos tipo piano
    /// </summary>
    private static Map<String, SoundBank> pianos;

    /// <summary>
    /// Lista de todas las zonas sensibles al tacto
    /// </summary>
    private static Map<String, List<PatternSequencer>> touchZones;

    /// <summary>
    /// Lista de zonas que responden a cualquier tipo de "touch" del usuario
    /// </summary>
    private static List<PatternSequencer> touches;

    /// <summary>
    /// Lista de canciones tipo música
    /// </summary>
    private static Map<String, List<SoundGroup>> musicSongs;
    
    /// <summary>
    /// Configuración
    /// </summary>
    private static Map<String, Object> config;

    
    //    
	// Atributos relacionados a TEPlayingViewController
	//
   private static Integer frameRate;
   private static String frameStringFormat;
   private static Integer playerSampleRate;
   private static Integer recorderSampleRate;
   private static Integer maxUsageBeforeRate;

   /// <summary>
   /// Frames de la última animación de habla procesada
   /// </summary>
   public static int[] frames;

   /// <summary>
   /// Pitch
   /// </summary>
   private static Float pitch;
   /**
    * Keyed by TEZipId widened to long. It is null until loadZips runs.
    */
   private static Map<Long, ArchiveInfo> zips;
   /// <summary>
   /// Tiempo máximo de inactividad
   /// </summary>
   private static int maxIdle;

   /// <summary>
   /// Diccionario que tiene diferentes modos de trabajo en el TEPlaying
   /// </summary>
   private static Map<String, ModeSettings> modes;

   /// <summary>
   /// Cantidad de animaciones por nivel creadas
   /// </summary>
   private static int levelCount = 0;
   

   private final static String tag = PlayingData.class.getSimpleName();
   
    /// <summary>
    /// Inicializar
    /// </summary>
    public static void init(Context context, Integer resourceID) {
        // Every call recreates these maps and drops anything from a previous load. touches, zips
        // and the scalar settings are replaced only by load(), and levelCount and frames are not
        // reset here.
        animations = new HashMap<String, AnimationClip>();
        musicSongs = new HashMap<String, List<SoundGroup>>();
        pianos = new HashMap<String, SoundBank>();
        config = new HashMap<String, Object>();
        touchZones = new HashMap<String, List<PatternSequencer>>();

        modes = new HashMap<String, ModeSettings>();

        try {
        		// Only a missing resource is caught. In that case config stays the empty map made
        		// above: settings fall back to their defaults, but loadAnimations fails on the
        		// absent TEAnimations. Other parser errors propagate to the caller.
        		InputStream is = context.getResources().openRawResource(resourceID);
            config = new PlistParser(is).parse();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();            
        }        	
    }

    /// <summary>
    /// Carga la data del archivo plist y completa los arrays que utiliza el TEPlaying
    /// </summary>
    public static void load() {
        // Requires init to have run, since every step reads config and fills the maps created
        // there. The steps after loadAnimations catch their own exceptions, so a bad section in
        // one of them leaves the others loaded.
        loadSettings();
        loadAnimations();
        loadTouches();
        loadSounds();
        loadZips();
    }

    /// <summary>
    /// Obtiene los valores del plist asociados a las variables globales del TEPlaying, 
    /// al no encontrar una llave específica se toman valores por defecto
    /// <para>
    /// * TEPlayerSampleRate
    /// * TERecorderSampleRate		   
    /// * TEMaxUsageBeforeRate      
    /// * TEPitch 
    /// * TEFrameRate</para>
    /// </summary>
    @SuppressWarnings("boxing")
    private static void loadSettings() {
        // Values are cast directly, so a plist entry of another type throws ClassCastException out
        // of load().
        if (config.containsKey("TEFrameRate")) {
            frameRate = (Integer)config.get("TEFrameRate");				
        } else {
            frameRate = 12;
        }

        // No default here. When the key is absent, frameStringFormat keeps the value from the
        // previous load, or null on the first.
        if (config.containsKey("TEFrameStringFormat")) {
            frameStringFormat = (String)config.get("TEFrameStringFormat");
        }

        if (config.containsKey("TEPlayerSampleRate")) {
            playerSampleRate = (Integer)config.get("TEPlayerSampleRate");
        } else {
            playerSampleRate = 22050;
        }
        
        if (config.containsKey("TERecorderSampleRate")) {
            recorderSampleRate = (Integer)config.get("TERecorderSampleRate");
        } else {
            recorderSampleRate = 22050;
        }

        if (config.containsKey("TEMaxUsageBeforeRate")) {
            maxUsageBeforeRate = (Integer)config.get("TEMaxUsageBeforeRate");
        } else {
            // Set to null explicitly so that a reload without the key clears an earlier value.
            // getMaxUsageBeforeRate then returns null.
            maxUsageBeforeRate = null;
        }

        if (config.containsKey("TEPitch")) {
        	// The plist supplies a Double, which is narrowed to float here. An absent key gives 0.
        	pitch = ((Double)config.get("TEPitch")).floatValue();
        } else {
            pitch = 0f;
        }	       
    }

    /// <summary>
    /// Carga la lista de animaciones que se encuentran en la sección "TEAnimations" dentro del plist 
    /// y las agrega a la variable global "animations"
    /// </summary>
    @SuppressWarnings({"boxing", "unchecked"})
    public static void loadAnimations() {
        AnimationClip animation;
        ModeSettings modeSettings;

        String name;
        boolean isAssetSound;
        String sound;
        String playModeName;


        // TEAnimations is read without a null check, so the plist must contain it. An exception in
        // this method is not caught and stops load() before touches, sounds and zips are read.
        Iterator<Object> i = ((List<Object>)config.get("TEAnimations")).iterator();
        while (i.hasNext()) {
            animation = new AnimationClip();
            modeSettings = new ModeSettings();


            Map<String, Object> map = (Map<String, Object> )i.next();
             
            name = map.get("TEName").toString();            	
            animation.setLabel (name);
            
            Integer frameStart = (Integer)map.get("TEInitialFrame");
            animation.setFrameStart (frameStart);
            
            Integer frameEnd = (Integer)map.get("TELastFrame");
            animation.setFrameEnd (frameEnd);
            
            Integer repetitions = (Integer)map.get("TELoopTimes");
            if (repetitions != null) {
            	animation.setLoopTimes (repetitions);
            }

            if (map.containsKey("TEPlayingMode")) {
                playModeName = (String)map.get("TEPlayingMode");
            } else {
                playModeName = "DefaultMode";
            }

            // All animations with the same play mode share one ModeSettings. The instance built
            // above is dropped when the mode already exists, so flags such as TEBasicAnimation or
            // TEAnimationSpeaking write into the shared entry, and the last such animation in the
            // list wins.
            if (!modes.containsKey(playModeName)) {
                modes.put(playModeName,modeSettings);
            } else {
                modeSettings = modes.get(playModeName);
            }

            
            // The play mode name is stored as the clip's name, and addTouchZone uses that name as
            // its map key. Touch zones are therefore grouped per play mode, not per animation
            // label. This line must stay above the touch zone block below.
            animation.setName (playModeName);
            modeSettings.setModeName (playModeName);

            sound = null;
            isAssetSound = false;
            try {
                if (map.containsKey("TEAssetsAnimationSound")) {
                    sound =(String)map.get("TEAssetsAnimationSound");
                    isAssetSound = true;
                } else if (map.containsKey("TEExternalAnimationSound")) {
                    sound =(String)map.get("TEExternalAnimationSound");
                }
             
                if (sound != null) {
                    animation.setHasSound (true);
                    animation.setPath (sound);
                    animation.setAbsolute (isAssetSound);
                }
            }
            catch (Exception e) {
            	Log.e("PlayingData", " sin sonido en: " + name + " -- " + e);
            }


            // Ruta de la animación
            if (map.containsKey("TEAssetsPath")) {
                animation.setFromAssets (true);
                animation.setRelativePath((String)map.get("TEAssetsPath"));
            }
            else if(map.containsKey("TEExternalPath")) {
                animation.setFromExternal(true);
                animation.setRelativePath((String)map.get("TEExternalPath"));
            }

        
            if (map.containsKey("TENextAnimation")) {
                String next = (String)map.get("TENextAnimation");
                if (next != null) {
                    // Lista de reproducción
                    animation.setAlias(next);
                }
                else {
                    // La última de la lista.
                    animation.setAlias(null);
                }
            }

            // Tiempo máximo de inactividad
            if (map.containsKey("TEMaxIdle")) {
                // maxIdle is one global value. The last animation in the list that defines
                // TEMaxIdle sets it.
                maxIdle = (Integer)map.get("TEMaxIdle");
            }
         
            // Retardo del sonido
            if (map.containsKey("TEDelaySound")) {
                animation.setSoundDelay((Integer)map.get("TEDelaySound"));
            }
                 
            // Touch Zones (zonas sensibles)
            if (map.containsKey("TETouchZone")) {
            	Map<String, Object> zone = (Map<String, Object>)map.get("TETouchZone");
            	addTouchZone(animation,zone);
            }
            else if ((map.containsKey("TETouchZones"))) {
                List<Object> zones = (List<Object>)map.get("TETouchZones");
                if (zones != null) {
                    Iterator<Object> z = zones.iterator();
                    while (z.hasNext()) {
                    	Map<String, Object> zone = (Map<String, Object>)z.next();
                        addTouchZone(animation, zone);
                    }
                }
            } 
            else if (map.containsKey("TELoopFrame")) {
                animation.setLoopFrame((Integer)map.get("TELoopFrame"));
            }
         
            // Ahora vamos a ver que flags (propiedades) tienen las animaciones
            List<Object> animationFlags = (List<Object>)map.get("TEAnimationFlags");
            if (animationFlags != null) {  
                Iterator<Object> flag = animationFlags.iterator();
                while (flag.hasNext()) {
                    String f = flag.next().toString();
                    if (f.equals("TELoopMode")) {
                        animation.setLoopMode(true);
                    }
                    else if (f.equals("TEBasicAnimation")) {
                        animation.setBasic(true);

                        // Sólo puede haber una animación en este modo que sea básica
                        modeSettings.setIdleState(name);
                    }
                    else if (f.equals("TEWaitForUserAnimation")) {
                        // The frame span is used as the loop count, clamped at zero: frames 10 to
                        // 24 give 14. Both TEInitialFrame and TELastFrame must be present here,
                        // because unboxing a missing one throws.
                        int loopCount = frameEnd - frameStart;
                        if (loopCount < 0) loopCount = 0;

                        // This runs after the TELoopFrame branch, so it replaces any loop count
                        // read from TELoopFrame.
                        animation.setLoopFrame(loopCount);
                        animation.setLoopMode(true);
                    }
                    else if (f.equals("TEIdleAnimation")) {
                        // Deteccion de animaciones Idle
                        List<String> idleAnimations = modeSettings.getIdleAnimations();
                        // Appends to the mode's shared list, so an animation listed twice is added
                        // twice.
                        idleAnimations.add (name);
                        modeSettings.setIdleAnimations(idleAnimations);
                    }
                    else if (f.equals("TEAnimationSpeaking")) {
                        // addLevelAnimations copies path, assets flag, external flag and alias
                        // from this clip. All of these are set earlier in this loop, so flag
                        // handling must stay after them or the level clips get unset values.
                        addLevelAnimations(animation);

                        // Sólo puede haber una animación en este modo que sea de habla
                        modeSettings.setSpeaking(name);
                    }
                    else if (f.equals("TEClickable")) {
                        animation.setClickable (true); // habilitado
                    }
                    else if (f.equals("TEClickableCallback")) {
                        animation.setClickable (true);
                        animation.setClickableCallback (true);
                    }
                    else if (f.equals("TEReverseAnimation")) {
                        animation.setReverse(true);
                    }
                    else if (f.equals("TEListenInAnimation")) {
                        // Solo una animación de entrada
                        modeSettings.setListenIn(name);
                    }
                    else if (f.equals("TEListenOutAnimation")) {
                        // Solo una animación de salida
                        modeSettings.setListenOut(name);
                    }
                    else if (f.equals("TEMustListenToUser")) {
                        animation.setMustListenToUser(true);
                    }
                }
            }
            // Keyed by TEName. A later entry with the same name, or with a name equal to a
            // generated _levelN clip, replaces the earlier one.
            animations.put(name, animation);               
        }
    }

    /// <summary>
    /// Carga los touches del plist {TETouches} y los agrega a la lista "touches"
    /// </summary>
    @SuppressWarnings("boxing")
    private static void loadTouches() {
        try {
            // If TETouches is absent the loop throws; the catch below handles it and
            // touches stays empty. The whole loop shares one try, so an entry that fails to parse
            // also stops every entry after it.
            List<Map<String,Object>> touchList = (List<Map<String,Object>>) config.get("TETouches");

            touches = new ArrayList<PatternSequencer> ();
            for (Map<String, Object> touch : touchList) { 
                if (touch != null) {                	
                    // General touches get a null label, unlike zones tied to an animation.
                    touches.add(parseTouchZone(touch,null));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }         
    }

   
    /// <summary>
    /// Creación de distintas versiones de las animaciones, nivel 1, nivel 2, etc
    /// </summary>
    /// <param name="animation">Animación.</param>
    public static void addLevelAnimations(AnimationClip animation) {
        int initialFrame = animation.getFrameStart();
        int lastFrame = animation.getFrameEnd();
        String name = animation.getLabel();
        
      // One slot per frame, both ends included. For frames 5 to 8 the length is 4, slots 0..3 hold
      // 5, 6, 7 and 8, and the clips are named name_level1 to name_level4. If lastFrame is below
      // initialFrame - 1 the size is negative and the exception leaves loadAnimations uncaught.
      // frames is replaced on every call, so it holds only the last speaking animation processed.
      frames = new int[1 + lastFrame - initialFrame]; // las posiciones del array van de 0 al lastFrame - initialFrame
      int index = 1;

      for (int i = initialFrame; i <= lastFrame; i++) {
      
         AnimationClip newAnimation = new AnimationClip();
         newAnimation.setLoopFrame (0);            
         newAnimation.setLoopMode (true);
         newAnimation.setFrameStart (i);
         newAnimation.setFrameEnd (i);

         newAnimation.setRelativePath (animation.getRelativePath ());
         newAnimation.setFromAssets (animation.isFromAssets ());
         newAnimation.setFromExternal (animation.isFromExternal ());
         newAnimation.setAlias (animation.getAlias ());
                  
         String levelName = name + "_level" + index; 
         newAnimation.setLabel (levelName);

         frames [i - initialFrame] = i;
         animations.put(levelName, newAnimation);

         // levelCount adds up across calls and is not reset by init.
         levelCount++;
         index++;
      }
   }
    	
    /// <summary>
    /// Agregar una zona sensible al toque del usuario.
    /// </summary>
    /// <param name="animation">Animación</param>
    /// <param name="touchZoneDic">Atributos de la zona sensible: TEXFactor, TEYFactor, TEWidthFactor, TEHeightFactor, 
    /// TEAngryAnimation, TEAnimationsCallback, TEMaxTimes, TEValidAnimations, TEAnimationSequence, TEIsRandomSequence</param>
    private static void addTouchZone(AnimationClip animation, Map<String,Object> touchZoneDic){
        // Created lazily in case this runs before init. A null zone or null animation adds
        // nothing.
        if (touchZones == null) touchZones = new HashMap<String,List<PatternSequencer>>();
        if (touchZoneDic == null || animation == null) return;
        
        List<PatternSequencer> arrayTouchZones = null;
        String key = animation.getName();
        if (key != null)
           arrayTouchZones = touchZones.get(key);
                    
        if (arrayTouchZones == null)
           arrayTouchZones = new ArrayList<PatternSequencer>();

        try {        
        	// A zone whose parsing throws is logged and skipped. The list is stored only after a
        	// successful add, and when the clip has no name the zone is parsed and then discarded.
        	arrayTouchZones.add(parseTouchZone(touchZoneDic, animation.getLabel()));
 
           if (key != null)
              touchZones.put(key, arrayTouchZones);        	
        }
        catch (Exception e) {
        	Log.d("PlayingData"," TouchZone err\u00f3neo -- " + e);
        }
    }

    /// <summary>
    /// Parsea un diccionario de datos y lo convierte en un PatternSequencer, habitualmente es una zona sensible.
    /// </summary>
    /// <returns>PatternSequencer.</returns>
    /// <param name="touchZone">Atributos: TEXFactor, TEYFactor, TEWidthFactor, TEHeightFactor, 
    /// TEAngryAnimation, TEAnimationsCallback, TEMaxTimes, TEValidAnimations, TEAnimationSequence, TEIsRandomSequence</param>
    @SuppressWarnings({"boxing", "unchecked"})
    private static PatternSequencer parseTouchZone(Map<String,Object> touchZone, String animationLabel) {
        PatternSequencer newSequence = new PatternSequencer();
 
        if (animationLabel != null) {
            newSequence.label = animationLabel;
        }

        if (touchZone.containsKey("TEXFactor")) {
        	// The factors are cast from Double, so an integer value in the plist throws
        	// ClassCastException. The callers catch it.
        	newSequence.xFactor = ((Double) touchZone.get("TEXFactor")).floatValue();
        }

        if (touchZone.containsKey("TEYFactor")) {
        	newSequence.yFactor = ((Double) touchZone.get("TEYFactor")).floatValue();
        }

        if (touchZone.containsKey("TEWidthFactor")) {
        	newSequence.widthFactor = ((Double) touchZone.get("TEWidthFactor")).floatValue();
        }

        if (touchZone.containsKey("TEHeightFactor")) {
        	newSequence.heightFactor = ((Double) touchZone.get("TEHeightFactor")).floatValue();
        }

        if (touchZone.containsKey("TEAngryAnimation")) {
            newSequence.angryAnimation = (String)touchZone.get("TEAngryAnimation");
        }

        if (touchZone.containsKey("TEAnimationsCallback")) {
        	List<Object> animationsCallback = (List<Object>)touchZone.get("TEAnimationsCallback");
        	// animationsCallback is assigned only when the key exists. It uses the quiet parser, so
        	// non-string items are dropped silently and the result is never null.
        	newSequence.animationsCallback = parseStringListQuietly(animationsCallback);
        }

        // An absent TEMaxTimes gives 0. An absent TEValidAnimations or TEAnimationSequence gives a
        // null list rather than an empty one, so readers must check for null.
        if (touchZone.containsKey("TEMaxTimes")) {
            newSequence.maxTimes = (Integer)touchZone.get("TEMaxTimes");
        } else {
        	newSequence.maxTimes = 0;
        }

        if (touchZone.containsKey("TEValidAnimations")) {
            List<Object> validAnimations = (List<Object>)touchZone.get("TEValidAnimations");
            newSequence.validAnimations = parseStringList(validAnimations);
        } else {
            newSequence.validAnimations = null;
        }

        if (touchZone.containsKey("TEAnimationSequence")) { 
        	List<Object> animationSequence = (List<Object>)touchZone.get("TEAnimationSequence");
        	newSequence.animationSequence = parseStringList(animationSequence);
        } else {
        	newSequence.animationSequence = null;
        }

        if (touchZone.containsKey("TEIsRandomSequence")) {
        	newSequence.randomSequence = (Boolean)touchZone.get("TEIsRandomSequence");
        } else {
        	newSequence.randomSequence = false;
        }
 
        return newSequence;
    }

    /// <summary>
    /// Genera una lista de Strings a partir de un array de objects
    /// </summary>
    /// <returns>The string list.</returns>
    /// <param name="listArray">Atributo que se encuentra dentro de una zona sensible, por ejemplo, puede ser
    /// el atributo TEValidAnimations</param>
    @SuppressWarnings({ "boxing", "unchecked" })
    private static List<String> parseStringList(List<Object> listArray) {
    	// Returns null for a null input but an empty list for an empty input. Non-string items are
    	// skipped with a stack trace.
    	List<String> parseList = null;
        if (listArray != null) {            
        	parseList = new ArrayList<String>(); 
            Iterator<Object> i = listArray.iterator();
            while(i.hasNext()) {
                try {
                	String o = (String)i.next();
                	parseList.add(o);                     
                }
                catch(Exception e) {
                	e.printStackTrace();
                }
            }
        }
        return parseList;
    }

    /// <summary>
    /// Carga la configuración de los instrumentos tipo TEPiano y TEMusic, en el plist se encuentran dentro del 
    /// array obtenido por el valor que contienen los atributos, "TEPlayingSounds" y "TEType"
    /// y diccionarios para guardar las canciones y los instrumentos de tipo piano.
    /// </summary>
    @SuppressWarnings({ "boxing", "unchecked" })
    public static void loadSounds() {
        try {
            // If TEPlayingSounds is missing, the loop throws and the catch below handles it, so no
            // pianos or songs load. One try covers the whole loop, so an error in one entry also
            // skips every entry after it.
            List<Map<String,Object>> sounds = (List<Map<String,Object>>) config.get("TEPlayingSounds");

            for (Map<String,Object> sound : sounds) {
                if (sound != null) {
                    String currentType = "";
                    if (sound.containsKey("TEType")) {
                    	currentType = (String)sound.get("TEType");
                    }
                     
                    String name = "";
                    if (sound.containsKey("TEName")) {
                    	name = (String)sound.get("TEName");
                    }

                    // Defaults to true: resources are taken from assets unless the entry says
                    // otherwise.
                    boolean assetResources = true;
                    if (sound.containsKey("TEResourcesInAssets")) {
                    	assetResources = (Boolean)sound.get("TEResourcesInAssets");
                    }

                    if (currentType.equals("TEPiano")) {
                        // A piano needs both keys and modes; without either, the entry is skipped
                        // with no log.
                        if (!sound.containsKey("TEPianoKeys") || !sound.containsKey("TEPianoMode")) continue;

                        SoundBank soundBank = new SoundBank();

                        // Modos de ese tipo de instrumento
                        List<Object> pianoModes = (List<Object>)sound.get("TEPianoMode");					
                        if (pianoModes != null) {
                            Iterator<Object> m = pianoModes.iterator();
                            while(m.hasNext()) {
                                Map<String, Object> mode = (Map<String,Object>)m.next();	

                                // Modes without TEModeName are ignored. Their per-key sound paths
                                // and animations are dropped too, because parsePianoKeys keeps
                                // only entries for mode names registered here.
                                if (mode.containsKey("TEModeName")) {

                                    PatternGroup patternGroup = new PatternGroup();
                                    String modeName = (String)mode.get("TEModeName");
                                    patternGroup.setName(modeName);

                                    if (mode.containsKey("TEPianoAnimations")) {
                                        // This local list hides the static animations map.
                                        List<Object> animations = (List<Object>)mode.get("TEPianoAnimations");
                                        List<String> list = parseStringListQuietly(animations);
                                        if (list!= null && list.size() >0) 
                                           patternGroup.setPatterns(list);
                                    }
    					      
                                    soundBank.getPatterns().put(modeName, patternGroup);
                                }	
                            } 
                        }

                        List<SoundEntry> soundsArray = null;
                        if (sound.containsKey("TEPianoKeys")) {
                        	// Must run after the modes loop, because each key reads its per-mode
                        	// paths from soundBank.getPatterns(), which that loop fills.
                        	soundsArray = parsePianoKeys((List)sound.get("TEPianoKeys"),assetResources, soundBank.getPatterns());
                        }
    				
                        List<SoundGroup> songsArray = null;
                        if (sound.containsKey("TEPianoSongs")) {
                        	songsArray = parseSongs((List<Object>)sound.get("TEPianoSongs"),assetResources);
                        }

                        if (name != null && soundsArray != null && soundsArray.size() > 0) {                          
                          soundBank.setName(name);

                          soundBank.addEntries (soundsArray);	
                        }
                           
                        if (songsArray != null && songsArray.size() > 0) {
                        	soundBank.setGroups (songsArray);
                        }
                           
                           // The bank is stored even when it has no keys or songs, under the name
                           // read above. A later piano with the same name replaces it.
                           pianos.put (name, soundBank);
                    }
                    else if(currentType.equals("TEMusic")) {
                        if (!sound.containsKey("TEMusicSongs")) continue;

                        List<SoundGroup> musicSongsList = parseSongs((List<Object>)sound.get("TEMusicSongs"), assetResources);
                    
                        // A song list with no parsed songs is not stored.
                        if (name != null && musicSongsList != null && musicSongsList.size() > 0) {
                            musicSongs.put (name,musicSongsList);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /// <summary>
    /// Obtiene las canciones que se encuentran dentro de los plist de los instrumentos tipo piano o música.
    /// </summary>
    /// <returns>Las canciones, con sus respectivos atributos: TESongNum, TESongPath, TEResourcesInAssets</returns>
    /// <param name="songs">Objeto array contenido en el plist</param>
    /// <param name="isAssetSong">Determina la ruta de la información enviada: es relativo a la app o absoluto de otra fuente</param>
    @SuppressWarnings("unchecked")
    private static List<SoundGroup> parseSongs(List<Object> songs, boolean isAssetSong){
        List<SoundGroup> songsCollectionArray = new ArrayList<SoundGroup>(); 
        
        // songs must be non-null; a null list throws here, and the caller's catch handles it.
        // Songs that fail to parse come back as null and are left out.
        Iterator<Object> s = songs.iterator();
        while(s.hasNext()) {
            SoundGroup soundGroup = parseSong(s.next(), isAssetSong);
            if (soundGroup != null)
            	songsCollectionArray.add(soundGroup);
        }
        return songsCollectionArray;
    } 
    
    /// <summary>
    /// Carga los archivos Zip y sus atributos
    /// </summary>
    @SuppressWarnings({ "boxing", "unchecked" })
    private static void loadZips() {
        // Recreated on every call, so zips from an earlier load are dropped even when TEZips is
        // now absent.
        PlayingData.zips = new HashMap<Long, ArchiveInfo>();
        if (config != null) {
            if (config.containsKey("TEZips")) {
                try {
                    Map<String, Object> zipDic = (Map<String, Object>)config.get("TEZips");
                    if (zipDic != null) {
                        List<Map<String, Object>> zipsDicList = (List<Map<String, Object>>) zipDic.get("TEZipsList");

                        for (Map<String, Object> dic : zipsDicList) {
                            if (dic != null) {
                                try {
                                    ArchiveInfo newZip = new ArchiveInfo();

                                    Integer zipId = 0;
                                    if (dic.containsKey("TEZipId")) {
                                    	zipId = (Integer)dic.get("TEZipId");
                                    }

                                    // Only ids above zero are kept. A missing TEZipId counts as 0,
                                    // so such an entry is skipped. A repeated id replaces the
                                    // earlier entry. Each entry has its own try, so one bad entry
                                    // does not stop the rest.
                                    if (zipId != null && zipId > 0) {
                                        // Widened to Long to match the map key.
                                        newZip.setArchiveId(Long.valueOf(zipId));

                                        if (dic.containsKey("TEZipName")) {
                                        	newZip.setArchiveName((String)dic.get("TEZipName"));
                                        }
                                          
                                        if (dic.containsKey("TEZipDestinationFolder")) {
                                        	newZip.setFileName((String)dic.get("TEZipDestinationFolder"));
                                        }

                                        zips.put(newZip.getArchiveId(), newZip);
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /// <summary>
    /// Genera un SoundGroup
    /// </summary>
    /// <param name="songObject">Objeto</param>
    /// <param name="isAssetSong">Determina la ruta de la información enviada: es relativo a la app o absoluto de otra fuente</param>
    @SuppressWarnings({ "boxing", "unchecked" })
    private static SoundGroup parseSong(Object songObject, boolean isAssetSong) {
        SoundGroup newSong = null;
        try	{
            Map<String, Object> songDic = (Map<String,Object>)songObject;
            if (songDic != null)
            {
                newSong = new SoundGroup();

                if (songDic.containsKey("TESongNum")) {
                	// A missing TESongNum or TESongPath leaves the SoundGroup's own default. A
                	// value of the wrong type makes the whole song null.
                	newSong.setSongNumber(((Integer) songDic.get("TESongNum")).intValue());
                }
                if (songDic.containsKey("TESongPath")) {
                    newSong.setSongPath((String)songDic.get("TESongPath"));
                }

                // The assets flag is the same for every song in the list.
                newSong.setFromAssets(isAssetSong);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            newSong = null;
        }
        return newSong;
    }
    
    /// <summary>
    /// Genera una lista de Strings a partir de un array de objects
    /// </summary>
    /// <returns>Lista de Strings</returns>
    /// <param name="soundsArray">Array de objects</param>
    @SuppressWarnings("unchecked")
	private static List<String> parseStringListQuietly(List<Object> soundsArray) {
        // Unlike parseStringList, this always returns a non-null list, and items that fail the
        // cast are dropped without logging.
        List<String> stringListCollection = new ArrayList<String>();
        
        if (soundsArray != null && soundsArray.size() > 0) {
            Iterator<Object> so = soundsArray.iterator();
            while(so.hasNext()) {
               try {	
            	   stringListCollection.add((String)so.next());
               }
               catch(Exception e) {
            	 // Ignore
               }
            }
        }   
        return stringListCollection;
    }

    /// <summary>
    /// Genera una lista de SoundEntry
    /// </summary>
    /// <returns>Lista de SoundEntry</returns>
    /// <param name="soundsArray">Array de objects</param>
    /// <param name="isAssetSound">Indica si los recursos del piano están en assets</param>
    /// <param name="patterns">Modos del piano</param>
    @SuppressWarnings("unchecked")
    private static List<SoundEntry> parsePianoKeys(List<Map<String, Object>> soundsArray, boolean isAssetSound, Map<String, PatternGroup> patterns) {
        List<SoundEntry> soundEntryCollectionArray = new ArrayList<SoundEntry>();
        if (soundsArray != null && soundsArray.size() > 0) {
        
        	Iterator<Map<String, Object>> s = soundsArray.iterator();
            while(s.hasNext()) {
               try	{	
                   Map<String, Object> dic = (Map<String, Object>)s.next();
                   if (dic.containsKey("TEKeyNum")) {
                       SoundEntry item = new SoundEntry();
                       // The assets flag from the piano entry is applied to every key.
                       item.setAbsolute (isAssetSound);
                       
                       int keyNumber = (Integer) dic.get("TEKeyNum");
                       // A negative key number still adds the entry, but with no key, bounds,
                       // paths or images set. A missing TEKeyNum skips the entry, and a wrong type
                       // skips only that key.
                       if (keyNumber >= 0) {
                    	   
                    	   item.setKey (keyNumber);

                         if (dic.containsKey("TEKeyLeft")) {		    
                            item.setLeft(((Double)dic.get("TEKeyLeft")).floatValue());               		                  
                         }
                         if (dic.containsKey("TEKeyTop")) {
                            item.setTop (((Double) dic.get("TEKeyTop")).floatValue());
                         }
                         if (dic.containsKey("TEKeyWidth")) {
                            item.setWidth (((Double) dic.get("TEKeyWidth")).floatValue());
                         }
                         if (dic.containsKey("TEKeyHeight")) {
                            item.setHeight (((Double) dic.get("TEKeyHeight")).floatValue());
                         }
                         if (dic.containsKey("TESoundPath")) {
                             Map<String, String> listPath = (Map<String, String>) dic.get("TESoundPath");
                             if (listPath != null && patterns != null) {
                                // Only mode names declared in TEPianoMode are copied; any other
                                // names in TESoundPath are ignored. TEAnimation below follows the
                                // same rule.
                                for (Map.Entry<String, PatternGroup> mode : patterns.entrySet()) {
                                    if (listPath.containsKey(mode.getKey())) {
                                    	item.putSoundPath(mode.getKey(), listPath.get(mode.getKey()));
                                    }
                                } 
                             }
                         }                       
                         if (dic.containsKey("TEAnimation")) {
                             Map<String, String> listAnimation = (Map<String, String>) dic.get("TEAnimation");
                             if (listAnimation != null && patterns != null){
                                 for (Map.Entry<String, PatternGroup> mode : patterns.entrySet()) {
                                    if (listAnimation.containsKey(mode.getKey())) {
                                        item.putExtra(mode.getKey(), listAnimation.get(mode.getKey()));
                                    } 
                                }
                             }
                         } 
                           
                         if (dic.containsKey("TEPressedImageName")) {
                        	 item.setSecondaryName ((String)dic.get("TEPressedImageName"));
                         } 
                         if (dic.containsKey("TENotPressedImageName")) {
                        	 item.setBaseName ((String)dic.get("TENotPressedImageName"));
			            } 				          
                      }
                      soundEntryCollectionArray.add(item);
                   }
               }
               catch(Exception e) {
            	   e.printStackTrace();
               }
            } 
        }      
        return soundEntryCollectionArray;
    }
        
    /// <summary>
    /// Agrega una animación a la lista de animaciones.
    /// </summary>
    /// <param name="animation">Animación.</param>
    public static void putAnimation(AnimationClip animation) {
        // Keyed by label; it replaces any clip with the same label. Requires init to have run.
        animations.put(animation.getLabel(),animation);
    }

    /// <summary>
    /// Obtiene una animación según el nombre especificado
    /// </summary>
    /// <returns>Animación o nulo si no encuentra el nombre buscado.</returns>
    /// <param name="label">Nombre de la animación a buscar.</param>
    public static AnimationClip getAnimation(String label) {
        // Safe to call before init and with a null label; both cases return null.
        return animations != null && label != null && animations.containsKey(label) ? animations.get(label) : null;
    }

    /// <summary>
    /// Devuelve la tasa de muestreo del grabador
    /// </summary>
    /// <value>The recorder sample rate.</value>
    public static Integer getRecorderSampleRate() {
        // 16000 applies only before loadSettings has run, or when the plist value is null.
        // loadSettings itself defaults to 22050.
        Integer rate = 16000;
        if (recorderSampleRate != null) {
        	rate = recorderSampleRate;
        }
        return rate;
    }
    
    /// <summary>
    /// Devuelve la tasa de muestreo de TEPlayer
    /// </summary>
    /// <value>The player sample rate.</value>
    public static Integer getPlayerSampleRate() {
        // This default applies only before loadSettings has run, or when the plist value is null.
        Integer rate = 22050;
        if (playerSampleRate != null) {
        	rate = playerSampleRate;
        }
        return rate;
    }
   
    /// <summary>
    /// Get the pianos.
    /// </summary>
    public static Map<String, SoundBank> getPianos() {
        // Returns the live map rather than a copy, so changes made by a caller are seen by every
        // reader.
        return PlayingData.pianos;
    }

    /// <summary>
    /// Get the touch zones.
    /// </summary>
    public static Map<String, List<PatternSequencer>> getTouchZones() {
        // Returns the live map, keyed by play mode name.
        return PlayingData.touchZones;
    }

    /// <summary>
    /// Obtiene los zips.
    /// </summary>
    public static Map<Long, ArchiveInfo> getZips() {
        return PlayingData.zips;
    }

    /// <summary>
    /// Devuelve el tiempo que debe pasar antes de entrar al estado Idle
    /// </summary>
    public static int getMaxIdle() {
        return PlayingData.maxIdle;
    }

    /// <summary>
    /// Devuelve el formato de los archivos .frames
    /// </summary>
    public static String getFrameStringFormat() {
        return frameStringFormat;
    }
    
    /// <summary>
    /// Devuelve la cantidad de frames por segundo que comprenden una animación
    /// </summary>
    /// <value>The frame rate.</value>
    public static Integer getFrameRate() {
        // null until loadSettings has run.
        return frameRate;
    }
     
  
    /// <summary>
    /// Devuelve el valor de TEMaxUsageBeforeRate
    /// </summary>
    /// <value>máximo porcentaje de uso, o nulo si no está definido</value>
    public static Integer getMaxUsageBeforeRate() {
        // Returns null when TEMaxUsageBeforeRate was absent, so callers must check before
        // unboxing.
        return maxUsageBeforeRate;
    }

    /// <summary>
    /// Devuelve los diversos estados que puede haber en el TEPlaying
    /// </summary>
    /// <value>Mode settings.</value>
    public static Map<String, ModeSettings> getModes() {
        return modes;
    }

    /// <summary>
    /// Devuelve el pitch
    /// </summary>
    public static Float getPitch() {
        return pitch;
    }
    
 
    /// <summary>
    /// Devuelve las zonas que responden a cualquier tipo de "touch" del usuario
    /// </summary>
    public static List<PatternSequencer> getTouches() {
        return touches;
    }
}
