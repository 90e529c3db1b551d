package unnamed;

import java.util.Vector;

import game.GameCore;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Container with a tab strip along the top. Each tab is a {@link Page}
 * page. Confirming a tab opens that page below the strip. The page passed to
 * the constructor is shown there while no tab page is open.
 */
public final class PageCarousel extends Panel {

  // Width of one tab slot in the header strip.
  private static int slotWidth = GameCore.screenWidth / 5;
  private Image image = null;
  // Index of the highlighted tab.
  private int selected = 0;
  // Horizontal distance between neighbouring tab slots.
  private int step = 0;
  private Vector pages = new Vector();
  // Page shown below the strip while no tab page is open; set by the constructor.
  private Page current = null;
  // True while the selected tab page is open and receives the keys.
  private boolean active = false;

  /**
   * Only the page passed here gets a stored reference; tab pages are added later with addTab.
   */
  public PageCarousel(Page page, int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    current = page;
    // The page keeps the 20-pixel tab strip as its header and gets the rest of the height.
    page.headerHeight = 20;
    page.width = width;
    page.height = height - page.headerHeight;
    page.owner = this;
    page.layout();
    // initialIndex is set to 2 without any local use here.
    initialIndex = 2;
  }

  /**
   * Adds {@code page} as a tab and sizes it to the area below the strip.
   * A {@code null} page is ignored.
   */
  public final void addTab(Page page) {
    if (page == null) {
      return;
    }
    page.headerHeight = 20;
    page.width = width;
    page.height = height - page.headerHeight;
    page.owner = this;
    page.layout();
    pages.addElement(page);
    // Both branches reset step from the current tab count, so it always matches the latest
    // addTab.
    if (pages.size() == 1) {
      // A single tab: the step is the full strip width.
      step = width;
      return;
    }
    // Several tabs: spread the remaining slots over the strip width.
    step = (width - slotWidth) / (pages.size() - 1);
  }

  /**
   * Paints the background, the tab strip and, below it, either the open tab
   * page or the default page.
   */
  public final void paint(Graphics g, int offX, int offY) {
    // The gradient covers only the area below the 20-pixel strip; the slots paint over the strip
    // itself.
    Panel.drawGradient(g, Colors.gradientColors[0], Colors.gradientColors[1],
        offX, offY + 20, width, height - 20);
    int w = width;
    int sel = selected;
    int baseX = offX;
    int baseY = offY;
    int n = pages.size();
    if (n != 0) {
      int size = pages.size();
      // A step smaller than a slot means the slots would overlap, so they are right-aligned and
      // fanned out by step.
      if (step < slotWidth) {
        // Slots overlap: draw the other tabs right to left, then the
        // selected one last so it lies on top.
        for (int i = size - 1; i >= 0; i--) {
          if (sel != i) {
            // The last tab ends at the right edge: for i = size - 1 the slot x is baseX + w -
            // slotWidth, and each earlier tab sits step pixels further left.
            drawSlot(g, (Page) pages.elementAt(i),
                baseX + w - (size - 1 - i) * step - slotWidth,
                baseY, slotWidth, 20, false);
          }
        }
        drawSlot(g, (Page) pages.elementAt(sel),
            baseX + w - (size - 1 - sel) * step - slotWidth,
            baseY, slotWidth, 20, true);
      } else {
        // Slots fit side by side: lay them out left to right.
        for (int i = 0; i < size; i++) {
          Page page = (Page) pages.elementAt(i);
          int slotX = baseX + i * slotWidth;
          if (sel == i) {
            drawSlot(g, page, slotX, baseY, slotWidth, 20, true);
          } else {
            drawSlot(g, page, slotX, baseY, slotWidth, 20, false);
          }
        }
      }
      // The border is drawn after every slot so it stays on top of them.
      Panel.drawDefaultBorder(g, baseX, baseY, width, 20);
    }
    if (active) {
      // The open tab page occupies the area below the strip.
      Page page = (Page) pages.elementAt(selected);
      page.paint(g, offX, offY + 20);
      return;
    }
    if (current != null) {
      current.paint(g, offX, offY + 20);
    }
  }

