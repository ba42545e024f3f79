import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point.<br>
 *
 */
public class X extends MIDlet {

    public static X midlet;
    public static MainCanvas view = null;
    static java.util.Hashtable vservConfigHashTable;

    /**
     * Start the Vserv SDK for showing the ads
     */
    protected void startApp() {
        vservConfigHashTable = new java.util.Hashtable();
            vservConfigHashTable.put("showAt", "both");
            vservConfigHashTable.put("appId_start", "YOUR_APP_ID");
            vservConfigHashTable.put("categoryId", "24");
            vservConfigHashTable.put("viewMandatory_start", "true");

            new VSERV_BCI_CLASS_000(this,vservConfigHashTable).showAtStart();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The view only exists once the app itself has been started
        if (view != null) {
            view.cleanup();
        }
    }

    public static void showEndAd() {
        // Cleans up the view before the end ad is built; relies on midlet having been set by
        // VSERV_BCI_orgApp_Start_000.
        midlet.destroyApp(true);
        // A fresh table is built so start-only keys like appId_start do not carry over into the
        // end ad.
        vservConfigHashTable = new java.util.Hashtable();
            vservConfigHashTable.put("appId_end", "YOUR_APP_ID");
            vservConfigHashTable.put("showAt", "both");
           vservConfigHashTable.put("categoryId", "24");
            vservConfigHashTable.put("viewMandatory_end", "true");
            new VSERV_BCI_CLASS_000(midlet,vservConfigHashTable).showAtEnd();
    }

    public void VSERV_BCI_orgApp_Start_000() {
        midlet = this;
    }

    public void VSERV_BCI_orgApp_Start_001() {
        if (view == null) {
            view = new MainCanvas();
            try {
                // A missing or unreadable image is swallowed, leaving MainCanvas.backgroundImage
                // unset while the view is still shown.
                MainCanvas.backgroundImage = Image.createImage("/l.png");
            } catch (Throwable ex) {
            }
        }
        // Uses the static midlet rather than this, so VSERV_BCI_orgApp_Start_000 must have run
        // first or getDisplay gets null.
        Display.getDisplay(midlet).setCurrent(view);
    }
}
