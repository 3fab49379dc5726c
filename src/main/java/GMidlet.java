/*
 * MIDlet entry point that loads the string table, decides whether the app runs from a known site,
 * and drives the game canvas through its lifecycle. The constructor fills the statics from the
 * string table and app properties. startApp builds the canvas and its thread only on the first
 * start and resumes it afterwards. destroyApp clears the statics. checkManifest reads the bundled
 * manifest into memory and, unless it names a jar URL, passes four string-table items in turn to
 * checkJarUrl.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMidlet extends MIDlet
{
  static                GMidlet         instance    = null ;  
  static                MainCanvas      gameScreen  = null ;
  public static         String          appVersion = "0.0.0" ;  
  static boolean                        runningFromSite = false ;
  static String                         siteUrl ;

  public GMidlet()
  //=============
  {
    try
    {
      // Strings at indexes 46–50 are read later by the site checks, so this load must come before
      // checkManifest.
      StringTable.load( "/lng" ) ;
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }

    // The assignment overwrites any flag that checkJarUrl set as a side effect, so the flag ends
    // equal to checkManifest's result.
    runningFromSite = checkManifest();
    
    appVersion = getAppProperty( "MIDlet-Version" );
    // Falls back to a fixed version when the property is absent.
    if (appVersion == null) appVersion = new String( "1.0.0" ) ;
    
    siteUrl = getAppProperty( "SiteURL" );

  }
      
  public final void openBrowser( String strURL )
  //-------------------------------------------
  {
    boolean strtApp=false;
    if (strURL != null) {
      try {
      		// platformRequest returns true when the MIDlet must exit before the request can be
      		// served; the app is then destroyed.
      		strtApp = platformRequest( strURL );
            		Thread.sleep(100);
            		MainCanvas.connectSucceeded = false;
      } 
       catch( Exception e) {
            		MainCanvas.connectSucceeded = true;
            		System.out.println( "error: toBrowser ()" );            
          }
       if (strtApp)
       destroyApp(true) ;
       }
  } 

  public final void startApp()
  //==========================
  {
   // A null instance marks the first start; after a pause the existing canvas is shown again and
   // resumed instead of starting a second thread.
   if (instance == null ){
    instance = this;
    gameScreen = new MainCanvas();
     
    Display.getDisplay( this ).setCurrent( gameScreen );    
    
    Thread thread = new Thread( gameScreen );
    thread.start();
  }
   else
   {
     Display.getDisplay( this ).setCurrent( gameScreen );    
     gameScreen.resumeGame();
   }    
     
  } 
  
  public final void pauseApp()
  //==========================
  {     
    // Pausing is skipped when the canvas is already paused.
    if( !gameScreen.paused ) 
    {
      gameScreen.pauseGame();
      }
  
  }


  public final void destroyApp( boolean u )
  //=======================================
  {
	  MainCanvas.clearRepaintFlag();
	  // Clearing the statics means a later startApp would build a fresh canvas and thread.
	  instance = null;
	gameScreen = null;
    notifyDestroyed();
  }
  
  private final boolean checkJarUrl( String item )
  //----------------------------------------------
  {
    String strURL;
    
    try 
    {
    	strURL = getAppProperty( "MIDlet-Jar-URL" );
    }
    catch( NullPointerException e )
    {
    	return false;
    }
    
    if (strURL != null) 
    {
      System.out.println( "strURL = " + strURL );

      String url = StringTable.strings[ 46 ];
      
      // The jar URL must begin with the prefix at index 46; the item is then searched for from the
      // end of that prefix onward.
      if( url.compareTo( strURL.substring( 0, url.length() ) ) == 0 )
      {
        int lastChar = url.length();
        int i;
        for( i = lastChar; i < strURL.length() - item.length(); i++ )
        {
          String value = strURL.substring( i, i + item.length() );
          if( item.compareTo( value ) == 0 )
          {
            break;  
          }
        }
        
        if( i < strURL.length() - item.length() )
        {
          // The flag is set as soon as the item is found, even if the slash check below then
          // returns false.
          runningFromSite = true;
          
          // The text between the prefix and the match must contain no '/'. For example, with a
          // 10-character prefix and a match at 15, characters 10–14 must be slash-free.
          for( int k = url.length(); k < i; k++ )
          {
            if( strURL.charAt( k ) == '/' )
            {
              return false;
            } 
          }
          return true;
        }
        else
        {
          return false;
        }
      }
      else
      {
        return false;
      }
    }
    return false;
  } 
  
  private boolean checkManifest()
  //=============================
  {
      boolean result = true;
    
      InputStream is = null;
      DataInputStream dis = null;
      try 
      {
          is = this.getClass().getResourceAsStream( "/META-INF/MANIFEST.MF" );
          dis = new DataInputStream( is );
      }
      catch( Throwable e) 
      {
          result = false;
      }
      ByteArrayOutputStream bos = null; 
      if (result) 
      {
          try 
          {
              bos = new ByteArrayOutputStream(1024);
              int ch = 0; 
              // A missing manifest makes read throw, which clears result, so the manifest text
              // check is skipped and the jar URL checks still run.
              while(ch != -1) { // read till EOF
                  ch = dis.read();
                  bos.write(ch);
              }
          }
          catch( Throwable e ) 
          {
              result = false;
          }
          finally
          {
              try 
              {
                  dis.close();
                  is.close();
              }
              catch( Throwable e) {}
          }
      }      
      if( result && (bos != null)) 
      {
          byte []buf=bos.toByteArray();
          try 
          {
              String src = new String( buf, "ISO-8859-1" );
              String upperStr = src.toUpperCase();
              String itemUpp = "MIDlet-Jar-URL".toUpperCase();
              // A manifest that names a jar URL makes the method return false at once, without
              // calling checkJarUrl.
              if( upperStr.indexOf( itemUpp ) != -1 )
              {
                return false;
              }	
          } 
          catch( Throwable e) {}
      }
    
    if( checkJarUrl( StringTable.strings[ 48 ] ) ) return true;
    if( checkJarUrl( StringTable.strings[ 50 ] ) ) return true;
    if( checkJarUrl( StringTable.strings[ 49 ] ) ) return true;
    if( checkJarUrl( StringTable.strings[ 47 ] ) ) return true;
    
    return false;      
  }
}
