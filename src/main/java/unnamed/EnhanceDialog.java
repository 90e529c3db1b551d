/*
 * Builds a page where the player pays to add one enhancement to an item, with a money bar at the
 * top, a three-row option table and a scrolling detail panel. layout must run before paint or key
 * input, because it loads the money icon, sizes the widgets and fills the detail text. Keys 2 and
 * 8 move the table selection and rebuild the details. Key 5 dispatches on the selected row's text
 * to tryCraft (value plus materials) or tryPurchase (triple value). Both check money, pay, add the
 * enhancement to the source and recalculate player stats when the source is equipped.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dialog for applying an enhancement to an item.
 * 
 * <p>Responsibilities:
 * <ul>
 *   <li>Offer two options: one priced at the enhancement's value plus
 *       required materials, one priced at its triple value.</li>
 *   <li>Show materials required with quantity checks.</li>
 *   <li>Pay and apply the enhancement on confirmation.</li>
 * </ul>
 */
public final class EnhanceDialog extends Page {
    /**
     * Holds the text built by rebuildDetails, which replaces it on every layout and selection
     * change.
     */
    private ScrollText detailBox = new ScrollText();
    /**
     * Row labels are compared as text against StringTable entries in rebuildDetails and handleKey,
     * so the row captions decide both the shown details and the action taken.
     */
    private InfoTable infoTable = new InfoTable();
    /**
     * Set in layout and cleared in onExit; paint draws the money bar only while this is non-null.
     */
    private Image moneyIcon = null;
    /**
     * onExit nulls this and layout does not restore it, so later confirms return true from
     * tryCraft or tryPurchase without paying.
     */
    private Enhancement target = null;
    /**
     * Receives the enhancement; key 5 casts it to Enhanceable before checking isFull.
     */
    private Item source = null;

    /**
     * Computed in layout and reused by paint to vertically centre the icon and the digits inside
     * the bar.
     */
    private int iconAreaHeight = 0;
    /**
     * Doubled with << 1 for the bar height in layout and quadrupled with << 2 for the filled bar
     * in paint.
     */
    private int padding = 2;

    public EnhanceDialog(Item sourceObject, 
            Enhancement targetDef) {
        super(targetDef.getName() + " " + StringTable.get(76));

        target = targetDef;
        source = sourceObject;

        // The first row shows the plain value, the second the triple value, and the third has an
        // empty value column and no matching branch in rebuildDetails or handleKey.
        infoTable.addItem(StringTable.get(76), ""
                + targetDef.getValue());
        infoTable.addItem(StringTable.get(74), 
                "" + targetDef.getTripleValue());
        infoTable.addItem(StringTable.get(58), "");
    }

    /**
     * Nothing to refresh.
     */
    public final void onShow() {
        
    }

    /**
     * Position child widgets and set up the info table and details panel.
     */
    public final void layout() {
        this.moneyIcon = DrawUtil.loadImage("/money.png");

        // money bar at the top
        iconAreaHeight = Math.max(this.moneyIcon.getHeight(), 
                AssetLoader.greenNumbers.getHeight()) + (padding << 1);
        // Example: a 16 px icon, 10 px digits and padding 2 give iconAreaHeight max(16,10)+4 = 20,
        // so the divider sits at 3+20+2 = 25.
        int offsetY = 3 + iconAreaHeight + padding;
        addDivider(offsetY);

        // Info table
        offsetY += PageLayout.spacing;
        // The table and text box are created at field declaration, so these checks only matter if
        // a field is later set to null.
        if(infoTable == null) {
            infoTable = new InfoTable();
        }

        infoTable.x = 3;
        infoTable.y = offsetY;
        infoTable.width = width - 3;
        // One text line per table row plus 6 px of margin.
        infoTable.height = 3 * DrawUtil.lineHeight + 6;

        addWidget(infoTable);

        offsetY += infoTable.height;
        addDivider(offsetY);
        offsetY += PageLayout.spacing;

        // Details text box
        if(detailBox == null) {
            detailBox = new ScrollText();
        }

        detailBox.x = 3;
        detailBox.y = offsetY + padding;
        detailBox.width = width - 6;
        // Takes the remaining page height below offsetY, leaving 6 px at the bottom.
        detailBox.height = height - offsetY - 6;
        // Called both before and after addWidget, so the text box is filled whichever way addWidget
        // uses it.
        rebuildDetails();

        addWidget(detailBox);
        rebuildDetails();
    }

