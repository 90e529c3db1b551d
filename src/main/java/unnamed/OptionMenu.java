package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen with a two-row menu: the first row calls
 * {@link LoadingScreen#showSelectMenu()}, the second closes the screen.
 */
public final class OptionMenu extends Page {

  private InfoTable menu = new InfoTable();

  public OptionMenu() {
    super(StringTable.get(132));
  }

  /** Sizes the menu to the screen and adds its two rows. */
  public final void layout() {
    menu.x = 3;
    menu.y = 3;
    menu.width = width - 6;
    menu.height = height - 6;
    menu.addItem(StringTable.get(118), null);
    menu.addItem(StringTable.get(119), null);
    addWidget(menu);
  }

  public final void paint(Graphics g, int offX, int offY) {
    super.paintChildren(g, offX, offY);
  }

  /**
   * Keys 2 / 8 move the menu cursor; 5 runs the selected row. Returns
   * {@code true} when the second row is chosen, so the screen closes.
   */
  public final boolean handleKey(int key, int held) {
    switch (key) {
      case Canvas.KEY_NUM2:
        menu.moveUp();
        break;

      case Canvas.KEY_NUM5: {
        // The selected row is identified by its text.
        String rowText;
        // The selection is matched by row text, so the rows must keep texts 118 and 119 as their
        // labels.
        if ((rowText = menu.getSelectedText()) != null) {
          if (rowText.equals(StringTable.get(118))) {
            // The screen stays open after the select menu is shown, because this case returns
            // false.
            LoadingScreen.showSelectMenu();
            // The rows are matched by their text, so they are rebuilt in the new language.
            menu.clear();
            layout();
          } else if (rowText.equals(StringTable.get(119))) {
            return true;
          }
        }
        return false;
      }

      case Canvas.KEY_NUM8:
        menu.moveDown();
        break;

      default:
        break;
    }
    return false;
  }

  public final void onShow() {
  }

  public final void onExit() {
  }
}
