package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class DelayedCommand extends TimerTask implements CommandListener 
{
   private ActionHandler callback;
   private String commandName;
   private ScrollingTextItem callbackArg;
   private Object data;
   private Command command;
   private Displayable displayable;
   private Timer timer;

   /**
    * Construct a delayed callback, run by a timer after 10 milliseconds. 
    * <p>
    * @param callback    Interface with callback method
    * @param commandName Unique name for example "login"
    * @param command     The Command from example MenuItem button click
    * @param displayable The screen which issued the command
    * @param callbackArg    Label of selected menu item or mouse-over item
    * @param data        Any user data you want to provide, returned in callback
    * @param delayMillis not used, the delay is always 10 milliseconds
    */
   public DelayedCommand(ActionHandler callback, String commandName, Command command,
                         Displayable displayable, ScrollingTextItem callbackArg, Object data, long delayMillis) {
      this(callback, commandName, callbackArg, data);
      this.command = command;
      this.displayable = displayable;
      timer = new Timer();
      timer.schedule(this, 10L);
   }
   
   /**
    * Construct a delayed callback. 
    * <p>
    * @param callback    Interface with callback method
    * @param commandName Unique name for example "login"
    * @param callbackArg    Label of selected menu item or mouse-over item
    * @param data        Any user data you want to provide, returned in callback
    */
   public DelayedCommand(ActionHandler callback, String commandName, ScrollingTextItem callbackArg, Object data) {
      if (callback == null) {
         throw new IllegalArgumentException("DelegateCommandListener without callback arg");
      }
      this.callback = callback;
      this.commandName = commandName;
      this.callbackArg = callbackArg;
      this.data = data;
   }

   /**
    * This is invoked by the Timer.
    */
   public final void run() {
      try {
         callback.handleCommand(commandName, command, displayable, callbackArg, data);
      }
      catch( Throwable th) {
         System.out.println("Internal DelegateCommandListener error: " + th.toString());
      }
      if (timer != null) {
         timer.cancel(); // its thread ends after this run
      }
   }

   /**
    * This is invoked by CommandListener. 
    */
   public final void commandAction(Command command, Displayable displayable) {
      callback.handleCommand(commandName, command, displayable, callbackArg, data);
   }
}
