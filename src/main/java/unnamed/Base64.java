package unnamed;

import java.io.ByteArrayOutputStream;

/** 
 * Base64 conversion.
 * <p>
 * Creates string from binary array
 * and vice versa
 */
public final class Base64 {
   private static char[] alphabet = 
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
         .toCharArray();

   /**
    * <p>Encodes a byte array into Base64 format.
    * A line break is inserted after every 60 output characters.</p>
    * @param data a byte array containing binary data
    * @return A String containing only ASCII characters.
    */
   public static String encode( byte[] data ) {
      int start = 0;
      int len = data.length;
      StringBuffer buf = new StringBuffer( data.length * 3 / 2 );

      int end = len - 3;
      int i = start;
      int n = 0;

      while( i <= end ) {
         int d = ((((int) data[i]) & 0x0ff) << 16) 
                | ((((int) data[i + 1]) & 0x0ff) << 8) 
                | (((int) data[i + 2]) & 0x0ff);

         buf.append( alphabet[( d >> 18 ) & 0x3f] );
         buf.append( alphabet[( d >> 12 ) & 0x3f] );
         buf.append( alphabet[( d >> 6 ) & 0x3f] );
         buf.append( alphabet[d & 0x3f] );

         i += 3;

         if( n++ >= 14 ) {
            n = 0;
            buf.append( "\r\n" );
         }
      }

      if( i == start + len - 2 ) {
         int d = ((((int) data[i]) & 0x0ff) << 16) 
                 | ((((int) data[i + 1]) & 255) << 8);

         buf.append( alphabet[( d >> 18 ) & 0x3f] );
         buf.append( alphabet[( d >> 12 ) & 0x3f] );
         buf.append( alphabet[( d >> 6 ) & 0x3f] );
         buf.append( "=" );
      } 
      else if( i == start + len - 1 ) {
         int d = ((((int) data[i]) & 0x0ff) << 16);

         buf.append( alphabet[( d >> 18 ) & 0x3f] );
         buf.append( alphabet[( d >> 12 ) & 0x3f] );
         buf.append( "==" );
      }
      return buf.toString();
   }

   private static int decodeChar(char code) {
      int rc = 0;

      if(code >= 'A' && code <= 'Z')
         rc = (int)(code - 'A');
      else if(code >= 'a' && code <= 'z')
         rc = 26 + (int)(code - 'a');
      else if(code >= '0' && code <= '9')
         rc = 26 + 26 + (int)(code - '0');
      else {
         switch(code) {
         case '+': rc = 62; break;
         case '/': rc = 63; break;
         case '=': rc = 0; break;
         default: {
            throw new RuntimeException("unexpected code: " + code);
         }
         }
      }
      return rc;
   }

   /**
    * Decodes a BASE64 encoded string. Whitespace and control characters
    * between the 4-character groups are skipped, so strings with and without
    * line breaks are handled; other illegal characters throw a RuntimeException.
    * @param str a Base64 encoded String.
    * @return An array containing the decoded data bytes.
    */
   public static byte[] decode( String str ) {
      int i = 0;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int len = str.length();
      
      while( i < len ) {
         while( i < len && str.charAt( i ) <= ' ' ) 
            i++;
         if( i != len ) { // ensure string still contains data
            int d = (decodeChar( str.charAt( i ) ) << 18) + 
                    (decodeChar( str.charAt( i + 1 ) ) << 12) + 
                    (decodeChar( str.charAt( i + 2 ) ) << 6) + 
                     decodeChar( str.charAt( i + 3 ) );

            bos.write( ( d >> 16 ) & 0xff );
            if( str.charAt( i + 2 ) == '=' )
               break;

            bos.write( ( d >> 8 ) & 0xff );
            if( str.charAt( i + 3 ) == '=' )
               break;
            bos.write( d & 0xff );
            i += 4;
         }
      }
      return bos. toByteArray();
   }
}