    public final void onExit() {
        // Only the icon and target are released; source and the widgets stay set.
        moneyIcon = null;
        target = null;
    }

    public final void paint(Graphics graphics, int drawX, int drawY) {
        Panel.drawGradient(graphics, Colors.gradientColors[0], Colors.gradientColors[1], 
                drawX, drawY, width, height);

        // draw top bar with the player's money
        if(moneyIcon != null) {
            // The filled strip is 2*padding taller than iconAreaHeight, so with the example
            // numbers it is 28 px high.
            Panel.fillRect(graphics, Colors.frameColors[1], drawX + 3, drawY, width, iconAreaHeight + (padding << 2));

            int iconX = drawX + Panel.borderOffsetX;
            int iconY = drawY + 3 + padding;
            // Centres the icon in the bar: (20-16) >> 1 = 2 px down.
            int offset = (iconAreaHeight - moneyIcon.getHeight()) >> 1;
            graphics.drawImage(moneyIcon, iconX, iconY + offset, Graphics.TOP | Graphics.LEFT);
            offset = (iconAreaHeight - AssetLoader.greenNumbers.getHeight()) >> 1;
            iconX += moneyIcon.getWidth() + padding;

            // The money is read from the player on every paint, so the bar shows the new balance
            // right after a payment.
            DrawUtil.drawNumber(graphics, 
                    AssetLoader.greenNumbers,
                    AssetLoader.greenNumberWidth,
                    WorldScreen.instance.player.getMoney(), 
                    iconX, iconY + offset, Graphics.TOP | Graphics.LEFT);
        }

        // paint content & children
        super.paintChildren(graphics, drawX, drawY);
        // Drawn after the children so the overlay lies on top of them.
        paintOverlay(graphics, drawX, drawY);
    }

    /**
     * Rebuild the details text based on the selected info table entry.
     */
    private void rebuildDetails() {
        StringBuffer msg = new StringBuffer();

        // Each recipe row is [itemId, required count]; for each one the owned count is looked up,
        // and 0 is used when the player has no stack of that item.
        if(infoTable.getSelectedText().equals(StringTable.get(76))) {
            msg.append(StringTable.get(79));
            msg.append(StringTable.get(80));
            msg.append(": ");
            msg.append(target.getValue());

            // display required materials
            short[][] materials = null;

            // target is declared as Enhancement, so this test passes whenever target is non-null.
            if (target instanceof Enhancement) {
                materials = target.getMaterials();
            }

            if (materials != null && materials.length != 0) {
                msg.append("\n");
                msg.append(StringTable.get(79));
                msg.append(StringTable.get(46));
                msg.append(":");

                for (int index = 0; index < materials.length; index++) {
                    int quantity = 0;
                    Item item = AssetLoader.getObjectById(materials[index][0]);
                    short required = materials[index][1];

                    // look up the owned stack
                    ItemStack stack = WorldScreen.instance.findItemSlot(item);
                    if (stack != null) {
                        quantity = stack.count;
                    }

                    msg.append("\n");
                    msg.append(item.getName());
                    msg.append(": ");

                    // The owned count gets one marker when it covers the requirement and another
                    // when it falls short. Owning 3 of 5 gives the short-form marker around 3,
                    // followed by " / 5".
                    if (quantity >= required) {
                        msg.append("#00A74C");
                        msg.append(quantity);
                        msg.append("#");
                    } else {
                        msg.append("#ff0000");
                        msg.append(quantity);
                        msg.append("#");
                    }

                    msg.append(" / ");
                    msg.append(required);
                }
            }
        } else if(infoTable.getSelectedText().equals(StringTable.get(74))) {
            // The triple-value option lists only its price and no materials; the third row leaves
            // msg empty, so the box is cleared.
            msg.append(StringTable.get(79));
            msg.append(StringTable.get(80));
            msg.append(": ");
            msg.append(target.getTripleValue());
        }

        detailBox.setText(msg.toString());
    }

