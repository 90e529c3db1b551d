/*
 * A shop page that lists items resolved from an id array and lets the player buy them. layout
 * builds a money header, the item list and a detail panel. handleKey moves the cursor and keeps
 * the detail panel in step, and its confirm key takes one of three purchase paths. Item id 99
 * opens PurchaseMenu. Consumables get a blocking quantity dialog that draws straight to the frame
 * graphics. Enhanceable items get a BuyDialog. onExit drops the list and detail panel, so layout
 * has to run again before paint or handleKey is used.
 */
package unnamed;

import game.GameCore;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ItemSelectScreen extends Page {
    private ItemDetailPanel detailPanel = null;
    /**
     * Receives the same items Vector in layout, so its cursor index is also an index into items.
     */
    private ListPanel itemList = null;
    private Vector items = new Vector();
    private Image moneyIcon = null;
    /**
     * Set in layout and used again by paint for the header band.
     */
    private int rowHeight = 0;
    private int margin = 2;

    /**
     * A null list leaves the page empty, and even the id-99 entry is not added. Ids that resolve
     * to null are skipped, so list positions can differ from positions in the id array.
     */
    public ItemSelectScreen(int[] list) {
        super(StringTable.get(74));
        if (list != null) {
            // When item 99 resolves it is always placed first, ahead of the listed ids.
            Item item = AssetLoader.getResolvedObject(99);
            if (item != null) {
                items.addElement(item);
            }
            for (int i = 0; i < list.length; i++) {
                item = AssetLoader.getResolvedObject(list[i]);
                if (item != null) {
                    items.addElement(item);
                }
            }
        }
    }

    public final void onShow() {
    }

    public final void layout() {
        moneyIcon = DrawUtil.loadImage("/money.png");
        // The header row is as tall as the taller of the money icon and the digit strip, plus a
        // margin above and below: an icon of 12 and digits of 10 give 12 + 4 = 16.
        rowHeight = Math.max(moneyIcon.getHeight(), AssetLoader.greenNumbers.getHeight()) + (margin << 1);
        // With that row height the divider sits at 3 + 16 + 2 = 21.
        int headerBottom = 3 + rowHeight + margin;
        addDivider(headerBottom);
        int listY = headerBottom + PageLayout.spacing;
        if (itemList == null) {
            itemList = new ListPanel();
        }
        itemList.x = 0;
        itemList.y = listY;
        itemList.width = width;
        // The list takes the height left below the header, after reserving the 51-pixel detail
        // panel and one spacing gap.
        itemList.height = (height - listY) - 51 - PageLayout.spacing;
        itemList.cursorVisible = true;
        if (itemList != null) {
            itemList.setItems(items);
        }
        addWidget(itemList);
        int listBottom = listY + itemList.height;
        addDivider(listBottom);
        int detailY = listBottom + PageLayout.spacing;
        if (detailPanel == null) {
            detailPanel = new ItemDetailPanel();
        }
        // The detail panel is inset 3 pixels on each side, and its height of 51 matches what the
        // list left free.
        detailPanel.initLayout(3, detailY, width - 6, 51);
        detailPanel.visible = true;
        addWidget(detailPanel);
        // Fills the detail panel for the starting cursor before any key is pressed.
        refreshDetail();
    }

    public final void onExit() {
        moneyIcon = null;
        detailPanel.release();
        detailPanel = null;
        itemList.dispose();
        itemList = null;
    }

    public final void paint(Graphics g, int x, int y) {
        Panel.drawGradient(g, Colors.gradientColors[0], Colors.gradientColors[1], x, y, width, height);
        // The header band is rowHeight plus four margins tall, which covers the 3-pixel top offset
        // and the row.
        Panel.fillRect(g, Colors.panelColors[1], x, y, width, rowHeight + (margin << 2));
        int iconX = x + Panel.borderOffsetX;
        int rowY = (y + 3) + margin;
        g.drawImage(moneyIcon, iconX, rowY + ((rowHeight - moneyIcon.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
        // Money is read from the player on every paint, so the figure changes right after a
        // purchase.
        DrawUtil.drawNumber(g, AssetLoader.greenNumbers, AssetLoader.greenNumberWidth, WorldScreen.instance.player.getMoney(), iconX + (moneyIcon.getWidth() + margin), rowY + ((rowHeight - AssetLoader.greenNumbers.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
        // Child widgets are drawn over the background and header, and the overlay is drawn last.
        super.paintChildren(g, x, y);
        paintOverlay(g, x, y);
    }

    private Item getSelectedItem() {
        // Returns null only for an empty list. Otherwise the cursor is used directly as an index
        // into items.
        if (itemList.size() == 0) {
            return null;
        }
        int idx = itemList.getCursor();
        return (Item) items.elementAt(idx);
    }

    /**
     * Covers three cases: no selection clears the panel, item 99 shows a fixed string instead of
     * item details, and anything else shows the item.
     */
    private void refreshDetail() {
        Item item = getSelectedItem();
        if (item == null) {
            detailPanel.setItem(null);
            detailPanel.setText(null);
            return;
        }
        if (item.getItemId() == 99) {
            detailPanel.setItem(null);
            detailPanel.setText(StringTable.get(160));
            return;
        }
        detailPanel.setItem(item);
    }

    public final boolean handleKey(int key, int held) {
        // Every path returns false. Keys 2 and 8 move the cursor and refresh the detail panel.
        switch (key) {
            case Canvas.KEY_NUM2:
                itemList.moveUp();
                refreshDetail();
                return false;
            case Canvas.KEY_NUM5:
                if (itemList.size() > 0) {
                    Item item = getSelectedItem();
                    if (item == null) {
                        return false;
                    }
                    if (item.getItemId() == 99) {
                        PurchaseMenu.purchaseItem(1, false);
                        return false;
                    }
                    if (item instanceof ConsumableItem) {
                        StringBuffer buf = new StringBuffer();
                        // A player who cannot afford one unit sees a message and is sent to
                        // purchaseItem(1, true), and the dialog never opens.
                        if (WorldScreen.instance.player.getMoney() < item.getValue()) {
                            buf.append(StringTable.get(80));
                            buf.append(StringTable.get(65));
                            buf.append(", ");
                            buf.append(StringTable.get(71));
                            buf.append(StringTable.get(74));
                            buf.append("!");
                            new MessagePopup(buf.toString(), 2000L).runLoop();
                            PurchaseMenu.purchaseItem(1, true);
                            return false;
                        }
                        // The quantity cap per stack is 99. An existing stack of 95 leaves room
                        // for 4, and a full stack stops here with a message.
                        int maxItem = 99;
                        ItemStack stack = WorldScreen.instance.findItemSlot(item);
                        if (stack != null) {
                            if (stack.count >= 99) {
                                buf.append(item.getName()).append(StringTable.get(82));
                                buf.append(StringTable.get(69));
                                buf.append(", ");
                                buf.append(StringTable.get(71));
                                buf.append(StringTable.get(74));
                                buf.append("!");
                                new MessagePopup(buf.toString(), 2000L).runLoop();
                                return false;
                            }
                            maxItem = 99 - stack.count;
                        }
                        // The most the player can buy is what the money covers, kept between 1 and
                        // the room left. With 250 money, a price of 60 and room for 4, that is
                        // 250/60 = 4.
                        int maxBuyCount = DrawUtil.clampToRange(WorldScreen.instance.player.getMoney() / item.getValue(), maxItem, 1);
                        int iconSize = 14;
                        int indicatorHeight = Math.max(DrawUtil.lineHeight, iconSize);
                        // The dialog spans the owner's width minus a border on both sides. It
                        // holds three text rows of lineHeight + 2 plus 6 pixels, and it is centred
                        // in the owner.
                        int dlgW = owner.width - (Panel.borderOffsetX << 1);
                        int dlgH = ((DrawUtil.lineHeight + 2) * 3) + 6;
                        int dlgX = owner.x + ((owner.width - dlgW) / 2);
                        int dlgY = owner.y + ((owner.height - dlgH) / 2);
                        buf.delete(0, buf.length());
                        buf.append(item.getName());
                        int nameW = DrawUtil.defaultFont.stringWidth(buf.toString());
                        // The width of the icon-and-name row, used to centre that row inside
                        // availW.
                        int contentW = nameW + 14 + margin;
                        int availW = dlgW - 6;
                        // The loop draws on the frame graphics and flushes them itself, so
                        // handleKey is blocked until the player leaves the dialog or makes a
                        // purchase.
                        Graphics g = GameCore.frameGraphics;
                        int count = 1;
                        int cost = count * item.getValue();
                        int arrowFrame = 0;
                        // Each pass takes one key, updates the count, recomputes the cost, redraws
                        // the whole dialog and sleeps. arrowFrame runs through 0 to 19, so
                        // arrowFrame >> 2 moves the arrows by 0 to 4 pixels.
                        while (true) {
                            arrowFrame = (arrowFrame + 1) % 20;
                            long startTime = System.currentTimeMillis();
                            int curKey = GameCore.takeKey();
                            switch (curKey) {
                                // Key code -7 leaves the dialog without buying.
                                case -7:
                                    return false;
                                case Canvas.KEY_NUM2:
                                    // Key 2 adds 10 to the count, kept between the current count
                                    // and the maximum.
                                    count = DrawUtil.clampToRange(count + 10, maxBuyCount, count);
                                    break;
                                case Canvas.KEY_NUM4:
                                    // Keys 4 and 6 step the count by one and wrap around between
                                    // 1 and the maximum.
                                    count--;
                                    if (count <= 0) {
                                        count = maxBuyCount;
                                    } else if (count > maxBuyCount) {
                                        count = 1;
                                    }
                                    break;
                                case Canvas.KEY_NUM5: {
                                    boolean bought = false;
                                    if (count != 0) {
                                        StringBuffer msg = new StringBuffer();
                                        // A consumable whose isConsumable is true is used at once
                                        // through buyItems instead of going into the inventory.
                                        if (item instanceof ConsumableItem && ((ConsumableItem) item).isConsumable()) {
                                            buyItems(item, count, cost);
                                            bought = true;
                                        } else if (WorldScreen.instance.isInventoryFull(item)) {
                                            msg.append(StringTable.get(68));
                                            msg.append(StringTable.get(69));
                                            msg.append("!");
                                            new MessagePopup(msg.toString(), 2000L).runLoop();
                                            if (!PurchaseMenu.itemFourBought) {
                                                PurchaseMenu.purchaseItem(8, true);
                                            }
                                        } else {
                                            // Money is taken through addGold with a negative
                                            // amount, the same call buyItems uses.
                                            WorldScreen.instance.player.addGold(-cost);
                                            WorldScreen.instance.addItem(item, count);
                                            msg.append(StringTable.get(74));
                                            msg.append(StringTable.get(81));
                                            msg.append("!");
                                            new MessagePopup(msg.toString(), 2000L).runLoop();
                                            bought = true;
                                        }
                                    }
                                    // The dialog closes only after a purchase. Otherwise the loop
                                    // goes on with the same count.
                                    if (bought) {
                                        return false;
                                    }
                                    break;
                                }
                                case Canvas.KEY_NUM6:
                                    // Stepping past the maximum wraps back to 1: with a maximum of
                                    // 4 the count goes 4, then 5, then 1.
                                    count++;
                                    if (count <= 0) {
                                        count = maxBuyCount;
                                    } else if (count > maxBuyCount) {
                                        count = 1;
                                    }
                                    break;
                                case Canvas.KEY_NUM8:
                                    // Key 8 takes 10 off the count, kept between 1 and the
                                    // current count.
                                    count = DrawUtil.clampToRange(count - 10, count, 1);
                                    break;
                            }
                            // The cost is recomputed on every pass, also when no key was taken, so
                            // the price line always matches the count.
                            cost = count * item.getValue();
                            Panel.drawGradient(g, Colors.gradientColors[0], Colors.gradientColors[1], dlgX, dlgY, dlgW, dlgH);
                            int rowY = dlgY + 3;
                            Panel.drawFramedBorder(g, Colors.frameColors, dlgX, rowY, dlgW, indicatorHeight);
                            // Centres the icon and name row inside the dialog width less 6.
                            int rowX = dlgX + ((availW - contentW) >> 1);
                            Item.drawIcon(g, item, rowX, rowY + ((indicatorHeight - iconSize) >> 1), Graphics.TOP | Graphics.LEFT);
                            rowX += iconSize + margin;
                            TextDraw.drawText(g, Colors.textColor, Colors.shadowColor, item.getName(), rowX, rowY + ((indicatorHeight - DrawUtil.lineHeight) >> 1), Graphics.TOP | Graphics.LEFT);
                            rowY += DrawUtil.lineHeight + 2;
                            TextDraw.drawText(g, Colors.hintColor, Colors.hintShadow, cost + " " + StringTable.get(31), dlgX + (dlgW >> 1), rowY, Graphics.TOP | Graphics.HCENTER);
                            rowY += DrawUtil.lineHeight + 2;
                            Panel.drawFramedBorder(g, Colors.frameColors, dlgX, rowY, dlgW, DrawUtil.lineHeight + 2);
                            // The vertical middle of the framed count row, shared by the number
                            // and both arrows.
                            int countY = rowY + ((DrawUtil.lineHeight >> 1) + 1);
                            DrawUtil.drawNumber(g, AssetLoader.fontImage, AssetLoader.fontSize, count, dlgX + (dlgW >> 1), countY, Graphics.HCENTER | Graphics.VCENTER);
                            // The two arrows move apart as arrowFrame grows: the left one shifts
                            // left and the mirrored right one shifts right, then both snap back
                            // when the frame wraps to 0.
                            DrawUtil.drawWholeImage(g, AssetLoader.arrowImage, Sprite.TRANS_NONE, (dlgX + 3) + 5 - (arrowFrame >> 2), countY, Graphics.LEFT | Graphics.VCENTER);
                            DrawUtil.drawWholeImage(g, AssetLoader.arrowImage, Sprite.TRANS_MIRROR, (((dlgX + dlgW) - 3) - 5) + (arrowFrame >> 2), countY, Graphics.RIGHT | Graphics.VCENTER);
                            // The outer frame is drawn last so it sits on top of the rows drawn
                            // inside it.
                            Panel.drawFramedBorder(g, Colors.panelColors, dlgX, dlgY, dlgW, dlgH);
                            GameCore.instance.flushGraphics();
                            // Keeps each pass near 55 ms, and the sleep is never shorter than 5 ms
                            // even when drawing ran late.
                            DrawUtil.sleep(Math.max(5L, 55L - (System.currentTimeMillis() - startTime)));
                        }
                    } else if (item instanceof Enhanceable) {
                        // Enhanceable items get a BuyDialog inside a LabelPanel sized to the
                        // GameCore panel bounds, and its runLoop blocks until it closes.
                        BuyDialog dialog = new BuyDialog(item);
                        LabelPanel panel = new LabelPanel(dialog, GameCore.panelX, GameCore.panelY, GameCore.panelWidth, GameCore.panelHeight);
                        panel.runLoop();
                        return false;
                    }
                }
                return false;
            case Canvas.KEY_NUM8:
                itemList.moveDown();
                refreshDetail();
                return false;
        }
        return false;
    }

    /**
     * The item must be a ConsumableItem or the cast fails. Its effects are applied once per unit,
     * then stats are recalculated a single time before the whole cost is taken through addGold.
     */
    private static void buyItems(Item item, int count, int cost) {
        StringBuffer buf = new StringBuffer();
        ConsumableItem consumable = (ConsumableItem) item;
        for (int i = 0; i < count; i++) {
            consumable.applyEffects(WorldScreen.instance.player, false);
        }
        WorldScreen.instance.player.recalculateStats(false);
        WorldScreen.instance.player.addGold(-cost);
        buf.append(StringTable.get(51));
        buf.append(item.getName()).append(" x").append(count);
        buf.append(StringTable.get(81));
        buf.append("!");
        new MessagePopup(buf.toString(), 2000L).runLoop();
    }
}
