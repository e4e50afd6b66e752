/*
 * Starts the game: the first start stores itself and a new GameCanvas in static fields, shows the
 * canvas and runs it on its own thread; destroy clears both fields and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AFlet extends MIDlet{

    public static AFlet app;
    public static GameCanvas canvas;
    
    public AFlet() {
    }

    public final void startApp() throws MIDletStateChangeException {
        // Resuming from a pause calls startApp again, and this check stops a second canvas and
        // thread from being made.
        if(app==null) {
            app=this;
            canvas=new GameCanvas(Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            (new Thread(canvas)).start();
        }
        
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        canvas=null;
        app=null;
        notifyDestroyed();        
    }
    
    
    

}