  /**
   * Key handler. Returns {@code true} when the container should close: when
   * it has no tabs, or on key -7 while no tab page is open.
   *
   * <p>While a tab page is open, key -7 closes it (for a {@link BagScreen}
   * only when its {@code active} flag is set) and other keys go to the page.
   * Otherwise keys 4 / 6 move the highlight and 5 opens the highlighted page.</p>
   */
  public final boolean handleKey(int key, int held) {
    if (pages.size() == 0) {
      return true;
    }
    // selected stays in 0..size - 1 because both move keys wrap with a modulo, so this lookup
    // cannot go past the end.
    Page page = (Page) pages.elementAt(selected);
    if (key == -7 && !active) {
      return true;
    }
    if (active) {
      if (key == -7) {
        // For a BagScreen whose active flag is false, -7 falls through to the page's own handler
        // instead of closing it.
        if (!(page instanceof BagScreen)) {
          page.onExit();
          // The default page is shown again whenever a tab page closes, matching the onExit call
          // made when a tab opens.
          current.onShow();
          active = false;
          return false;
        }
        if (((BagScreen) page).active) {
          page.onExit();
          current.onShow();
          active = false;
          return false;
        }
      }
      return page.handleKey(key, held);
    }
    switch (key) {
      case Canvas.KEY_NUM4:
        // Adding size before the modulo keeps the index non-negative: with 4 tabs, index 0 moves
        // to (0 - 1 + 4) % 4 = 3.
        selected = (selected - 1 + pages.size()) % pages.size();
        break;
      case Canvas.KEY_NUM6:
        selected = (selected + 1) % pages.size();
        break;
      case Canvas.KEY_NUM5:
        // The pet page cannot open without a pet; show a message instead.
        if (page instanceof PetScreen && WorldScreen.instance.pet == null) {
          StringBuffer sb = new StringBuffer();
          sb.append(StringTable.get(72));
          sb.append(StringTable.get(59));
          sb.append(StringTable.get(37));
          sb.append("! ");
          new MessagePopup(sb.toString(), 2000L).runLoop();
        } else {
          active = true;
          // The default page is hidden and the tab page shown in this order, which is reversed
          // when the tab page closes.
          current.onExit();
          page.onShow();
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Paints one tab slot: the slot background, an inner highlight for the
   * selected tab, and the page icon or, without one, its title (yellow when
   * selected, white otherwise).
   */
  private static void drawSlot(Graphics g, Page page,
      int x, int y, int width, int height, boolean selectedSlot) {
    // The background fill is always 20 pixels high, whatever height is passed in.
    DrawUtil.fillRectColor(g, Colors.slotColors[0], x, y, width, 20);
    if (page == null) {
      return;
    }
    int centerX = x + width / 2;
    if (selectedSlot) {
      DrawUtil.fillRectColor(g, Colors.slotColors[1], x + 2, y + 2, width - 4, 18);
      if (page.icon != null) {
        // The icon is centred both ways on the slot centre, 10 pixels below the top.
        g.drawImage(page.icon, centerX, y + 10, Graphics.HCENTER | Graphics.VCENTER);
      } else {
        TextDraw.drawText(g, 0, 0xFFFF00, page.title, centerX,
            y + 10 - DrawUtil.lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
      }
    } else if (page.icon != null) {
      g.drawImage(page.icon, centerX, y + 10, Graphics.HCENTER | Graphics.VCENTER);
    } else {
      TextDraw.drawText(g, 0, 0xFFFFFF, page.title, centerX,
          y + 10 - DrawUtil.lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /** Activates this container and shows {@link #current}. */
  public final void refresh() {
    super.refresh();
    current.onShow();
  }

}
