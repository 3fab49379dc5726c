/*
 * Loads a fixed table of 57 strings from a resource into the static strings array. The resource
 * holds two modified-UTF-8 strings read with DataInputStream.readUTF: the first is every entry
 * joined together, the second gives one length per entry.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable
//============================
{
  public static String[] strings = new String[ 57 ];
    
  /**
   * Exists only to reach getResourceAsStream through getClass().
   */
  private static final StringTable instance = new StringTable();    
  
  public static void load( String fileName ) throws IOException
  //===========================================================
  {
    int stringCount = 0;
    
    InputStream is = instance.getClass().getResourceAsStream( fileName );
    if( is == null )
    {
      throw new IOException( fileName + ": File not found" );
    }
        
    DataInputStream dis = new DataInputStream( is );
    String values;
    String sizes;

    try 
    {
      values = dis.readUTF();
      sizes = dis.readUTF();
    }
    finally
    {
      dis.close();     
    }
        
    stringCount = sizes.length();
    // Any other count is rejected before strings is changed.
    if( stringCount != 57 )
    {
      throw new IOException( "Wrong string count: " + stringCount );
    }          
    
    // each char of the second string holds the length of one entry in the first
    int offset = 0;
    // With length chars 3 and 5, entry 0 is values[0,3) and entry 1 is values[3,8); lengths adding
    // up past values.length() make substring throw partway, after earlier entries are already
    // stored.
    for( int i = 0; i < stringCount; i++ )
    {
      int size = 0xffff & sizes.charAt( i );          
      strings[ i ] = values.substring( offset, offset + size );
      offset += size;
    }           	    
  }
   
}
