/*
 * Plays short bundled sound clips through the MIDP media API, keeping at most one clip tracked as
 * current. The constructor builds one Player per entry in soundNames from a classpath resource;
 * the static entry points do nothing until init() has created the shared instance. Starting a
 * different clip stops the current one, and stopping records which clip was playing and where, so
 * resumeAll() can continue it. mute() and unmute() switch volume between 0 and 60, and a volume of
 * 0 keeps startPlayer and resumePlayer from starting playback.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager 
//=======================
{
  public static SoundManager instance = null;
  
  /**
   * Level passed to VolumeControl.setLevel; a value of 0 also means sound is off for isEnabled,
   * startPlayer and resumePlayer.
   */
  private static int volume = 60; 
  
  private Player[] players;
  /**
   * Index into players of the clip last started, or -1 when none is tracked.
   */
  private int currentIndex = -1;
  
  /**
   * Static resume state, written by stopPlayer only when the current clip was playing and cleared
   * by resumePlayer; -1 means nothing to resume.
   */
  private static int resumeIndex = -1;
  private static long mediaTime = -1L;
  
  
  static void init()
  //================
  {
    if( instance == null ) instance = new SoundManager();
  }
  
  static boolean isEnabled()
  //========================
  {
    if( volume != 0 ) return true;
    return false;
  }
  
  static void unmute()
  //=================
  {
    // Volume is set before resuming because resumePlayer returns early while volume is 0.
    volume = 60;
    resumeAll();
  }
  
  static void mute()
  //===============
  {
    // Stopping first lets stopPlayer record the playing clip and its position for a later unmute.
    stopAll();    
    volume = 0;
  }
  
  /**
   * Indexed by the values in soundTypes, so SND_MIDI (0) selects ".mid".
   */
  private static final String[] extensions = { ".mid", ".wav" }; 
  private static final int SND_MIDI = 0;
      
  private static final String[] soundNames = 
  { 
    "hoho_01",
    "ah_01",
    "ah_02"
  };
    
  /**
   * Parallel to soundNames: entry i gives the type of sound i, both for its file extension and its
   * MIME type.
   */
  private static final int[] soundTypes = 
  {
    SND_MIDI,
    SND_MIDI,
    SND_MIDI
  };
    
  public static void stopAll()
  {
    if( instance != null ) 
    {
      instance.stopPlayer();
    }
  }
  
  public static void play( int soundID )
  {
    if( instance != null ) instance.startPlayer( soundID );    
  }
  
  public static void resumeAll()
  //============================
  {
    if( instance != null ) 
    {
      instance.resumePlayer();
    }
  }
      
  private SoundManager()
  {
    players = new Player[ soundNames.length ];
    
    // the first sound loops forever, the others play once
    for( int i = 0; i < players.length; i++ )
    {
      // For i = 0 this builds "/hoho_01.mid", a path from the classpath root.
      String resourseName = "/" + soundNames[ i ] + extensions[ soundTypes[ i ] ];
      // A loop count of -1 repeats without end; a clip that fails to load leaves a null slot,
      // which every player method checks for.
      players[ i ] = createPlayer( resourseName, soundTypes[ i ], ( i == 0 ? -1 : 1 ) ); 
    }       
  }
  
  private final Player createPlayer( String resourseName, int type, int loopCount )
  //===============================================================================
  {
    Player result = null;    
    InputStream is = getClass().getResourceAsStream( resourseName );
    System.out.println( "resourseName = " + resourseName );
    if( is != null )
    {
      try
      {
        String mime = null;
        // Only SND_MIDI maps to MIDI; any other type is handed over as WAV.
        switch( type )
        {
          case SND_MIDI:
            mime = "audio/midi";
            break;
            
          default:
            mime = "audio/x-wav";
            break;
        }
        
        
        result = Manager.createPlayer( is, mime );
          
        // Realizing now means later prefetch and start calls do less work.
        if (result != null)        	
        	result.realize();
		
        result.setLoopCount( loopCount );        
        
      }
      catch( Exception e )
      {
        System.out.println( "wrong sound:" + resourseName );
        e.printStackTrace();
        // On any failure the half-built player is closed and null returned, so the slot counts as
        // no sound.
        if( result != null ) result.close();
        result = null;
        try { is.close(); } catch( Exception ex ) {}
      }
    }
    
    return result;
  }
  
  private void startPlayer( int index )
  //===================================
  {
    if( players == null ) return;
    
    if( ( index < 0 ) || ( index >= players.length ) ) return;
    if( players[ index ] == null ) return;
   
    try
    {
      // Asking again for the clip already playing does nothing, so a looping clip is not
      // restarted; a different clip first stops the current one.
      if( currentIndex == index )
      {
        if( players[ index ].getState() == Player.STARTED ) return;
      }
      else
        stopPlayer();
      
      currentIndex = index;
    
      VolumeControl vc = ( VolumeControl )players[ index ].getControl( "VolumeControl" );
      if( vc != null ) vc.setLevel( volume );
           
      // With volume 0 the clip becomes current but is not started.
      if( volume > 0 ) 
      {
        players[ index ].prefetch(); 
        players[ index ].start();
      }
    }
    catch( Exception e )
    {
      // A failed start clears the current index so stopPlayer and resumePlayer skip it.
      currentIndex = -1;
      e.printStackTrace();
    }
  }
  
  private void stopPlayer()
  //=======================
  {
    if( players == null ) return;
    if( currentIndex < 0 ) return;
    if( players[ currentIndex ] == null ) return;
    
    try
    {
      if ( players[ currentIndex ].getState() == Player.STARTED )
      {
        resumeIndex = currentIndex;
        mediaTime=players[ currentIndex ].getMediaTime();
        // getMediaTime returns -1 when the position is unknown; storing 0 then resumes from the
        // start.
        if (mediaTime==-1) mediaTime=0;
      }
      else 
        resumeIndex = -1;
        
      if( players[ currentIndex ].getState() != Player.CLOSED )
      {
        players[ currentIndex ].stop();
        // Deallocating releases the prefetched resources, so resumePlayer prefetches again before
        // seeking.
        players[ currentIndex ].deallocate();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }              
  }
    
  private void resumePlayer()
  //=========================
  {
    System.out.println(">>_resume");
    // Only a clip that was playing when stopped is resumed, and only while volume is above 0.
    if( resumeIndex < 0 ) return;
    
    if( players == null ) return;
    if( currentIndex < 0 ) return;
    if( currentIndex >= players.length ) return;
    if( players[ currentIndex ] == null ) return;    
    if( volume <= 0 ) return;
    
    try 
    { 
      
      VolumeControl vc = ( VolumeControl )players[ currentIndex ].getControl( "VolumeControl" );
      if( vc != null ) vc.setLevel( volume );

      if( players[ currentIndex ].getState() != Player.CLOSED )
      {
        players[ currentIndex ].prefetch(); 
        players[ currentIndex ].setMediaTime( mediaTime );
        players[ currentIndex ].start(); 
      }
                      
      // Clearing here means a second resumeAll without a stop in between does nothing.
      resumeIndex = -1; 
    }
    catch (Exception e) 
    { 
      if( players[ currentIndex ].getState() != Player.CLOSED ) players[ currentIndex ].deallocate();
      currentIndex = -1;
      resumeIndex = -1;
      e.printStackTrace(); 
    }
  } 
}
