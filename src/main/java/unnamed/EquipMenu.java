package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen for choosing an item for an equipment slot.
 *
 * <p>Shows a list of the items that fit the slot, with a detail panel
 * below it.
 */
public final class EquipMenu extends Page {

    private ItemDetailPanel descriptionPanel = null;
    private ListPanel itemList = null;
    /**
     * The item currently in this slot; it is reloaded on each layout and is the comparison target
     * in the detail panel.
     */
    private WornItem equipped = null;
    /**
     * The same index picks the listed type, the equipped item to compare against and the slot
     * placeItem fills.
     */
    private int slot = 0;

    /**
     * Constructs the menu for a given equipment slot.
     *
     * @param slot slot index; selects which item type is listed
     * @param title header title string
     */
    public EquipMenu(int slot, String title) {
        super(title);
        this.slot = slot;
    }

    public final void onShow() {}

    // ── Layout ───────────────────────────────────────────────────────────────

    public final void layout() {
        if (this.itemList == null) {
            this.itemList = new ListPanel();
        }

        this.itemList.x = 0;
        this.itemList.y = 3;
        this.itemList.width = this.width;
        // The height leaves room for the top offset of 3, the 51-pixel detail panel and the
        // spacing.
        this.itemList.height = this.height - 3 - 51 - PageLayout.spacing;
        this.itemList.cursorVisible = true;
        this.itemList.viewMode = 3;

        // The list is added while still empty; its items are filled in further down.
        this.addWidget(this.itemList);

        int splitY = 3 + this.itemList.height;
        // The split lies just below the list, and the detail panel starts one spacing further
        // down.
        this.addDivider(splitY);
        int detailY = splitY + PageLayout.spacing;

        if (this.descriptionPanel == null) {
            this.descriptionPanel = new ItemDetailPanel();
        }

        // The panel is inset 3 pixels on each side and is 51 tall, matching the height reserved
        // under the list.
        this.descriptionPanel.initLayout(3, detailY, this.width - 6, 51);
        this.descriptionPanel.visible = true;
        this.addWidget(this.descriptionPanel);

        // Fill the list with the items that fit this slot
        if (this.itemList != null) {
            // Reading the slot on each layout keeps the comparison in line with what is equipped
            // now.
            this.equipped = WorldScreen.instance.player.getEquipped(this.slot);
            int itemType = 0;
            // Slots 2 and 3 share item type 7. Any other index lists type 0.
            switch (this.slot) {
                case 0:
                    itemType = 9;
                    break;
                case 1:
                    itemType = 10;
                    break;
                case 2:
                case 3:
                    itemType = 7;
                    break;
                default:
                    break;
            }
            Vector items = WorldScreen.instance.findItemsOfType(itemType);
            this.itemList.setItems(items);
        }
        if (this.descriptionPanel != null) {
            this.descriptionPanel.mode = 4;
            this.descriptionPanel.setCompared(this.equipped);
            // The selected entry is compared with the equipped item set just above. When the list is
            // empty, the panel is cleared to null.
            this.updateDescription();
        }
        this.updateDescription();
    }

    public final void onExit() {
        this.descriptionPanel.release();
        this.descriptionPanel = null;
        this.itemList.dispose();
        this.itemList = null;
    }

    // ── Paint ────────────────────────────────────────────────────────────────

    public final void paint(Graphics g, int x, int y) {
        Panel.drawGradient(g, Colors.backgroundColors[0], Colors.backgroundColors[1], x, y, this.width, this.height);
        super.paintChildren(g, x, y);
        this.paintOverlay(g, x, y);
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    /**
     * Returns the currently selected entry, or {@code null} if the list is empty.
     */
    private ItemStack getSelectedEntry() {
        if (this.itemList.size() == 0) return null;
        // Every entry from findItemsOfType must be an ItemStack or this cast throws.
        return (ItemStack) this.itemList.getSelected();
    }

    /**
     * Sync the description panel when the selection changes.
     */
    private void updateDescription() {
        ItemStack entry = this.getSelectedEntry();
        // With an empty list both the item and the text are cleared. An entry with no item leaves
        // the panel unchanged.
        if (entry == null) {
            this.descriptionPanel.setItem(null);
            this.descriptionPanel.setText(null);
        } else if (entry.item != null) {
            this.descriptionPanel.setItem(entry.item);
        }
    }

    // ── Input handling ───────────────────────────────────────────────────────

    /**
     * Handles key input.
     *
     * @param key  key code
     * @param held  unused
     * @return true if an item was placed
     */
    public final boolean handleKey(int key, int held) {
        switch (key) {
            case Canvas.KEY_NUM2: // up
                this.itemList.moveUp();
                this.updateDescription();
                break;
            case Canvas.KEY_NUM8: // down
                this.itemList.moveDown();
                this.updateDescription();
                break;
            case Canvas.KEY_NUM5: // confirm
                if (this.itemList.size() <= 0) break;
                ItemStack entry = this.getSelectedEntry();
                if (entry == null) break;

                // placeItem receives the slot index. Returning true reports that the key placed an
                // item.
                WorldScreen.instance.player.placeItem(entry, this.slot);
                // Only the description is refreshed here; the list keeps the contents built in
                // layout.
                this.updateDescription();
                return true;
        }

        return false;
    }

}
