/*
 * Pairs an item with a count so that the pair can be used, drawn and asked for experience where an
 * item is expected. use forwards to the item when it is Usable and retires the stack from the
 * world's slots, its binding and the player once the count reaches zero. draw renders the item's
 * icon and then adds enhancement-slot boxes, an auto-use marker or a two-digit count depending on
 * the item's type, and getExp returns the item's experience or 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemStack implements Usable, ItemIcon, ExpBearer {
    public Item item = null;
    /**
     * BagScreen and FeedScreen also decrement this field directly and remove the stack when it
     * reaches zero.
     */
    public int count = 0;

    public ItemStack() {
    }

    public ItemStack(Item item, int n) {
        this.item = item;
        this.count = n;
    }

    /**
     * Items that are not a Usable are neither used nor counted down.
     */
    public final void use(PlayerState player, int slot) {
        if (this.item instanceof Usable) {
            ((Usable)this.item).use(player, slot);
            // The count drops after the item acts; at zero the stack leaves the world's slots, its
            // binding and the player.
            --this.count;
            if (this.count <= 0) {
                WorldScreen.instance.removeItemSlot(this);
                WorldScreen.unbindObject(this);
                player.removeItem(this);
            }

        }
    }

    /**
     * index must be within player.itemSlots.
     */
    public final void placeAt(int index) {
        WorldScreen.instance.player.itemSlots[index] = this;
    }

    public final void draw(Graphics g, int x, int y, int size) {
        if (this.item instanceof ItemIcon) {
            ((ItemIcon)this.item).draw(g, x, y, size);
            if (this.item instanceof Enhanceable) {
                Enhanceable u = (Enhanceable)this.item;
                byte n = u.getSlotCount();

                // Enhanceable items get one small box per slot along the bottom, 5 pixels apart,
                // e.g. slot 2 at x + 13; a filled slot gets a 16711680 (red) fill under the black
                // outline, and no count is drawn for these items.
                for (int i = 0; i < n; ++i) {
                    if (u.getSlots()[i] != null) {
                        g.setColor(16711680);
                        g.fillRect(x + 3 + i * 5, y + size - 3 - 3, 4, 4);
                    }

                    g.setColor(0);
                    g.drawRect(x + 3 + i * 5, y + size - 3 - 3, 3, 3);
                }

                return;
            }

            // Ability items and KeyItem instances show no count; consumables also get a marker when
            // bound to a skill slot.
            if (!(this.item instanceof Accessory) && !(this.item instanceof KeyItem)) {
                if (this.item instanceof ConsumableItem) {
                    if (WorldScreen.instance.player != null) {
                        for (int it = 0; it < WorldScreen.instance.player.autoUseSlots.length; ++it) {
                            if (WorldScreen.instance.player.autoUseSlots[it] == this) {
                                // Glyph 19 in the lower-left corner marks a stack that sits in one
                                // of the player's auto-use slots.
                                DrawUtil.drawGlyph(g, AssetLoader.fontImage, AssetLoader.fontSize, 19, x + 2, y + size - AssetLoader.fontImage.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                        }
                    }

                    // The count starts two glyph widths in from the lower-right corner, 2 pixels
                    // from each edge.
                    DrawUtil.drawTwoDigitNumber(g, AssetLoader.fontImage, AssetLoader.fontSize, this.count, x + size - 2 - (AssetLoader.fontSize << 1), y + size - AssetLoader.fontImage.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    return;
                }

                DrawUtil.drawTwoDigitNumber(g, AssetLoader.fontImage, AssetLoader.fontSize, this.count, x + size - 2 - (AssetLoader.fontSize << 1), y + size - AssetLoader.fontImage.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    public final short getExp() {
        short exp = 0;
        if (this.item instanceof ExpBearer) {
            exp = ((ExpBearer)this.item).getExp();
        }

        return exp;
    }
}
