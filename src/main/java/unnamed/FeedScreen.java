/*
 * Lists the pet-food stacks that the world holds and feeds a chosen amount of one to the pet.
 * refreshList rebuilds the list from WorldScreen while keeping the cursor inside the new size, and
 * updateInfo shows the selected stack's experience text in the detail panel. Key 5 opens a modal
 * loop that picks a count between 1 and the stack size and passes it to useItem, which removes the
 * items, adds count times the per-item experience to the pet and reports the result. onExit
 * releases and nulls both widgets, and layout recreates them when they are null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import game.GameCore;

public final class FeedScreen extends Page {
    private ItemDetailPanel infoText = new ItemDetailPanel();
    private ListPanel itemList = new ListPanel();
    /**
     * Pixels between the 14-pixel icon and the name in the count box.
     */
    private int iconGap = 2;

    public FeedScreen() {
        super(StringTable.get(55));
    }

    /**
     * Nothing is needed on show, because layout builds the list and the detail panel.
     */
    public final void onShow() {
    }

    private void refreshList() {
        // The old cursor is kept and clamped to the new size, e.g. cursor 5 with 3 items becomes
        // 2; an empty list leaves the cursor untouched.
        int cursor = this.itemList.getCursor();
        Vector items = WorldScreen.instance.findItemsOfTypes(PetFood.ITEM_TYPES);
        this.itemList.setItems(items);
        if (this.itemList.size() != 0) {
            this.itemList.setCursor(Math.min(cursor, this.itemList.size() - 1));
        }

        this.updateInfo();
    }

    public final void layout() {
        // onExit nulls both widgets, so layout recreates them when the page is laid out again.
        if (this.infoText == null) {
            this.infoText = new ItemDetailPanel();
        }

        if (this.itemList == null) {
            this.itemList = new ListPanel();
        }

        this.itemList.x = 0;
        this.itemList.y = 0;
        this.itemList.width = this.width;
        // The list fills the page above the 51-pixel detail panel and one spacing.
        this.itemList.height = this.height - 51 - PageLayout.spacing;
        this.refreshList();
        this.addWidget(this.itemList);
        int y = 0 + this.itemList.height;
        this.addDivider(y);
        y += PageLayout.spacing;
        this.infoText.initLayout(3, y, this.width - 6, 51);
        this.infoText.visible = true;
        this.infoText.mode = 1;
        this.addWidget(this.infoText);
        this.updateInfo();
    }

    public final void onExit() {
        this.infoText.release();
        this.infoText = null;
        this.itemList.dispose();
        this.itemList = null;
    }

    public final void paint(Graphics g, int x, int y) {
        Panel.drawGradient(g, Colors.gradientColors[0], Colors.gradientColors[1], x, y, this.width, this.height);
        super.paintChildren(g, x, y);
        this.paintOverlay(g, x, y);
    }

    private ItemStack getSelected() {
        // Null on an empty list; any entry is cast to ItemStack.
        return this.itemList.size() == 0 ? null : (ItemStack)this.itemList.getSelected();
    }

    private void updateInfo() {
        ItemStack stack = this.getSelected();
        if (stack == null) {
            this.infoText.setItem(null);
            this.infoText.setText(null);
        } else {
            short itemId = stack.item.getItemId();
            // Item id 1499 shows text 153 instead of experience and cannot be fed, because the key
            // 5 branch skips it.
            if (itemId == 1499) {
                this.infoText.setItem(null);
                this.infoText.setText(StringTable.get(153));
            } else {
                this.infoText.setItem(null);
                StringBuffer sb = new StringBuffer();
                // Stacks whose item is not an ExpBearer get an empty text.
                if (stack.item instanceof ExpBearer) {
                    sb.append(StringTable.get(37));
                    sb.append(StringTable.get(38));
                    sb.append("+");
                    sb.append(((ExpBearer)stack.item).getExp());
                }

                this.infoText.setText(sb.toString());
            }
        }
    }

    public final boolean handleKey(int key, int held) {
        switch(key) {
            case Canvas.KEY_NUM2:
                this.itemList.moveUp();
                this.updateInfo();
                break;
            case Canvas.KEY_NUM5:
                if (this.itemList.size() > 0) {
                    ItemStack stack = this.getSelected();
                    if (stack == null) {
                        break;
                    }

                    short itemId = stack.item.getItemId();
                    if (itemId == 1499) {
                        break;
                    }

                    // Rows are at least 14 pixels tall so the icon fits.
                    int rowHeight = Math.max(DrawUtil.lineHeight, 14);
                    int w = this.owner.width - (Panel.borderOffsetX << 1);
                    // Addition binds before the shift, so this is two rows of lineHeight + 2 plus
                    // 6, e.g. a lineHeight of 12 gives 34.
                    int h = (DrawUtil.lineHeight + 2 << 1) + 6;
                    int x = this.owner.x + (this.owner.width - w) / 2;
                    int y = this.owner.y + (this.owner.height - h) / 2;
                    StringBuffer sb = new StringBuffer();
                    sb.append(stack.item.getName());
                    // The icon, gap and name are centred as one block inside w - 6, e.g. w 160
                    // with a 74-pixel block starts it at 40.
                    int contentWidth = DrawUtil.defaultFont.stringWidth(sb.toString()) + (14 + this.iconGap);
                    int contentX = w - 6 - contentWidth >> 1;
                    Graphics g = GameCore.frameGraphics;
                    int count = 1;
                    int frame = 0;
                    // max is read only once, when the box opens.
                    int max = stack.count;

                    // modal loop choosing how many items to feed
                    while (true) {
                        frame = (frame + 1) % 20;
                        long frameStart = System.currentTimeMillis();
                        switch(GameCore.takeKey()) {
                            case -7:
                                return false;
                            case Canvas.KEY_NUM2:
                                // Keys 2 and 8 step by ten within 1 to max, while 4 and 6 step
                                // by one and wrap around at both ends.
                                count = DrawUtil.clampToRange(count + 10, max, count);
                                break;
                            // A count of 1 steps down to 0 and wraps to max.
                            case Canvas.KEY_NUM4:
                                --count;
                                if (count <= 0) {
                                    count = max;
                                } else if (count > max) {
                                    count = 1;
                                }
                                break;
                            case Canvas.KEY_NUM5:
                                // useItem returns true after feeding or when the pet refuses,
                                // which closes the box; false keeps it open.
                                boolean closes = this.useItem(count, stack);
                                if (closes) {
                                    return false;
                                }
                                break;
                            case Canvas.KEY_NUM6:
                                ++count;
                                if (count <= 0) {
                                    count = max;
                                } else if (count > max) {
                                    count = 1;
                                }
                                break;
                            case Canvas.KEY_NUM8:
                                count = DrawUtil.clampToRange(count - 10, count, 1);
                                break;
                            default:
                                break;
                        }

                        Panel.drawGradient(g, Colors.gradientColors[0], Colors.gradientColors[1], x, y, w, h);
                        int rowY = y + 3;
                        Panel.drawFramedBorder(g, Colors.frameColors, x, rowY, w, rowHeight);
                        Item.drawIcon(g, stack.item, x + contentX, rowY + (rowHeight - 14 >> 1), Graphics.TOP | Graphics.LEFT);
                        int textX = contentX + (14 + this.iconGap);
                        int textY = rowHeight - DrawUtil.lineHeight >> 1;
                        TextDraw.drawText(g, Colors.textColor, Colors.shadowColor, stack.item.getName(), x + textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
                        // Centre of the second row, where the count and the moving arrows are
                        // drawn.
                        int numberY = rowY + (DrawUtil.lineHeight + 2) + ((DrawUtil.lineHeight >> 1) + 1);
                        DrawUtil.drawNumber(g, AssetLoader.fontImage, AssetLoader.fontSize, count, x + (w >> 1), numberY, Graphics.HCENTER | Graphics.VCENTER);
                        DrawUtil.drawWholeImage(g, AssetLoader.arrowImage, Sprite.TRANS_NONE, x + 3 + 5 - (frame >> 2), numberY, Graphics.LEFT | Graphics.VCENTER);
                        DrawUtil.drawWholeImage(g, AssetLoader.arrowImage, Sprite.TRANS_MIRROR, x + w - 3 - 5 + (frame >> 2), numberY, Graphics.RIGHT | Graphics.VCENTER);
                        Panel.drawFramedBorder(g, Colors.panelColors, x, y, w, h);
                        GameCore.instance.flushGraphics();
                        // Aims at 55 milliseconds per frame, with at least 5 spent sleeping.
                        DrawUtil.sleep(Math.max(5L, 55L - (System.currentTimeMillis() - frameStart)));
                    }
                }
                // Reached only when the list is empty, nothing is selected or the item is id 1499;
                // in every other case the loop leaves by returning.
                break;
            case Canvas.KEY_NUM8:
                this.itemList.moveDown();
                this.updateInfo();
        }

        return false;
    }

    /**
     * Returns false without doing anything when count is 0 or there is no pet.
     */
    private boolean useItem(int count, ItemStack stack) {
        if (count != 0 && WorldScreen.instance.pet != null) {
            boolean removed;
            String text;
            if (WorldScreen.instance.pet.getMoveSpeed() >= 30) {
                StringBuffer sb = new StringBuffer();
                sb.append(StringTable.get(37));
                sb.append(StringTable.get(62));
                sb.append(StringTable.get(69));
                sb.append("!");
                new MessagePopup(sb.toString(), 2000L).runLoop();
                return true;
            } else {
                // A negative result means the removal failed, and the message comes from
                // WorldScreen.errorText.
                int res = WorldScreen.instance.removeItemCount(stack.item, count);
                removed = res >= 0;
                StringBuffer sb;
                if (removed) {
                    // stack.count is read after removeItemCount; at zero or less the stack loses
                    // its binding and leaves the player.
                    if (stack.count <= 0) {
                        WorldScreen.unbindObject(stack);
                        WorldScreen.instance.player.removeItem(stack);
                    }

                    // Experience per item times count, e.g. 25 for each of 3 items gives 75; the
                    // item must be an ExpBearer or the cast fails.
                    int exp = ((ExpBearer)stack.item).getExp();
                    exp *= count;
                    WorldScreen.instance.pet.addExperience(exp);
                    sb = new StringBuffer();
                    sb.append(StringTable.get(37));
                    sb.append(StringTable.get(64));
                    sb.append(" [");
                    sb.append(stack.item.getName());
                    sb.append(" x");
                    sb.append(count);
                    sb.append("]");
                    sb.append("\n");
                    sb.append(StringTable.get(36));
                    sb.append(StringTable.get(38));
                    sb.append(": ");
                    sb.append(exp);
                    new MessagePopup(sb.toString(), 2000L).runLoop();
                    // Rebuilds the list, keeping the cursor within the new size.
                    this.refreshList();
                } else {
                    text = WorldScreen.errorText(res);
                    new MessagePopup(text, 2000L).runLoop();
                }

                return removed;
            }
        } else {
            return false;
        }
    }
}