    public final boolean handleKey(int key, int held) {
        // Keys 2, 5 and 8 are up, confirm and down.
        switch (key) {
        case Canvas.KEY_NUM2:
            infoTable.moveUp();
            rebuildDetails();
            break;

        case Canvas.KEY_NUM5:
            // The source is assumed to be a Enhanceable. Any other type throws ClassCastException
            // here.
            Enhanceable item = (Enhanceable) this.source;
            StringBuffer msg = new StringBuffer();
            // A full item shows a popup and returns true without paying; LabelPanel forwards this
            // result, and true there closes the panel.
            if(item.isFull()) {
                msg.append(this.source.getName());
                msg.append(" ");
                msg.append(StringTable.get(76));
                msg.append(StringTable.get(69));
                msg.append("!");

                (new MessagePopup(msg.toString(), 2000)).runLoop();
                return true;
            }

            // The same label comparison as in rebuildDetails picks the action, so the action
            // always matches the shown details.
            if(infoTable.getSelectedText().equals(
                    StringTable.get(76))) {
                return tryCraft();
            } else if(infoTable.getSelectedText().equals(
                    StringTable.get(74))) {
                return tryPurchase();
            }

            // Reached on the third row, which closes the panel without any purchase.
            return true;
        
        case Canvas.KEY_NUM8:
            infoTable.moveDown();
            rebuildDetails();
            break;
        }

        // Selection moves return false so the panel stays open.
        return false;
    }

    /**
     * Attempts to apply the enhancement for its value plus materials;
     * verifies money and materials first.
     */
    private boolean tryCraft() {
        if (target == null) {
            return true;
        }

        StringBuffer msg = new StringBuffer();

        // check gold
        if (WorldScreen.instance.player.getMoney() < target.getValue()) {
            // After the popup the purchase menu is opened. Its result is ignored here, and false
            // keeps the dialog open.
            msg.append(StringTable.get(80));
            msg.append(StringTable.get(65));
            msg.append("!");

            (new MessagePopup(msg.toString(), 2000)).runLoop();

            PurchaseMenu.purchaseItem(1, true);
            return false;
        }

        // verify materials
        short[][] materials = null;
        if (target instanceof Enhancement) {
            materials = target.getMaterials();
        }

        // Every material is checked before anything is taken, so a failed check leaves money and
        // inventory unchanged. Needing 5 and owning 2 reports the item name with " x3".
        if (materials != null && materials.length != 0) {
            for (int index = 0; index < materials.length; index++) {
                Item item = AssetLoader.getObjectById(materials[index][0]);
                short required = materials[index][1];

                ItemStack stack = WorldScreen.instance.findItemSlot(item);
                if (stack == null) {
                    msg.append(StringTable.get(70));
                    msg.append(" ");
                    msg.append("#ff0000");
                    msg.append(item.getName());
                    msg.append("#");
                    msg.append(" ");
                    msg.append(StringTable.get(46));
                    msg.append("!");

                    (new MessagePopup(msg.toString(), 2000)).runLoop();
                    return false;
                }

                if (stack.count < required) {
                    msg.append(StringTable.get(70));
                    msg.append(" ");
                    msg.append("#ff0000");
                    msg.append(item.getName());
                    msg.append(" x");
                    msg.append(required - stack.count);
                    msg.append("#");
                    msg.append(" ");
                    msg.append(StringTable.get(46));
                    msg.append("!");

                    (new MessagePopup(msg.toString(), 2000)).runLoop();
                    return false;
                }
            }
        }

        // deduct gold
        WorldScreen.instance.player.addGold(-target.getValue());

        // Each stack is found again and reduced by the required amount; a stack that drops to zero
        // or below is removed from the inventory.
        if (materials != null && materials.length != 0) {
            // remove materials
            for (int index = 0; index < materials.length; index++) {
                Item item = AssetLoader.getObjectById(materials[index][0]);
                short required = materials[index][1];
                ItemStack stack = WorldScreen.instance.findItemSlot(item);

                stack.count -= required;
                if (stack.count <= 0) {
                    WorldScreen.instance.removeItemSlot(stack);
                }
            }
        }

        // apply enhancement
        if(source instanceof Enhanceable) {
            // Money and materials are already spent at this point; the enhancement is added only
            // if the source is Enhanceable.
            Enhanceable enhanceable = (Enhanceable)source;
            enhanceable.addEnhancement(target);

            // refresh character if needed
            if (WorldScreen.instance.player != null) {
                // PlayerState stats are recalculated only when the enhanced item is currently equipped.
                WornItem[] playerEquipments = WorldScreen.instance.player.getEquipment();
                if (playerEquipments != null) {
                    for (int index = 0; index < playerEquipments.length; index++) {
                        // Equipment is matched by reference, so only this exact item instance
                        // triggers the stat recalculation.
                        if (source == playerEquipments[index]) {
                            WorldScreen.instance.player.recalculateStats(false);
                            break;
                        }
                    }
                }
            }
        }

        // track crafting    
        WorldScreen.instance.player.craftCount = Math.min(
                WorldScreen.instance.player.craftCount + 1, Integer.MAX_VALUE);

        // The success popup blocks in runLoop until it finishes, and then true closes the panel.
        msg.append(StringTable.get(76));
        msg.append(StringTable.get(81));
        msg.append("!");

        (new MessagePopup(msg.toString(), 2000)).runLoop();

        return true;
    }

