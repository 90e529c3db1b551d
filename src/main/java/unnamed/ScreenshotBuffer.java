/*
 * Holds an offscreen image of a fixed size together with its Graphics. Callers draw into
 * getGraphics and then copy the image to the screen with drawTo, or hand it to Launcher with
 * shareToSns. shareToSns sets Launcher's static image and current reference only while the launch
 * runs and clears both afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

//快照
public final class ScreenshotBuffer {
    private Graphics graphics = null;
    private Image image = null;
    private int width = 0;
    private int height = 0;

    public ScreenshotBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        // Image.createImage(width, height) gives a mutable image, which is what lets getGraphics
        // draw into it.
        image = Image.createImage(this.width, this.height);
        graphics = image.getGraphics();
    }
    
    public final void shareToSns(MIDlet midlet, Displayable display, String gameCode, String text, String kind, int width, int height, int leftKey, int rightKey) {
        Launcher.sharedImage = image;        
        Launcher.launch(midlet, display, gameCode, width, height, -6, -7, "file://u.lk");
        // Launcher.current has to be set by launch at this point, because its cache is used before
        // the reference is cleared.
        Launcher.current.cache.remove("file://sns_shot.png");        
        Launcher.current = null;
        Launcher.sharedImage = null;
        System.gc();
    }
    
    public final Graphics getGraphics() {
        return graphics;
    }

    public final void drawTo(Graphics g, int x, int y) {
        // The clip is set to the buffer's area at (x, y), where the image is drawn.
        g.setClip(x, y, width, height);
        // The clip stays at this area on return, so a caller that draws elsewhere afterwards must
        // set its own clip.
        g.drawImage(image, x, y, 0);
    }

}
