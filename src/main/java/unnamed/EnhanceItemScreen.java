/*
 * Shows a page for choosing a weapon or armor to enhance. The list holds the equipped items from
 * slots 0 and 1 first, then inventory items of types 9 and 10, and a detail panel below it shows
 * the selected entry. layout builds or reuses both panels and fills the list. Keys move the
 * cursor, and each move refreshes the detail panel. The select key checks the chosen item's slots
 * and then opens a list of matching enhancement definitions or shows a two-second message.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameCore;

public final class EnhanceItemScreen extends Page {
    private ItemDetailPanel detailPanel = null;
    private ListPanel itemList = null;
    /**
     * Loaded once in the constructor; the select key filters this array on every press and never
     * changes it.
     */
    private Enhancement[] enhancements = null;

    public EnhanceItemScreen() {
        super(StringTable.get(76));
        this.enhancements = AssetLoader.loadRebirthDefs();
    }

    public final void onShow() {
    }

    public final void layout() {
        // Prepare itemList
        if (this.itemList == null) {
            this.itemList = new ListPanel();
        }
        this.itemList.x = 0;
        this.itemList.y = 3;
        this.itemList.width = this.width;
        // The list leaves room for a 3-pixel top offset, the 51-pixel detail panel and one spacing
        // gap. Example: height 200 and spacing 4 give a list of 142, a divider at 145 and the
        // detail panel at y 149, ending at 200.
        this.itemList.height = this.height - 3 - 51 - PageLayout.spacing;
        this.itemList.cursorVisible = true;
        this.itemList.viewMode = 3;
        if (this.itemList != null) {
            byte[] types = new byte[]{9, 10};
            Vector found = WorldScreen.instance.findItemsOfTypes(types);

            Vector list = new Vector();
            WornItem weapon;
            // Equipped items are wrapped as one-item stacks, so every list entry has the same
            // shape that getSelectedItem casts to.
            if ((weapon = WorldScreen.instance.player.getEquipped(0)) != null) {
                list.addElement(new ItemStack(WorldScreen.instance.player.getEquipped(0), 1));
            }
            WornItem armor;
            if ((armor = WorldScreen.instance.player.getEquipped(1)) != null) {
                list.addElement(new ItemStack(WorldScreen.instance.player.getEquipped(1), 1));
            }

            if (found != null) {
                int size = found.size();
                for (int i = 0; i < size; i++) {
                    list.addElement(found.elementAt(i));
                }
            }
            this.itemList.setItems(list);
            // Keeps the old cursor but clamps it when the list has shrunk. Example: cursor 4 with
            // 3 entries becomes 2. An empty list leaves the cursor untouched.
            int cursor = this.itemList.getCursor();
            if (this.itemList.size() != 0) {
                this.itemList.setCursor(Math.min(cursor, this.itemList.size() - 1));
            }
        }
        // On the first layout the panel does not exist yet, so the refresh waits for the call at
        // the end of this method.
        if (this.detailPanel != null) {
            this.refreshDetail();
        }
        this.addWidget(this.itemList);

        // Setup detail panel
        int listBottom = 3 + this.itemList.height;
        addDivider(listBottom);
        int dy = listBottom + PageLayout.spacing;
        if (this.detailPanel == null) {
            this.detailPanel = new ItemDetailPanel();
        }
        // The panel is inset by 3 pixels on each side, which is why its width is 6 less than the
        // page.
        this.detailPanel.initLayout(3, dy, this.width - 6, 51);
        this.detailPanel.visible = true;

        this.addWidget(this.detailPanel);
        refreshDetail();
    }

    /**
     * Both panels are nulled, so layout must run again before handleKey or paint use them.
     */
    public final void onExit() {
        this.detailPanel.release();
        this.detailPanel = null;
        this.itemList.dispose();
        this.itemList = null;
    }

    public final void paint(Graphics g, int x, int y) {
        Panel.drawGradient(g, Colors.gradientColors[0], Colors.gradientColors[1], x, y, this.width, this.height);
        super.paintChildren(g, x, y);
        super.paintOverlay(g, x, y);
    }

    /**
     * An empty list gives null, which makes refreshDetail blank the panel instead of calling
     * getSelected.
     */
    private ItemStack getSelectedItem() {
        if (this.itemList.size() == 0) {
            return null;
        }
        return (ItemStack) this.itemList.getSelected();
    }

    private void refreshDetail() {
        ItemStack stack;
        if ((stack = getSelectedItem()) == null) {
            this.detailPanel.setItem(null);
            this.detailPanel.setText(null);
            return;
        }
        // The text is cleared only when the list is empty. A stack with a null item leaves the
        // previous item on show.
        if (stack.item != null) {
            this.detailPanel.setItem(stack.item);
        }
    }

    public final boolean handleKey(int keyCode, int action) {
        switch (keyCode) {
            // Keys 2, 5 and 8 move up, select and move down; any other key is ignored, and
            // false is always returned.
            case Canvas.KEY_NUM2:
                this.itemList.moveUp();
                refreshDetail();
                break;
            case Canvas.KEY_NUM5:
                ItemStack stack;
                if (this.itemList.size() > 0
                        && (stack = getSelectedItem()) != null) {
                    int length = enhancements.length;
                    // Selected items that are not Enhanceable do nothing.
                    if (stack.item instanceof Enhanceable) {
                        Enhanceable enhanceable = (Enhanceable) stack.item;
                        StringBuffer buffer = new StringBuffer();
                        // The checks run in a fixed order: an item with no slots, then an item
                        // with every slot filled, then an item with no fitting definitions. Each
                        // case builds its message from string-table entries.
                        if (enhanceable.getSlotCount() == 0) {
                            buffer.append(stack.item.getName());
                            buffer.append(" ");
                            buffer.append(StringTable.get(71));
                            buffer.append(StringTable.get(76));
                            buffer.append("! ");
                            new MessagePopup(buffer.toString(), 2000L).runLoop();
                        } else if (enhanceable.isFull()) {
                            buffer.append(stack.item.getName());
                            buffer.append(" ");
                            buffer.append(StringTable.get(76));
                            buffer.append(StringTable.get(69));
                            buffer.append("! ");
                            new MessagePopup(buffer.toString(), 2000L).runLoop();
                        } else {
                            Vector candidates = new Vector();
                            for (int idx = 0; idx < length; idx++) {
                                // A definition fits when its type equals the item's slot type and
                                // its level is no higher than the item's maximum level. Example: a
                                // maximum level of 3 accepts levels 1 to 3 of the matching type.
                                if (this.enhancements[idx].getType() == enhanceable.getSlotType() && enhanceable.getMaxLevel() >= this.enhancements[idx].getLevel()) {
                                    candidates.addElement(this.enhancements[idx]);
                                }
                            }
                            if (candidates.isEmpty()) {
                                buffer.append(StringTable.get(76));
                                buffer.append(StringTable.get(32));
                                buffer.append("! ");
                                new MessagePopup(buffer.toString(), 2000L).runLoop();
                            } else {
                                buffer.append(stack.item.getName());
                                buffer.append(" ");
                                buffer.append(StringTable.get(76));
                                // The title is the item name followed by the page title. The list
                                // screen gets the item itself and only the filtered definitions.
                                EnhancementListScreen listScreen = new EnhancementListScreen(buffer.toString(), stack.item, candidates);
                                new LabelPanel(listScreen, GameCore.panelX, GameCore.panelY, GameCore.panelWidth, GameCore.panelHeight).runLoop();
                            }
                        }
                    }
                }
                break;
            case Canvas.KEY_NUM8:
                this.itemList.moveDown();
                refreshDetail();
                break;
        }
        return false;
    }
}
