/*
 * Base for screens kept on one static stack shared by all instances. runLoop pushes a screen and
 * calls tick about every 55 ms until tick returns true, then pops it. paintStack paints from the
 * topmost screen with id 1–4 up to the top, so screens below that one are not drawn.
 */
package unnamed;

import java.util.Stack;

import game.GameCore;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    private static Stack screenStack = new Stack();
    private int screenId;
    public int frameCount;
    public int x;
    public int y;
    public boolean redraw;
    /**
     * Extra milliseconds added to the next frame's sleep when redraw is set.
     */
    private int frameDelay;

    public Screen(int screenId) {
        this.frameCount = 0;
        this.x = 0;
        this.y = 0;
        this.redraw = false;
        this.frameDelay = 55;
        this.screenId = screenId;
    }

    public void push() {
        screenStack.push(this);
        GameCore.refreshScreen();
    }

    /**
     * The remaining stack is repainted and flushed right after removal.
     */
    public void pop() {
        screenStack.removeElement(this);
        paintStack(GameCore.frameGraphics);
        GameCore.instance.flushGraphics();
        GameCore.refreshScreen();
    }

    public abstract boolean tick();

    public abstract void paint(Graphics graphics, int left, int top);

    public final void paintAt(Graphics graphics) {
        this.paint(graphics, this.x, this.y);
    }

    public final void runLoop() {
        this.push();

        while(true) {
            long start = System.currentTimeMillis();
            if(this.tick()) {
                this.pop();
                return;
            }

            int extraDelay = 0;
            if(this.redraw) {
                extraDelay = this.frameDelay;
                this.redraw = false;
            }

            // Example: a tick taking 20 ms sleeps 35 ms, or 90 ms after a redraw. The sleep never
            // drops below 5 ms.
            DrawUtil.sleep(Math.max(5L, extraDelay + 55 - (System.currentTimeMillis() - start)));
        }
    }

    public final void redrawScreen() {
        this.paintAt(GameCore.frameGraphics);
        GameCore.instance.flushGraphics();
    }

    public static void paintStack(Graphics graphics) {
        if(!screenStack.isEmpty()) {
            int index = screenStack.size() - 1;

            Screen screen;
            // find the topmost full-screen entry and paint from there upwards
            while(index >= 0) {
                screen = (Screen)screenStack.elementAt(index);
                // If no screen has one of these ids, nothing is painted.
                if(screen.screenId == 3 || screen.screenId == 1 || screen.screenId == 4 || screen.screenId == 2) {
                    break;
                }

                --index;
            }

            if(index >= 0) {
                while(index < screenStack.size()) {
                    screen = (Screen)screenStack.elementAt(index);
                    screen.paintAt(graphics);
                    ++index;
                }

            }
        }
    }

    /**
     * reserved is not read. Types 1 and 2 share the skin image, and any other type draws nothing.
     */
    public static void drawIcon(Graphics graphics, int type, int left, int top, int reserved) {
        switch(type) {
            case 1:
            case 2:
                // Anchored BOTTOM|RIGHT, so left and top give the image's bottom-right corner.
                graphics.drawImage(AssetLoader.skinImage, left, top, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 3:
                graphics.drawImage(AssetLoader.overlayImage, left, top, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 4:
                graphics.drawImage(AssetLoader.buttonImage, left, top, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 5:
                graphics.drawImage(AssetLoader.shadowImage, left, top, Graphics.BOTTOM | Graphics.RIGHT);
            default:
        }
    }

    public final void resetFrames() {
        this.frameCount = 0;
    }
}
