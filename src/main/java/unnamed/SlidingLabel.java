/*
 * Animates one line of text in timed phases: it slides from its start X to the screen center,
 * waits a given number of frames, then slides left off the screen, after which it is finished and
 * draws nothing. update must be called every frame to advance the phases, which are timed against
 * WorldScreen.frame; draw paints the current position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameCore;

public final class SlidingLabel
{
    private int posX;
    private int posY;
    private int targetX;
    private String text = null;
    private boolean finished = false;
    private boolean highlighted = false;
    private int textWidth = 0;
    private int phase = 1;
    private int phaseStart = 0;
    private int pauseTicks = 10;
    private int stepTicks = 2;

    public SlidingLabel(String text, int startX, int startY, int delay, boolean highlighted)
    {
        this.posX = startX;
        this.posY = startY;
        this.text = text;
        this.pauseTicks = delay;
        this.highlighted = highlighted;
        textWidth = DrawUtil.defaultFont.stringWidth(text);
        targetX = GameCore.centerX;
    }

    public final void update()
    {
        switch (phase)
        {
            // Phase 1 only records the start frame, so the first movement comes at least stepTicks
            // frames after the first update.
            case 1:
                phaseStart = WorldScreen.frame;
                phase = 2;
                break;
            case 2:
            {
                int nowTicks = WorldScreen.frame;
                if (nowTicks - phaseStart >= stepTicks)
                {
                    posX = DrawUtil.approach(posX, targetX);
                    phaseStart = nowTicks;
                }
                if (posX == targetX)
                {
                    phase = 3;
                    phaseStart = nowTicks;
                }
                break;
            }
            case 3:
            {
                if (WorldScreen.frame - phaseStart >= pauseTicks)
                {
                    phase = 4;
                    // The text is centered on posX, so ending at minus half its width puts its
                    // right edge at x 0; for a width of 60 the target is -30, and the text spans
                    // -60 to 0.
                    targetX = -textWidth >> 1;
                }
                break;
            }
            case 4:
            {
                if (!finished)
                {
                    int nowTicks = WorldScreen.frame;
                    if (nowTicks - phaseStart >= stepTicks)
                    {
                        posX = DrawUtil.approach(posX, targetX);
                        phaseStart = nowTicks;
                    }
                    if (posX == targetX)
                    {
                        finished = true;
                        // The text is cleared once finished; draw returns early before it would
                        // draw a null string.
                        text = null;
                    }
                }
                break;
            }
        }
    }

    public final void draw(Graphics graphics)
    {
        if (finished)
        {
            return;
        }
        // 16777215 is 0xFFFFFF, white in the RGB value that setColor takes.
        int color = 16777215;
        if (highlighted)
        {
            color = Colors.highlightColor;
        }
        graphics.setColor(color);
        int[] savedClip = DrawUtil.saveClip(graphics);
        // The clip leaves a 4-pixel margin at each side and a 20-pixel band starting at posY.
        graphics.setClip(4, posY, GameCore.screenWidth - 8, 20);
        graphics.drawString(text, posX, posY, Graphics.TOP | Graphics.HCENTER);
        DrawUtil.restoreClip(graphics, savedClip);
    }

    public final boolean isFinished()
    {
        return finished;
    }
}
