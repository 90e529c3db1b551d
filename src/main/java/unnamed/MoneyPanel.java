/*
 * Shows the player's money in a panel: a frame image near the top, then the money icon with the
 * amount beside it near the bottom. The icon is loaded in onShow and dropped in onExit, so paint
 * works only between those calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoneyPanel extends Page
{
    private Image moneyIcon = null;

    public MoneyPanel()
    {
        super("");
    }

    public final void layout()
    {
    }

    public final void onExit()
    {
        moneyIcon = null;
    }

    public final void onShow()
    {
        moneyIcon = DrawUtil.loadImage("/money.png");
    }

    /**
     * onShow must have run first; until then moneyIcon is null and painting would throw.
     */
    public final void paint(Graphics g, int x, int y)
    {
        Panel.fillRect(g, Colors.panelColor, x, y, width, height);
        // The subtraction binds before the shift, so the offset is half of the panel width minus
        // the image width, which centers the frame.
        Panel.drawImageIfPresent(g, Panel.frameImage, x + (width - Panel.frameImage.getWidth() >> 1), y + 20, Graphics.TOP | Graphics.LEFT);
        int iconY = y + (height - 3 - moneyIcon.getHeight());
        // The icon's left edge sits at the panel's horizontal middle, and the VCENTER anchor puts
        // its middle at iconY.
        g.drawImage(moneyIcon, x + (width / 2), iconY, Graphics.LEFT | Graphics.VCENTER);
        DrawUtil.drawNumber(g, AssetLoader.fontImage, AssetLoader.fontSize, WorldScreen.instance.player.getMoney(), x + (width / 2 + moneyIcon.getWidth()) + 2, iconY, Graphics.LEFT | Graphics.VCENTER);
        Panel.drawFramedBorder(g, Colors.frameColors, x, y, width, height);
    }

    public final boolean handleKey(int key, int held)
    {
        return false;
    }
}
