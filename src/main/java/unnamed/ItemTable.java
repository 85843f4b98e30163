package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/** 
 * Table of items parsed from an XML response, keyed by their oid. 
 */
public final class ItemTable {
   Hashtable entries;

   public ItemTable() {
      entries = new Hashtable();
   }

   /**
    * Access all item objects (any type).
    */
   public final Hashtable getEntries() {
      return entries;
   }

   /**
    * Access all items as an array.
    */
   public final Setting[] getItems() {
      Enumeration iter = entries.elements();
      Setting[] items = new Setting[entries.size()];
      int i = 0;
      while( iter.hasMoreElements() ) {
         items[i] = (Setting)iter.nextElement();
         i++;
      }
      return items;
   }

   /**
    * Access the value of an item.
    * <p>
    * @param itemName     The item's oid
    * @param defaultValue Returned if the item or its value is missing
    * @return The item's value or the default value
    */
   public final String getValue(String itemName, String defaultValue) {
      Setting setting = (Setting)entries.get( itemName );
      if( setting == null )
         return defaultValue;
      if( setting.getValue() == null )
         return defaultValue;
      return setting.getValueOrEmpty();
   }

   /**
    * Access the value of an item.
    * <p>
    * @param itemName  The item's oid
    * @return The item's value or null if the item is not available
    */
   public final String getValue(String itemName) {
      return getValue(itemName, null);
   }

   /**
    * Parses a response of the form
    * &lt;pc&gt;&lt;pr oid='...'&gt;value&lt;/pr&gt;...&lt;/pc&gt;.
    * <p />
    * @param bytes The response XML
    * @return The parsed items or null on parse errors
    */
   public static ItemTable parse(byte[] bytes) {
      return parseResponse( bytes, "pc", "pr", "t" );
   }

   private static ItemTable parseResponse(byte[] bytes, String contextTag, String valueTag, String timestampTag) {
      final ItemTable itemTable = new ItemTable();
      final KXmlParser parser = new KXmlParser();

      try {
         ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
         parser.setInput(bi, "UTF-8");

         parser.next();
         parser.require( XmlPullParser.START_TAG, null, contextTag );

         while( parser.next() != XmlPullParser.END_TAG ) {
            parser.require( XmlPullParser.START_TAG, null, null );
            final String tag = parser.getName();
            if( tag.equals(valueTag) ) {
               int noOfAttrs = parser.getAttributeCount();
               if( noOfAttrs <= 0 ) {
                  try {
                     throw new ServiceException("internal", "bad <"+contextTag+"><"+contextTag+"> response: " + bytes);
                  }
                  catch( ServiceException ex ) {
                     ex.printStackTrace();
                  }
               }
               
               // Parse the attributes, the first one is the oid
               final String oid = parser.getAttributeValue(0);
               final Setting setting = new Setting(oid, "");

               for( int i=1; i < noOfAttrs; i++ ) {
                  String name = parser.getAttributeName(i);
                  if( timestampTag.equals(name) ) {
                     parser.getAttributeValue(i);
                  }
                  else if( "t".equals(name) ) {
                     parser.getAttributeValue(i);
                  }
                  else if( "d".equals(name) ) {
                     setting.setEnabledFlag(parser.getAttributeValue(i));
                  }
                  else if( "ts".equals(name) ) {
                     parser.getAttributeValue(i);
                  }
                  else if( "f".equals(name) ) {
                     parser.getAttributeValue(i);
                  }
                  else if( "i".equals(name) ) {
                     parser.getAttributeValue(i);
                  }
               }

               String xml = parser.nextText();

               setting.setValue(xml);

               itemTable.entries.put(oid, setting);
            }

            parser.require( XmlPullParser.END_TAG, null, tag );
         }

         parser.require( XmlPullParser.END_TAG, null, contextTag );

         return itemTable;
      }
      catch( Throwable ex ) {
         ex.printStackTrace();
         return null;
      }
   }
}