    /**
     * Attempts to apply the enhancement for its triple value.
     */
    private boolean tryPurchase() {
        if (target == null) {
            return true;
        }

        StringBuffer msg = new StringBuffer();

        // check gold
        int cost = target.getTripleValue();
        // The triple-value path checks only money and needs no materials.
        if (WorldScreen.instance.player.getMoney() < cost) {
            msg.append(StringTable.get(80));
            msg.append(StringTable.get(65));
            msg.append("!");

            (new MessagePopup(msg.toString(), 2000)).runLoop();
            // If the player buys more money, owner.refresh reruns onShow and layout on this page,
            // which rebuilds the bar, table and details with the new balance.
            if (PurchaseMenu.purchaseItem(1, true)) {
                owner.refresh();
            }
            return false;
        }

        // deduct gold
        WorldScreen.instance.player.addGold(-cost);

        // apply to the target itself if it is a Enhanceable
        if((Object) target instanceof Enhanceable) {
            ((Enhanceable) (Object) target).addEnhancement(target);
        }

        // change the source
        if(this.source instanceof Enhanceable) {
            Enhanceable enhanceable = (Enhanceable)source;
            // The same steps as tryCraft: add to the source, then recalculate stats only if that
            // instance is equipped.
            enhanceable.addEnhancement(target);

            // refresh character if needed
            if (WorldScreen.instance.player != null) {
                WornItem[] playerEquipments = WorldScreen.instance.player.getEquipment();
                if (playerEquipments != null) {
                    for (int index = 0; index < playerEquipments.length; index++) {
                        if (source == playerEquipments[index]) {
                            WorldScreen.instance.player.recalculateStats(false);
                            break;
                        }
                    }
                }
            }
        }

        // track purchase
        WorldScreen.instance.player.purchaseCount = Math.min(
                WorldScreen.instance.player.purchaseCount + 1, Integer.MAX_VALUE);

        // The same success message as the crafting path; only the counter raised above differs.
        msg.append(StringTable.get(76));
        msg.append(StringTable.get(81));
        msg.append("!");

        (new MessagePopup(msg.toString(), 2000)).runLoop();

        // true tells the hosting LabelPanel to close after a purchase.
        return true;
    }
}
