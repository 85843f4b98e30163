/*
 * Startup screen that shows a background image, a centered logo and up to two text lines near the
 * bottom edge. loadImages must be called first; it loads both images from their resource paths and
 * only makes the canvas current when loading succeeds. paint scales the background to the canvas
 * size on first use and keeps the scaled copy for later paints.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Application startup screen, provides images etc.
 */
public final class SplashCanvas extends Canvas 
{
   private String logoPath;
   private String bgPath;
   private Image imgLogo;
   private Image imgBg;
   private Image imgBgScaled;
   private Display display;
   private String topLine;
   private String bottomLine;
   private int leftPos = 10;
   /**
    * Spacing for the two text lines: the top line ends 2*height and the bottom line ends height
    * above the bottom edge.
    */
   private int height = 15; // Line height 

   public SplashCanvas(String logoPath, String bgPath, Display display,
         String topLine, String bottomLine) {
      this.logoPath = logoPath;
      this.bgPath = bgPath;
      this.display = display;
      this.topLine = topLine;
      this.bottomLine = bottomLine;
   }

   /**
    * Load the images, set to canvas if successful.  
    * <p>
    * @return null if successful, otherwise error message.
    */
   public final String loadImages() {
      try {
         if( logoPath != null ) 
            imgLogo = Image.createImage( logoPath );
         if( bgPath != null )
            imgBg = Image.createImage( bgPath );
      }
      catch( IOException ex ) {
         System.out.println( "No splash screen: " + ex.getMessage() );
         ex.printStackTrace();
         // On failure the message is returned and the canvas is never shown; a logo loaded before
         // the failing background stays set.
         return ex.getMessage();
      }
      display.setCurrent( this ); // show it
      return null;
   }

   public final void paint( Graphics g ) {
      final int w = this.getWidth();
      final int h = this.getHeight();
      // The scaled background is cached, and while it stays null the scaling is attempted again on
      // each paint.
      if( this.imgBgScaled == null ) {
         imgBgScaled = Util.resizeImage( imgBg, w, h );
      }
      if( imgBgScaled != null )
         g.drawImage( imgBgScaled, w/2, h/2, Graphics.VCENTER | Graphics.HCENTER);
      if( imgLogo != null )
         g.drawImage( imgLogo, w/2, h/2, Graphics.VCENTER | Graphics.HCENTER );
      if( topLine != null ) {
         // With a canvas 320 pixels high the top line's bottom sits at y 290 and the bottom line's
         // at 305, both 10 pixels from the left.
         g.drawString( topLine, leftPos, h - 2*height, 
                       Graphics.LEFT | Graphics.BOTTOM );
      }
      if( bottomLine != null ) {
         g.drawString( bottomLine, leftPos, h - height, 
                       Graphics.LEFT | Graphics.BOTTOM );
      }
   }
}
