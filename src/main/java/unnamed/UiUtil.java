package unnamed;

import javax.microedition.lcdui.Font;

/** 
 * Some common tools for UI.
 */
public final class UiUtil {
   public final static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public final static Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   
   /***
    * Classifies a signal value into levels.
    * <p>
    * @param signalDb The signal value
    * @return 2 for 60 to 130, 3 for 131 to 200,
    *         4 for 201 and above, 0 otherwise
    */
   public static int classify(final int signalDb) {
      if (signalDb >= 60 && signalDb <= 130)
         return 2;
      if (signalDb >= 131 && signalDb <= 200)
         return 3;
      if (signalDb >= 201)
         return 4;
      return 0; // be save
   }

   /**
    * Percentage calculation 
    * @param number The full amount
    * @param percent out of 100, e.g. 33 -> 33% of full amount
    * @return The given percentage of the full amount
    */
   public static int percentOf(int number, int percent) {
      return (number * percent) / 100;
   }
   
   private UiUtil(){
      //is not created
   }
}
