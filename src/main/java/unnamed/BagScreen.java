/*
 * Shows the player's inventory as a page with a tab row, an item grid and a detail panel, and runs
 * the menus that act on the chosen stack. The selected tab decides which item types reloadItems
 * gathers from WorldScreen into the shared items Vector that the grid displays, and updateInfo
 * copies the grid's selection into the detail panel after each change. The active flag splits
 * input: while it is true the number keys switch tabs, and while it is false they move the grid
 * cursor and key 5 opens a choice box whose chosen text picks the action. layout sizes the
 * widgets, and onShow loads the tab icons that paint needs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameCore;

public final class BagScreen extends Page implements GameConstants {

    /**
     * True while the tab row has focus: keys 4 and 6 then switch tabs, and paint adds the focus
     * tint to the selected tab. False hands the direction keys and key 5 to the grid.
     */
    public boolean active = true;
    /**
     * Rebuilt from scratch by reloadItems on every tab change and every onShow. The same Vector
     * is then handed to the grid through setItems.
     */
    private Vector items = new Vector();       // currently displayed items
    private ItemGrid grid = new ItemGrid();
    /**
     * Shown only while the grid has focus; handleKey toggles visible together with grid.cursorOn.
     */
    public ItemDetailPanel detailView = new ItemDetailPanel();
    /**
     * Index into both tabs and icons; handleKey wraps it within 0 to tabs.length - 1.
     */
    private int tabIndex = 0;

    /**
     * Set only when key 5 is pressed in grid mode; buildMenuOptions and unequipSelected read this
     * field rather than asking the grid again.
     */
    private Object selected = null;  // the grid's current selection
    private int tabWidth = 0;
    private int tabHeight = 0;
    /**
     * Four tab icons loaded by onShow and dropped by onExit; an entry is null when the pack has no
     * such image, and paint skips null entries.
     */
    private Image[] icons = null;
    /**
     * Tabs are told apart by comparing these label texts with StringTable entries, not by index,
     * so if two labels were equal the first matching branch in reloadItems and handleKey would
     * win.
     */
    private String[] tabs = {
            StringTable.get(39),
            StringTable.get(43),
            StringTable.get(46),
            StringTable.get(45)
    };

    public BagScreen() {
        super(DrawUtil.loadImage("/m_bag.png"));
    }

    /**
     * Order matters here. The grid is sized first and then filled; after that the top offset moves
     * down so the detail panel sits in the last 51 pixels. tabWidth splits the inner width evenly
     * across the tabs, so a 176-wide screen gives (176 - 6) / 4 = 42 pixels per tab.
     */
    public final void layout() {
        // The first divider sits under the 20-pixel tab row, and the grid starts one spacing below
        // it.
        addDivider(20);
        int y = 20 + PageLayout.spacing;
        int gridWidth = width - 6;
        // Leaves a 3-pixel bottom gap and 51 pixels for the detail panel, e.g. height 208 with
        // spacing 2 gives y = 22 and gridHeight = 208 - 22 - 3 - 51 = 132.
        int gridHeight = height - y - 3 - 51;
        grid.x = 3;
        grid.y = y;
        grid.width = gridWidth;
        grid.height = gridHeight;
        // The outer size is replaced by the inner size with the margin taken off both sides, e.g.
        // a margin of 2 turns a width of 170 into 166.
        grid.width = gridWidth - (grid.margin << 1);
        grid.height = gridHeight - (grid.margin << 1);
        // A visible scroll bar takes another 6 pixels of width.
        if (grid.showScrollBar) {
            grid.width -= 6;
        }
        // Fills the grid before it is added; reloadItems also calls updateInfo, which reads the
        // grid selection and writes to detailView.
        reloadItems();
        addWidget(grid);
        // With height 208 and spacing 2 the divider lands at 155 and the detail panel at 157, so
        // the panel ends exactly at the bottom edge.
        int dividerY = height - 51 - PageLayout.spacing;
        addDivider(dividerY);
        int detailY = dividerY + PageLayout.spacing;
        detailView.initLayout(3, detailY, width - 6, 51);
        addWidget(detailView);
        updateInfo();
        // tabHeight is not set here. It comes from the first icon in onShow, so tabs draw with
        // zero height until onShow has run.
        tabWidth = (width - 6) / tabs.length;
    }

    private void reloadItems() {
        // Empties the Vector in place; the grid holds this same Vector, so the grid is also empty
        // until setItems runs below.
        items.removeAllElements();
        // Reset so that cell locking only applies when the id 98 entry is actually added below.
        grid.overflow = 0;

        // When the world allows it, entry 98 is put first as a one-off stack on every tab except
        // the StringTable 45 one. overflow 6 makes the grid lock the cells after the first six.
        if (!WorldScreen.highRes && !tabs[tabIndex].equals(StringTable.get(45))) {
            Item item = AssetLoader.getResolvedObject(98);
            // A null lookup adds nothing and leaves overflow at 0.
            if (item != null) {
                ItemStack stack = new ItemStack(item, 1);
                items.addElement(stack);
                grid.overflow = 6;
            }
        }

        // Each tab label maps to item types gathered from WorldScreen: entry 39 to type 1, entry
        // 43 to types 9, 10 and 7 in that order, entry 45 to type 2 and entry 46 to type 3.
        if (tabs[tabIndex].equals(StringTable.get(39))) {
            // This local Vector shadows the field; the loop copies its elements into this.items.
            Vector items = WorldScreen.instance.findItemsOfType(1);
            int n = items.size();
            for (int i = 0; i < n; i++) {
                this.items.addElement(items.elementAt(i));
            }
        } else if (tabs[tabIndex].equals(StringTable.get(43))) {
            Vector items = WorldScreen.instance.findItemsOfType(9);
            // Only the entry 43 tab is sorted, one group at a time, so within each type the stacks
            // run in ascending id while the groups keep the order 9, 10, 7.
            sortItems(items);
            int n = items.size();
            for (int i = 0; i < n; i++) {
                this.items.addElement(items.elementAt(i));
            }
            items = WorldScreen.instance.findItemsOfType(10);
            sortItems(items);
            n = items.size();
            for (int i = 0; i < n; i++) {
                this.items.addElement(items.elementAt(i));
            }
            items = WorldScreen.instance.findItemsOfType(7);
            sortItems(items);
            n = items.size();
            for (int i = 0; i < n; i++) {
                this.items.addElement(items.elementAt(i));
            }
        } else if (tabs[tabIndex].equals(StringTable.get(45))) {
            Vector items = WorldScreen.instance.findItemsOfType(2);
            int n = items.size();
            for (int i = 0; i < n; i++) {
                this.items.addElement(items.elementAt(i));
            }
        } else if (tabs[tabIndex].equals(StringTable.get(46))) {
            Vector items = WorldScreen.instance.findItemsOfType(3);
            int n = items.size();
            for (int i = 0; i < n; i++) {
                this.items.addElement(items.elementAt(i));
            }
        }

        // The grid gets the rebuilt Vector, and then updateInfo refreshes the detail panel for the
        // grid's new selection.
        grid.setItems(this.items);
        updateInfo();
    }

    /**
     * Bubble sort by ascending item id: each pass walks from the end toward i0 and swaps
     * neighbours whose later id is strictly smaller, so equal ids keep their order. For ids 5, 2,
     * 9 the first pass swaps 2 and 5 to give 2, 5, 9, and the second pass changes nothing. Every
     * element must be an ItemStack with a non-null item.
     */
    private static void sortItems(Vector items) {
        if (items.isEmpty()) {
            return;
        }
        int n = items.size();
        for (int i0 = 1; i0 < n; i0++) {
            for (int i1 = n - 1; i1 >= i0; i1--) {
                ItemStack itemStack1 = (ItemStack) items.elementAt(i1);
                ItemStack itemStack0 = (ItemStack) items.elementAt(i1 - 1);
                if (itemStack1.item.getItemId() < itemStack0.item.getItemId()) {
                    items.setElementAt(itemStack1, i1 - 1);
                    items.setElementAt(itemStack0, i1);
                }
            }
        }
    }

    /**
     * Tabs are drawn in layers. All tabs get the base colour and the unselected icons; then the
     * selected tab is overdrawn with the highlight, then the focus tint while the tab row has
     * focus, and its icon goes last so it stays on top. icons must be loaded by onShow before
     * this runs.
     */
    public final void paint(Graphics g, int x, int y) {
        // Clears the whole page area before the tabs are layered on top.
        DrawUtil.fillRectColor(g, Colors.panelColor, x, y, width, height);
        int anchor = Graphics.TOP | Graphics.LEFT;
        int tabX = x + 3;
        int i = 0;
        while (i < tabs.length) {
            DrawUtil.fillRectColor(g, Colors.tabColors[0], tabX, y + 3, tabWidth, tabHeight);
            // Icons are centred in their tab, e.g. a 42-pixel tab with a 20-pixel icon puts the
            // icon 11 pixels in.
            if (i != tabIndex && icons[i] != null) {
                g.drawImage(icons[i], tabX + (tabWidth - icons[i].getWidth() >> 1), y + 3 + (tabHeight - icons[i].getHeight() >> 1), anchor);
            }
            ++i;
            tabX += tabWidth;
        }
        // The selected tab's left edge is x + 3 + tabWidth * tabIndex, e.g. x + 87 for tab 2 at a
        // width of 42.
        DrawUtil.fillRectColor(g, Colors.tabColors[1], x + 3 + tabWidth * tabIndex, y + 3, tabWidth, tabHeight);
        if (active) {
            DrawUtil.fillRectColor(g, Colors.tabFocusColor, x + 3 + tabWidth * tabIndex, y + 3, tabWidth, tabHeight);
        }
        if (icons[tabIndex] != null) {
            g.drawImage(icons[tabIndex], x + 3 + tabWidth * tabIndex + (tabWidth - icons[tabIndex].getWidth() >> 1), y + 3 + (tabHeight - icons[tabIndex].getHeight() >> 1), anchor);
        }
        // The children added in layout are painted after the tabs, and the overlay is painted
        // last.
        super.paintChildren(g, x, y);
        paintOverlay(g, x, y);
    }


    /**
     * Every path returns false; what a key does depends only on active and, in grid mode, on the
     * current tab.
     */
    public final boolean handleKey(int key, int held) {
        if (active) {
            switch (key) {
                case Canvas.KEY_NUM4:
                    // Adding tabs.length keeps the left neighbour non-negative, so tab 0 wraps to
                    // (0 - 1 + 4) % 4 = 3.
                    tabIndex = (tabIndex - 1 + tabs.length) % tabs.length;
                    reloadItems();
                    return false;
                case Canvas.KEY_NUM6:
                    // Tab 3 wraps to (3 + 1 + 4) % 4 = 0.
                    tabIndex = (tabIndex + 1 + tabs.length) % tabs.length;
                    reloadItems();
                    return false;
                case Canvas.KEY_NUM8:
                // Key 8 or 5 moves focus into the grid, showing its cursor and the detail panel.
                case Canvas.KEY_NUM5:
                    active = false;
                    grid.cursorOn = true;
                    detailView.visible = true;
                    return false;
            }
            return false;
        }
        switch (key) {
            // Key code -7 returns focus to the tab row, hides the cursor and the detail panel, and
            // clears the panel's item.
            case -7:
                active = true;
                grid.cursorOn = false;
                detailView.visible = false;
                detailView.setItem(null);
                return false;
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                // Direction keys move the grid cursor, and the detail panel follows the new
                // selection.
                grid.handleKey(key);
                updateInfo();
                return false;
            case Canvas.KEY_NUM5:
                // The selection is kept in the field so the menu helpers work on the same stack
                // after the choice box has run.
                selected = grid.getSelected();
                if (selected != null) {
                    // The id 98 entry calls PurchaseMenu.purchaseItem(8, false) instead of opening
                    // a menu, then reloads the tab and keeps grid focus.
                    if (((ItemStack) selected).item.getItemId() == 98) {
                        PurchaseMenu.purchaseItem(8, false);
                        reloadItems();
                        active = false;
                        grid.cursorOn = true;
                        detailView.visible = true;
                    } else {
                        // tcb stays null on the entry 45 tab, so key 5 does nothing there for
                        // ordinary stacks.
                        TextChoiceBox tcb = null;
                        if (tabs[tabIndex].equals(StringTable.get(39))) {
                            // Offers entries 51 and 53, then 88 or 87 depending on whether the
                            // stack sits in an auto-use slot, and then 58.
                            String[] items = buildMenuOptions();
                            tcb = new TextChoiceBox(items, 4, 1, true);
                        } else if (tabs[tabIndex].equals(StringTable.get(46))) {
                            String[] items = new String[]{
                                    StringTable.get(56),
                                    StringTable.get(58)
                            };
                            tcb = new TextChoiceBox(items, 4, 1, true);
                        } else if (tabs[tabIndex].equals(StringTable.get(43))) {
                            String[] items = new String[]{
                                    StringTable.get(43),
                                    StringTable.get(58)
                            };
                            tcb = new TextChoiceBox(items, 4, 1, true);
                        }
                        if (tcb != null) {
                            // runLoop is called before the result and the chosen text are read.
                            tcb.runLoop();
                            int choice = tcb.getResult();
                            // Only result 0 goes on; any other result ends the key press with no
                            // change.
                            if (choice == 0) {
                                String cmd = tcb.getSelectedText();
                                // The chosen label is matched against StringTable entries, so each
                                // branch runs only when its entry was offered; no branch matches
                                // entry 58, so choosing it changes nothing.
                                if (cmd.equals(StringTable.get(51))) {
                                    if (selected != null && selected instanceof ItemStack) {
                                        ItemStack toUse = (ItemStack) selected;
                                        // The confirmation box shows the player's name, then HP
                                        // and MP as current/max, e.g. 80/100.
                                        if (toUse.item instanceof ConsumableItem && WorldScreen.instance.player != null) {
                                            PlayerState player = WorldScreen.instance.player;
                                            StringBuffer sb = new StringBuffer();
                                            sb.append(player.name);
                                            sb.append("\n");
                                            sb.append(StringTable.get(13));
                                            sb.append(":");
                                            sb.append(player.getHp());
                                            sb.append("/");
                                            sb.append(player.getMaxHp());
                                            sb.append("\n");
                                            sb.append(StringTable.get(14));
                                            sb.append(":");
                                            sb.append(player.getMp());
                                            sb.append("/");
                                            sb.append(player.getMaxMp());
                                            TextChoiceBox prompt = new TextChoiceBox(new String[]{sb.toString()}, 4, 1, true);
                                            prompt.runLoop();
                                            if (prompt.getResult() == 0) {
                                                ConsumableItem cons = (ConsumableItem) toUse.item;
                                                sb.delete(0, sb.length());
                                                // Use is refused with a message when the item has a
                                                // positive value for effect 20 or 30 while HP is
                                                // already at maximum; the inner test applies the
                                                // same rule to effects 21 and 31 and MP. For
                                                // example, a value of 50 for effect 20 with HP at
                                                // 100/100 makes the outer test false and shows the
                                                // HP message.
                                                if ((cons.getEffectValue((short) 20) <= 0 && cons.getEffectValue((short) 30) <= 0)
                                                        || player.getHp() != player.getMaxHp()) { // max HP
                                                    if ((cons.getEffectValue((short) 21) <= 0 && cons.getEffectValue((short) 31) <= 0)
                                                            || player.getMp() != player.getMaxMp()) { // mp
                                                        ((ConsumableItem) toUse.item).applyEffects(WorldScreen.instance.player, false);
                                                        // The count drops after the effects are applied; at
                                                        // zero the stack leaves the world's item slots, its
                                                        // key binding and the player.
                                                        toUse.count--;
                                                        if (toUse.count <= 0) {
                                                            WorldScreen.instance.removeItemSlot(toUse);
                                                            WorldScreen.unbindObject(selected);
                                                            player.removeItem(toUse);
                                                        }
                                                        // updateInfo also takes an emptied stack out of the
                                                        // grid, because it removes the selection when the
                                                        // count is zero or less.
                                                        updateInfo();
                                                    } else {
                                                        sb.append(player.name);
                                                        // "#ff0000" turns the text red; the "#" after it starts
                                                        // no colour code, so the default colour comes back.
                                                        sb.append("#ff0000");
                                                        // Same message shape as the HP case below but with
                                                        // entry 14; the popup stays for 2000 milliseconds.
                                                        sb.append(StringTable.get(14));
                                                        sb.append(StringTable.get(69));
                                                        sb.append("#");
                                                        sb.append("!");
                                                        sb.append(StringTable.get(71));
                                                        sb.append(StringTable.get(51));
                                                        sb.append("!");
                                                        new MessagePopup(sb.toString(), 2000L).runLoop();
                                                    }
                                                } else {
                                                    sb.append(player.name);
                                                    sb.append("#ff0000");
                                                    sb.append(StringTable.get(13));
                                                    sb.append(StringTable.get(69));
                                                    sb.append("#");
                                                    sb.append("!");
                                                    sb.append(StringTable.get(71));
                                                    sb.append(StringTable.get(51));
                                                    sb.append("!");
                                                    new MessagePopup(sb.toString(), 2000L).runLoop();
                                                }
                                            }
                                        }
                                    }
                                } else if (cmd.equals(StringTable.get(87))) {
                                    if (selected instanceof ItemStack) {
                                        ItemStack stack = (ItemStack) selected;
                                        if (stack.item instanceof ConsumableItem) {
                                            // Only consumables reach the auto-use slot picker.
                                            runSlotPicker(stack);
                                        }
                                    }
                                } else if (cmd.equals(StringTable.get(88))) {
                                    unequipSelected();
                                } else if (cmd.equals(StringTable.get(53))) {
                                    // The first option, entry 0, unbinds the object; the others
                                    // bind it to prompt.getSelected() - 1, so choosing 3 at
                                    // position 2 calls bindObject(1, selected).
                                    if (selected != null && selected instanceof Usable) {
                                        String[] items = new String[]{
                                                StringTable.get(0),
                                                "1",
                                                "3",
                                                "7",
                                                "9",
                                                "*",
                                                "#"
                                        };
                                        TextChoiceBox prompt = new TextChoiceBox(items, 4, 1, true);
                                        prompt.runLoop();
                                        if (prompt.getResult() == 0) {
                                            String slotLabel = prompt.getSelectedText();
                                            if (slotLabel.equals(StringTable.get(0))) {
                                                WorldScreen.unbindObject(selected);
                                            } else {
                                                int index = prompt.getSelected();
                                                WorldScreen.bindObject(index - 1, selected);
                                            }
                                        }
                                    }
                                } else if (cmd.equals(StringTable.get(55))) {
                                    if (selected != null && selected instanceof ExpBearer && selected instanceof ItemStack) {
                                        // Without a pet only a message is shown.
                                        if (WorldScreen.instance.pet == null) {
                                            StringBuffer sb = new StringBuffer();
                                            sb.append(StringTable.get(59));
                                            sb.append(StringTable.get(37));
                                            sb.append("!");
                                            new MessagePopup(sb.toString(), 2000L).runLoop();
                                        } else {
                                            Pet pet = WorldScreen.instance.pet;
                                            StringBuffer sb = new StringBuffer();
                                            sb.append(pet.name);
                                            sb.append(": ");
                                            sb.append(StringTable.get(62));
                                            sb.append(" ");
                                            sb.append(pet.getMoveSpeed());
                                            sb.append("\n");
                                            sb.append(StringTable.get(38));
                                            sb.append(": ");
                                            sb.append(pet.getLevel());
                                            sb.append(" / ");
                                            sb.append(pet.getExpToNextLevel());
                                            TextChoiceBox prompt = new TextChoiceBox(new String[]{sb.toString()}, 4, 1, true);
                                            prompt.runLoop();
                                            int opt = prompt.getResult();
                                            if (opt == 0) {
                                                // A pet whose move speed is 30 or more gets a
                                                // message and no experience, the same limit that
                                                // FeedScreen.useItem applies.
                                                if (pet.getMoveSpeed() >= 30) {
                                                    sb.delete(0, sb.length());
                                                    sb.append(StringTable.get(37));
                                                    sb.append(StringTable.get(62));
                                                    sb.append(StringTable.get(69));
                                                    sb.append("!");
                                                    new MessagePopup(sb.toString(), 2000L).runLoop();
                                                } else {
                                                    ItemStack stack = (ItemStack) selected;
                                                    if (selected instanceof ExpBearer) {
                                                        // ItemStack.getExp returns its item's experience, or
                                                        // 0 when the item carries none.
                                                        pet.addExperience(((ExpBearer) selected).getExp());
                                                    }
                                                    // One item is used per feed; an emptied stack leaves
                                                    // the item slots and its binding.
                                                    stack.count--;
                                                    if (stack.count <= 0) {
                                                        WorldScreen.instance.removeItemSlot(stack);
                                                        WorldScreen.unbindObject(selected);
                                                    }
                                                    updateInfo();
                                                }
                                            }
                                        }
                                    }
                                } else if (cmd.equals(StringTable.get(43))) {
                                    if (selected != null && selected instanceof ItemStack) {
                                        ItemStack stack = (ItemStack) selected;
                                        PlayerState player = WorldScreen.instance.player;
                                        // The stack is placed using the grid's own cells array.
                                        player.placeItemInGrid(stack, grid.getCells());
                                        updateInfo();
                                    }
                                } else if (cmd.equals(StringTable.get(56))) {
                                    if (selected != null && selected instanceof ItemStack) {
                                        ItemStack stack = (ItemStack) selected;
                                        // Discarding removes the stack from the world's item
                                        // slots, its binding and the grid selection, whatever its
                                        // count.
                                        WorldScreen.instance.removeItemSlot(stack);
                                        WorldScreen.unbindObject(selected);
                                        grid.removeSelected();
                                        updateInfo();
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
        }
        return false;
    }

    /**
     * Returns null when nothing or a non-stack is selected; otherwise the array holds four labels:
     * entries 51 and 53, then 87 or 88, then 58.
     */
    private String[] buildMenuOptions() {
        if (selected == null) {
            return null;
        }
        if (!(selected instanceof ItemStack)) {
            return null;
        }
        ItemStack itemStack = (ItemStack) selected;

        Vector items = new Vector();
        items.addElement(StringTable.get(51));
        items.addElement(StringTable.get(53));

        int n = WorldScreen.instance.player.autoUseSlots.length;
        boolean equipped = false;
        for (int i = 0; i < n; i++) {
            // Identity comparison, so only this exact stack object counts as equipped.
            if (itemStack == WorldScreen.instance.player.autoUseSlots[i]) {
                equipped = true;
                break;
            }
        }

        if (equipped) {
            items.addElement(StringTable.get(88));
        } else {
            items.addElement(StringTable.get(87));
        }
        items.addElement(StringTable.get(58));

        if (items.isEmpty()) {
            return null;
        }
        n = items.size();
        String[] ret = new String[n];
        for (int i = 0; i < n; i++) {
            ret[i] = (String) items.elementAt(i);
        }
        return ret;
    }

    /**
     * Clears the first auto-use slot holding this very stack; if none does, nothing changes. The loop
     * is bounded by autoUseSlotLayout.length but indexes autoUseSlots; the two must be as long
     * as each other.
     */
    private void unequipSelected() {
        if (!(selected instanceof ItemStack)) {
            return;
        }
        ItemStack itemStack = (ItemStack) selected;
        // Non-consumables return without touching any slot.
        if (!(itemStack.item instanceof ConsumableItem)) {
            return;
        }
        PlayerState player = WorldScreen.instance.player;
        int n = GameConstants.autoUseSlotLayout.length;
        for (int i = 0; i < n; i++) {
            if (itemStack == player.autoUseSlots[i]) {
                player.clearAutoUseSlot(i);
                return;
            }
        }
    }

    /**
     * Runs its own frame loop over three rows until key 5 or -7 ends it. Rows 0 and 1 hold a
     * threshold percent that keys 4 and 6 change by 10, and key 5 assigns the stack to that row
     * once rightSlotForAssignment accepts it. On row 2, keys 4 and 6 call equipSlot instead, and
     * key 5 only closes the picker. Keys 2 and 8 move the cursor with wrap-around.
     */
    private void runSlotPicker(ItemStack itemStack) {
        StringBuffer sb = new StringBuffer();
        PlayerState player = WorldScreen.instance.player;
        Graphics g = GameCore.frameGraphics;
        int rh = DrawUtil.lineHeight;
        // Rows are at least 14 pixels tall so that the 14-pixel item icon fits.
        if (rh < 14) {
            rh = 14;
        }
        int width = owner.width - (Panel.borderOffsetX << 1);
        // Three rows of rh + 2 plus 6 pixels of frame, e.g. rh 14 gives 54.
        int height = (rh + 2) * 3 + 6;
        // The box is centred in the owner page.
        int x = owner.x + (owner.width - width) / 2;
        int y = owner.y + (owner.height - height) / 2;
        int visibleSlot = GameConstants.autoUseSlotLayout.length;
        // Starting percentages are read for the three slots, so autoUseSlotLayout.length must
        // be 3 to match this array and the three drawn rows.
        int[] percents = new int[]{
                player.getAutoUseThreshold(0),
                player.getAutoUseThreshold(1),
                player.getAutoUseThreshold(2)
        };
        int cursor = 0;
        int time = 0;
        while (true) {
            // time cycles from 0 to 19, so the arrow offset time >> 2 moves through 0 to 4.
            time = (time + 1) % 20;
            long now = System.currentTimeMillis();
            switch (GameCore.takeKey()) {
                case Canvas.KEY_NUM4: {
                    if (cursor == 2) {
                        equipSlot(player, cursor);
                        break;
                    }
                    adjustSlot(player, percents, cursor, -10);
                    break;
                }
                case Canvas.KEY_NUM6: {
                    if (cursor == 2) {
                        equipSlot(player, cursor);
                        break;
                    }
                    adjustSlot(player, percents, cursor, 10);
                    break;
                }
                case Canvas.KEY_NUM5: {
                    if (cursor != 2) {
                        // A mismatch shows a message and keeps the loop running.
                        if (!rightSlotForAssignment(cursor, itemStack)) {
                            break;
                        }
                        player.setQuickSlot(itemStack, cursor, percents[cursor]);
                    }
                    // Reached both after an assignment and on row 2, where nothing is assigned.
                    updateInfo();
                    return;
                }
                case -7: {
                    return;
                }
                case Canvas.KEY_NUM2: {
                    cursor = (cursor - 1 + visibleSlot) % visibleSlot;
                    // An occupied slot reloads its stored percent; an empty one keeps the value
                    // already edited here.
                    if (player.autoUseSlots[cursor] != null) {
                        percents[cursor] = player.getAutoUseThreshold(cursor);
                        break;
                    }
                    break;
                }
                case Canvas.KEY_NUM8: {
                    cursor = (cursor + 1 + visibleSlot) % visibleSlot;
                    if (player.autoUseSlots[cursor] != null) {
                        percents[cursor] = player.getAutoUseThreshold(cursor);
                        break;
                    }
                    break;
                }
            }
            Panel.drawGradient(g, Colors.frameColors[0], Colors.frameColors[1], x, y, width, height);
            int slotY = y + 3;
            int index = 0;
            while (index < visibleSlot) {
                Panel.fillRect(g, Colors.panelColor, x, slotY, width, rh);
                if (index == cursor) {
                    if (index == 2) {
                        drawSlotLabel(g, player, sb, index, x, slotY, width, rh);
                    } else if (player.autoUseSlots[index] != null) {
                        drawSlotEntry(g, player, index, x, slotY, width, rh);
                    } else {
                        int textY = slotY + (rh - DrawUtil.lineHeight >> 1);
                        // Centres the label, with 35 pixels reserved for the number and for glyph
                        // 20 after it.
                        int textX = x + (width - 35 - DrawUtil.defaultFont.stringWidth(StringTable.get(89)) >> 1);
                        if (index == 0) {
                            TextDraw.drawText(g, Colors.textColor, Colors.textOutlineColor, StringTable.get(89), textX, textY, Graphics.TOP | Graphics.LEFT);
                        } else if (index == 1) {
                            TextDraw.drawText(g, Colors.textColor, Colors.textOutlineColor, StringTable.get(90), textX, textY, Graphics.TOP | Graphics.LEFT);
                        }
                        int numberImageY = slotY + (rh - AssetLoader.whiteNumbers.getHeight() >> 1);
                        int numberX = textX + (2 + DrawUtil.defaultFont.stringWidth(StringTable.get(89)));
                        // The value returned by drawNumber is added as the advance, so glyph 20
                        // follows the digits.
                        int glyphX = numberX + DrawUtil.drawNumber(g, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, percents[index], numberX, numberImageY, Graphics.TOP | Graphics.LEFT);
                        DrawUtil.drawGlyph(g, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, 20, glyphX, numberImageY, Graphics.TOP | Graphics.LEFT);
                    }
                    // arrows on both sides of the selected row, moving with the animation counter
                    int offset = time >> 2;
                    int frameMidY = slotY + (rh - AssetLoader.arrowImage.getHeight() >> 1);
                    // As offset grows, the left arrow moves left and the mirrored right arrow
                    // moves right.
                    DrawUtil.drawWholeImage(g, AssetLoader.arrowImage, Sprite.TRANS_NONE, x + 3 + 5 - offset, frameMidY, Graphics.TOP | Graphics.LEFT);
                    DrawUtil.drawWholeImage(g, AssetLoader.arrowImage, Sprite.TRANS_MIRROR, x + width - 3 - AssetLoader.arrowImage.getWidth() - 5 + offset, frameMidY, Graphics.TOP | Graphics.LEFT);
                } else if (index == 2) {
                    drawSlotLabel(g, player, sb, index, x, slotY, width, rh);
                } else if (player.autoUseSlots[index] != null) {
                    drawSlotEntry(g, player, index, x, slotY, width, rh);
                } else {
                    int textY = slotY + (rh - DrawUtil.lineHeight >> 1);
                    int textX = x + (width - 35 - DrawUtil.defaultFont.stringWidth(StringTable.get(89)) >> 1);
                    if (index == 0) {
                        TextDraw.drawText(g, Colors.textColor, Colors.textOutlineColor, StringTable.get(89), textX, textY, Graphics.TOP | Graphics.LEFT);
                    } else if (index == 1) {
                        TextDraw.drawText(g, Colors.textColor, Colors.textOutlineColor, StringTable.get(90), textX, textY, Graphics.TOP | Graphics.LEFT);
                    }
                    int numberImageY = slotY + (rh - AssetLoader.whiteNumbers.getHeight() >> 1);
                    int numberX = textX + (2 + DrawUtil.defaultFont.stringWidth(StringTable.get(89)));
                    int glyphX = numberX + DrawUtil.drawNumber(g, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, percents[index], numberX, numberImageY, Graphics.TOP | Graphics.LEFT);
                    DrawUtil.drawGlyph(g, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, 20, glyphX, numberImageY, Graphics.TOP | Graphics.LEFT);
                }
                ++index;
                slotY += rh + 2;
            }
            Panel.drawFramedBorder(g, Colors.borderColors, x, y, width, height);
            GameCore.instance.flushGraphics();
            long elapsed = System.currentTimeMillis() - now;
            // Each frame aims at 55 milliseconds: 20 ms of work sleeps 35, while 60 ms of work
            // still sleeps the minimum of 5.
            long remaining = 55 - elapsed;
            if (remaining < 5) {
                remaining = 5;
            }
            DrawUtil.sleep(remaining);
        }
    }

    /**
     * Steps the percent by delta, passes it through DrawUtil.clamp with 90 and 10, and casts it to
     * byte; e.g. 50 with delta 10 becomes 60 before clamping. When the slot is occupied, the
     * result of the player's setAutoUseThreshold replaces the local value, so the row shows what
     * the player stored.
     */
    private static void adjustSlot(PlayerState player, int[] values, int slot, int delta) {
        int v = values[slot];
        v += delta;
        values[slot] = (byte) DrawUtil.clamp(v, 90, 10);
        if (player.autoUseSlots[slot] != null) {
            values[slot] = player.setAutoUseThreshold(values[slot], slot);
        }
    }

    /**
     * Toggles row 2: an empty slot gets the first item slot found for id 9 with threshold 0, or a
     * message is shown when none is found; an occupied slot is cleared.
     */
    private static void equipSlot(PlayerState player, int slot) {
        if (player.autoUseSlots[slot] == null) {
            ItemStack item = WorldScreen.instance.findItemSlotById(9);
            if (item != null) {
                player.setQuickSlot(item, slot, 0);
                return;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(StringTable.get(68));
            sb.append(StringTable.get(123));
            sb.append(StringTable.get(0));
            sb.append(StringTable.get(35));
            sb.append(StringTable.get(39));
            sb.append("!");
            new MessagePopup(sb.toString(), 2000L).runLoop();
        } else {
            player.clearAutoUseSlot(slot);
        }
    }

    /**
     * Slot 0 needs an item that heals HP and slot 1 one that heals MP; other slots, and items that
     * match, return true. item.item is cast to ConsumableItem, which holds because runSlotPicker
     * is only called for consumables.
     */
    private static boolean rightSlotForAssignment(int slot, ItemStack item) {
        if (item == null) {
            return false;
        }
        if (slot == 0) {
            if (!((ConsumableItem) item.item).healsHp()) {
                StringBuffer sb = new StringBuffer();
                sb.append(StringTable.get(96));
                sb.append(StringTable.get(93));
                sb.append(StringTable.get(89));
                sb.append(StringTable.get(97));
                sb.append(StringTable.get(39));
                sb.append("!");
                new MessagePopup(sb.toString(), 2000L).runLoop();
                return false;
            }
        } else if (slot == 1 && !((ConsumableItem) item.item).healsMp()) {
            StringBuffer sb = new StringBuffer();
            sb.append(StringTable.get(96));
            sb.append(StringTable.get(93));
            sb.append(StringTable.get(90));
            sb.append(StringTable.get(97));
            sb.append(StringTable.get(39));
            sb.append("!");
            new MessagePopup(sb.toString(), 2000L).runLoop();
            return false;
        }
        return true;
    }

    /**
     * Clears the shared StringBuffer before building the text. An occupied slot draws its icon 14
     * pixels in and starts the text 2 pixels after the 16-pixel icon advance; an empty slot
     * centres its text across the row, e.g. width 160 with a text width of 60 starts it 50 pixels
     * in.
     */
    private static void drawSlotLabel(Graphics g, PlayerState player, StringBuffer sb, int slot, int x, int y, int width, int height) {
        int pad = 14;
        int top = y + (height - 14 >> 1);
        x += pad;
        int textY = height - DrawUtil.lineHeight >> 1;
        sb.delete(0, sb.length());
        if (player.autoUseSlots[slot] != null) {
            Item.drawIcon(g, player.autoUseSlots[slot].item, x, top, Graphics.TOP | Graphics.LEFT);
            x += 16;
            sb.append(player.autoUseSlots[slot].item.getName());
            sb.append(" ");
            sb.append(StringTable.get(35));
            sb.append(StringTable.get(120));
            pad = 2;
        } else {
            sb.append(StringTable.get(35));
            sb.append(StringTable.get(121));
            int textWidth = DrawUtil.defaultFont.stringWidth(sb.toString());
            x -= pad;
            pad = width - textWidth >> 1;
        }
        int textX = x + pad;
        TextDraw.drawText(g, Colors.textColor, Colors.textOutlineColor, sb.toString(), textX, y + textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a bar at half the row height, in the slot's colour, with the icon, the item name and
     * the value glyphs on top. The slot must be occupied, since autoUseSlots[slot].item is
     * dereferenced.
     */
    private static void drawSlotEntry(Graphics g, PlayerState player, int slot, int x, int y, int width, int height) {
        int iconW = 14;
        int pad = 14;
        int fillX = x + pad;
        // The bar spans the row minus 14 pixels of padding and 14 for the icon, e.g. a width of
        // 160 becomes 132.
        int fillW = (width - pad) - iconW;
        int fillH = height >> 1;
        // The bar is half the row height and centred vertically, e.g. a row height of 14 gives a
        // 7-pixel bar 3 pixels down.
        int fillY = height - fillH >> 1;
        // Each slot uses its own bar colour set, B for 0, C for 1 and A for 2, and the threshold
        // is passed as the fill amount.
        switch (slot) {
            case 0: {
                DrawUtil.drawBarFill(g, fillX, y + fillY, fillW, fillH, player.getAutoUseThreshold(slot), Colors.barColorsB[1]);
                break;
            }
            case 1: {
                DrawUtil.drawBarFill(g, fillX, y + fillY, fillW, fillH, player.getAutoUseThreshold(slot), Colors.barColorsC[1]);
                break;
            }
            case 2: {
                DrawUtil.drawBarFill(g, fillX, y + fillY, fillW, fillH, player.getAutoUseThreshold(slot), Colors.barColorsA[1]);
            }
        }
        Item.drawIcon(g, player.autoUseSlots[slot].item, fillX, y + (height - iconW >> 1), Graphics.TOP | Graphics.LEFT);
        int textX = fillX + 16;
        int textY = height - DrawUtil.lineHeight >> 1;
        TextDraw.drawText(g, Colors.textColor, Colors.textOutlineColor, player.autoUseSlots[slot].item.getName(), textX, y + textY, Graphics.TOP | Graphics.LEFT);
        // The value starts 2 pixels after the item name.
        int valueX = textX + (2 + DrawUtil.defaultFont.stringWidth(player.autoUseSlots[slot].item.getName()));
        int valueY = height - AssetLoader.whiteNumbers.getHeight() >> 1;
        valueX += DrawUtil.drawNumber(g, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, player.getAutoUseThreshold(slot), valueX, y + valueY, Graphics.TOP | Graphics.LEFT);
        DrawUtil.drawGlyph(g, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, 20, valueX, y + valueY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Maps the grid selection to the detail panel: the id 98 entry shows text 158, an emptied
     * stack is removed from the grid, other stacks show their item, a bare Item or Skill is shown
     * as it is, and anything else clears the panel.
     */
    private void updateInfo() {
        Object itemInfo = grid.getSelected();
        if (itemInfo != null) {
            if (itemInfo instanceof ItemStack) {
                ItemStack stack = (ItemStack) itemInfo;
                if (stack.item.getItemId() == 98) {
                    detailView.setItem(null);
                    detailView.setText(StringTable.get(158));
                } else if (stack.count <= 0) {
                    detailView.setItem(null);
                    // After the removal the panel stays cleared instead of showing the grid's new
                    // selection.
                    grid.removeSelected();
                } else {
                    detailView.setItem(stack.item);
                }
            } else if (itemInfo instanceof Item) {
                detailView.setItem(itemInfo);
            } else if (itemInfo instanceof Skill) {
                detailView.setItem(itemInfo);
            } else {
                detailView.setItem(null);
            }
        } else {
            detailView.setItem(null);
        }
    }

    /**
     * Returns focus to the tab row and reloads the current tab before loading the icons i_0.png to
     * i_3.png from /bag.pak.
     */
    public final void onShow() {
        active = true;
        reloadItems();
        icons = new Image[4];
        PakFile pk = PakFile.open("/bag.pak");
        for (int i = 0; i < icons.length; i++) {
            icons[i] = pk.getImage("i_" + i + ".png");
        }
        if (icons[0] != null) {
            // The tab row is 4 pixels taller than the first icon, e.g. 16 gives 20; without that
            // icon tabHeight keeps its earlier value.
            tabHeight = icons[0].getHeight() + 4;
        }
    }

    /**
     * Dropping the icons frees them, but paint would then fail until onShow reloads them.
     */
    public final void onExit() {
        detailView.visible = false;
        grid.cursorOn = false;
        icons = null;
    }
}
