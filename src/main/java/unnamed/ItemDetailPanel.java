/*
 * Shows the details of one selected object in a fixed-height box: rows of icons with numbers for
 * weapons, armour, skills, consumables, accessories and enhancements, or wrapped text that scrolls
 * upward for everything else. initLayout must run before painting. It sets the geometry and fills
 * the sprite fields, either from the pak file or from sprites AssetLoader already holds under the
 * same names. setItem and setText choose the content, and setCompared supplies the reference
 * equipment used for colouring in mode 4. paint then reads mode and the runtime type of item and
 * hands off to exactly one private painter. Each painter advances x along a row with the positions
 * that DrawUtil returns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every painter lays its content out on a grid: a first column at the inset x, a second column
 * columnWidth + columnSpace to the right, and rows rowHeight + padding apart. Numbers are drawn
 * from a digit-strip image one glyphWidth cell at a time.
 */
public final class ItemDetailPanel extends BaseComponent implements unnamed.GameConstants {
    // 核心数据 -> View
    private Object item = null;
    /**
     * Reference equipment for comparison colours. It is read only when a painter receives compare
     * = true, which happens in mode 4, and it is cast to the same type as the item being painted.
     */
    private WornItem compared = null;

    // View Components
    private Sprite atkIcon = null, comboIcon = null, critIcon = null, sharpIcon = null, strIcon = null, consIcon = null, inteIcon = null, defIcon = null, stoutnessIcon = null, attributeIcon = null;
    /**
     * Five icons indexed three ways: attribute minus 1 in paintWeapon, stat index 0..4 in
     * paintArmor, and effect type minus 1 in paintBonus.
     */
    private Sprite[] slotIcons = new Sprite[5];
    private Sprite rebuildIcon = null;
    /**
     * Skill row icons. Indices 0..2 lead the first three values, 3 leads the XP row (paintSkill
     * only), and 4 leads the status row.
     */
    private Sprite[] magicIcons = new Sprite[5];
    /**
     * Indexed by a status code minus 50 for skills, or by the absolute effect type minus 50 for
     * accessories, so codes 50..54 map to indices 0..4.
     */
    private Sprite[] statusIcons = new Sprite[5];
    private Sprite noEffectIcon = null, status5Icon = null;
    /**
     * Indices 0 and 1 lead the HP and SP entries, 3 is drawn after each boost icon, and 2 marks a
     * special effect in paintRecovery.
     */
    private Sprite[] medicineIcons = new Sprite[4];
    /**
     * Digit strip used whenever no comparison applies. compareDigits also returns it when the two
     * values are equal.
     */
    private Image neutralImage = null;
    /**
     * Width of one cell in the digit strip. It is passed to every DrawUtil number and glyph call
     * so that they can step from cell to cell.
     */
    private int glyphWidth = 0;
    /**
     * Height of one digit glyph; (rowHeight - digitHeight) / 2 centres numbers vertically
     * against the taller row icon.
     */
    private int digitHeight = 0;
    
    /**
     * Public flag. While it is false, paint draws only the background gradient.
     */
    public boolean visible = false;
    /**
     * Set by initLayout. textAreaWidth is the wrap width for setText and the drawing width for
     * paintScrollingText.
     */
    private int textAreaWidth = 0, textAreaHeight = 0;
    /**
     * padding insets the content from the paint offset and also separates rows. iconPadding is the
     * gap between an icon and its value. columnSpace is recomputed by initLayout.
     */
    private int padding = 2, columnSpace = 2, iconPadding = 2;
    /**
     * Fallback values. initLayout replaces them only when atkIcon is available.
     */
    private int columnWidth = 10, rowHeight = 10;
    /**
     * Vertical offset added to the text's top. setText resets it, and each paintScrollingText call
     * may decrement it.
     */
    private int scrollPos = 0;
    private String text = null;
    /**
     * Wrapped line count of the last non-null text. paintScrollingText uses it to decide whether
     * to scroll and when to wrap around.
     */
    private int lineCount = 0;

    /**
     * Public selector read by paint: 1 shows experience items as text, 2 draws nothing, 4 paints
     * with comparison colours, and any other value uses the default layouts. setItem also reads it
     * to choose which string an ExpItem contributes.
     */
    public int mode = 0;

    /**
     * Sprites and layout stay unset until initLayout runs, so painting before that call has no
     * icons or digit images to draw with.
     */
    public ItemDetailPanel() {
        super(10);
    }
    /**
     * px is not stored: x is always 3 and y is py. Height is fixed at 51 and the
     * text area at 45, whatever h is passed.
     */
    public final void initLayout(int px, int py, int w, int h) {
        this.x = 3;
        this.y = py;
        this.width = w;
        this.height = 51;
        // The text area is 3 px narrower on each side than the panel; for example, w = 120 gives a
        // 114 px wrap width.
        textAreaWidth = w - 6;
        textAreaHeight = 45;

        // 初始化资源
        if (AssetLoader.isComponentsEmpty()) {
            // The pak is opened once and closed only after every image has been taken from it.
            PakFile pf = PakFile.open("/detail.pak");
            atkIcon = AssetLoader.getOrCreateComponent("atk", pf.getImage("atk.png"));
            comboIcon = AssetLoader.getOrCreateComponent("combo", pf.getImage("combo.png"));
            critIcon = AssetLoader.getOrCreateComponent("crit", pf.getImage("crit.png"));
            sharpIcon = AssetLoader.getOrCreateComponent("sharp", pf.getImage("sharp.png"));
            strIcon = AssetLoader.getOrCreateComponent("str", pf.getImage("str.png"));
            consIcon = AssetLoader.getOrCreateComponent("cons", pf.getImage("cons.png"));
            inteIcon = AssetLoader.getOrCreateComponent("inte", pf.getImage("inte.png"));
            defIcon = AssetLoader.getOrCreateComponent("def", pf.getImage("def.png"));
            stoutnessIcon = AssetLoader.getOrCreateComponent("stoutness", pf.getImage("stoutness.png"));
            rebuildIcon = AssetLoader.getOrCreateComponent("rebuild", pf.getImage("rebuild.png"));
            attributeIcon = AssetLoader.getOrCreateComponent("attribute", pf.getImage("attribute.png"));
            status5Icon = AssetLoader.getOrCreateComponent("status_5", pf.getImage("status_5.png"));
            noEffectIcon = AssetLoader.getOrCreateComponent("noeffect", pf.getImage("noeffect.png"));

            // Slot icons are registered as "p0".."p4", matching the five-element array.
            for (int i = 0; i < slotIcons.length; i++) {
                slotIcons[i] = AssetLoader.getOrCreateComponent("p" + i, pf.getImage("p" + i + ".png"));
            }

            for (int i = 0; i < magicIcons.length; i++) {
                magicIcons[i] = AssetLoader.getOrCreateComponent("magic_" + i, pf.getImage("magic_" + i + ".png"));
            }
            for (int i = 0; i < statusIcons.length; i++) {
                statusIcons[i] = AssetLoader.getOrCreateComponent("status_" + i, pf.getImage("status_" + i + ".png"));
            }
            for (int i = 0; i < medicineIcons.length; i++) {
                medicineIcons[i] = AssetLoader.getOrCreateComponent("medicine_" + i, pf.getImage("medicine_" + i + ".png"));
            }
            // All images have been extracted by now, so the pak handle can be released.
            pf.close();
        } else {
            // Lookup path. It reuses the sprites registered by an earlier initLayout instead of
            // reopening the pak.
            atkIcon = AssetLoader.findComponent("atk");
            comboIcon = AssetLoader.findComponent("combo");
            critIcon = AssetLoader.findComponent("crit");
            sharpIcon = AssetLoader.findComponent("sharp");
            strIcon = AssetLoader.findComponent("str");
            consIcon = AssetLoader.findComponent("cons");
            inteIcon = AssetLoader.findComponent("inte");
            defIcon = AssetLoader.findComponent("def");
            stoutnessIcon = AssetLoader.findComponent("stoutness");
            rebuildIcon = AssetLoader.findComponent("rebuild");
            attributeIcon = AssetLoader.findComponent("attribute");
            status5Icon = AssetLoader.findComponent("status_5");
            noEffectIcon = AssetLoader.findComponent("noeffect");

            for (int i = 0; i < slotIcons.length; i++) {
                slotIcons[i] = AssetLoader.findComponent("p" + i);
            }
            for (int i = 0; i < magicIcons.length; i++) {
                magicIcons[i] = AssetLoader.findComponent("magic_" + i);
            }
            for (int i = 0; i < statusIcons.length; i++) {
                statusIcons[i] = AssetLoader.findComponent("status_" + i);
            }
            for (int i = 0; i < medicineIcons.length; i++) {
                medicineIcons[i] = AssetLoader.findComponent("medicine_" + i);
            }
        }

        // Needs AssetLoader.whiteNumbers to be set before this runs, or getHeight() throws.
        neutralImage = AssetLoader.whiteNumbers;
        glyphWidth = AssetLoader.whiteNumberWidth;
        digitHeight = AssetLoader.whiteNumbers.getHeight();

        // With atkIcon missing, columnWidth and rowHeight keep their fallbacks of 10.
        if (atkIcon != null) {
            // Half the text width per column; for example, 114 gives 57. For any width,
            // columnSpace below works out to 0, so the second column starts exactly columnWidth
            // past the first.
            columnWidth = (textAreaWidth) >> 1;
            // Rows are as tall as the taller of the attack icon and a digit. With a 12 px icon and
            // 8 px digits, rowHeight is 12 and numbers sit (12 - 8) / 2 = 2 px down.
            rowHeight = Math.max(atkIcon.getHeight(), neutralImage.getHeight());
            columnSpace = (textAreaWidth - columnWidth * 2) >> 1;
        }
    }
    /**
     * Clears the previous item and text before choosing new ones. A KeyItem contributes its
     * description. An ExpItem contributes its description in mode 1 and its tip otherwise. Any
     * other type sets no text, so paint draws its icon layout. Because mode is read here, changing
     * mode later does not re-pick the ExpItem string until setItem is called again.
     */
    public final void setItem(Object object) {
        item = null;
        text = null;
        // A null object leaves both item and text null, so paint stops after the background.
        if (object == null) {
            setText(null);
            return;
        }

        item = object;

        if (item instanceof KeyItem) setText(((Item)object).getDescription());
        else if (item instanceof ExpItem) {
            if (mode == 1) setText(((Item)object).getDescription());
            else setText(((ExpItem)object).getTip());
        }
    }

    /**
     * A null string clears the text and leaves lineCount and scrollPos unchanged; paint then
     * skips text because it is null.
     */
    public final void setText(String s) {
        text = null;
        if (s == null) {
            return;
        }
        text = s;

        // Wraps at textAreaWidth, the width the text is drawn in.
        lineCount = DrawUtil.countLines(text, textAreaWidth);
        //计算 textLines , 自动滚动
        if (lineCount > 2) scrollPos = ( (this.textAreaHeight) >> 1 );
        else scrollPos = 0;
    }

    /**
     * The reference is stored as given. Passing null turns off the green and red colouring,
     * because each painter checks compared before calling compareDigits.
     */
    public final void setCompared(WornItem other) {
        compared = other;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        // The gradient is drawn before the visibility check, so a hidden panel still shows its
        // empty box.
        Panel.drawGradient(g, Colors.panelColors[0], Colors.panelColors[1], offsetX, offsetY, width, height);
        if (!visible) {
            return;
        }
        // Content starts padding pixels in from the offset on both axes.
        int px = offsetX + padding;
        int py = offsetY + padding;
        if (item == null && text == null) {
            return;
        }
        // Text set directly through setText, with no item, is drawn the same way in every mode.
        if (item == null && text != null) {
            paintScrollingText(g, px, py);
            return;
        }
        // Mode 4 shows comparison colours only for Weapon, Armor and Accessory and draws nothing
        // for other items; the default branch falls back to scrolling text.
        switch (mode) {
            // In mode 1 only an ExpItem is drawn, as scrolling text. Other items break out of the
            // switch and draw nothing.
            case 1:
                if (item instanceof ExpItem) {
                    paintScrollingText(g, px, py);
                    return;
                }
                break;
            // Mode 2 shows the background and nothing else.
            case 2:
                return;
            case 4:
                if (item instanceof Weapon) {
                    paintWeapon(g, px, py, (Weapon) item, true);
                    return;
                }
                if (item instanceof Armor) {
                    paintArmor(g, px, py, (Armor) item, true);
                    return;
                }
                if (item instanceof Accessory) {
                    paintEffects(g, px, py, (Accessory) item);
                    return;
                }
                break;
            default:
                // PetSkillRow is tested before Skill, so a skill held in an item uses the item
                // layout.
                if (item instanceof PetSkillRow) {
                    paintSkillItem(g, px, py, ((PetSkillRow) item).skill);
                    return;
                }
                if (item instanceof Weapon) {
                    paintWeapon(g, px, py, (Weapon) item, false);
                    return;
                }
                if (item instanceof Armor) {
                    paintArmor(g, px, py, (Armor) item, false);
                    return;
                }
                if (item instanceof Skill) {
                    paintSkill(g, px, py, (Skill) item);
                    return;
                }
                // isConsumable selects between the single-row stat boost layout and the HP/SP
                // recovery layout.
                if (item instanceof ConsumableItem) {
                    if (((ConsumableItem) item).isConsumable()) {
                        paintBoost(g, px, py, (ConsumableItem) item);
                        return;
                    }
                    paintRecovery(g, px, py, (ConsumableItem) item);
                    return;
                }
                if (item instanceof Accessory) {
                    paintEffects(g, px, py, (Accessory) item);
                    return;
                }
                if (item instanceof Enhancement) {
                    paintBonus(g, px, py, (Enhancement) item);
                    return;
                }
                // Any other item type falls back to whatever text setItem or setText stored.
                paintScrollingText(g, px, py);
                break;
        }
    }

    // 与对比物品比较: 更高/更低/相同 使用不同的数字图
    private Image compareDigits(int value, int reference) {
        if (value > reference) return AssetLoader.greenNumbers;
        if (value < reference) return AssetLoader.redNumbers;
        return neutralImage;
    }

    /**
     * Three rows in two columns: attack and sharpness, then combo and critical, then the rebuild
     * counts and the attribute. compare is true only when called from mode 4. The rebuild row
     * always uses the neutral digits.
     */
    private void paintWeapon(Graphics g, int x, int y, Weapon weapon, boolean compare) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (atkIcon != null) {
            atkIcon.draw(g, x, y, anchor);
            int vx = x + atkIcon.getWidth() + iconPadding;
            Image digits = neutralImage;
            if (compare && compared != null) {
                digits = compareDigits(weapon.getTotalAttack(), ((Weapon) compared).getTotalAttack());
            }
            // The width returned by drawNumber is unused here, since nothing follows the attack
            // value.
            DrawUtil.drawNumber(g, digits, glyphWidth, weapon.getTotalAttack(), vx, y + (rowHeight - digitHeight) / 2, anchor);
        }
        int col2 = x + columnWidth + columnSpace;
        if (sharpIcon != null) {
            sharpIcon.draw(g, col2, y, anchor);
            // ty centres the glyphs in the row. Glyph cells 15 and 16 are drawn before the value,
            // each call returning the x where the next one starts.
            int ty = y + (rowHeight - digitHeight) / 2;
            int vx = col2 + sharpIcon.getWidth() + iconPadding;
            Image digits = neutralImage;
            if (compare && compared != null) {
                digits = compareDigits(weapon.getTotalSharpness(), ((Weapon) compared).getTotalSharpness());
            }
            vx = DrawUtil.drawGlyph(g, digits, glyphWidth, 15, vx, ty, anchor);
            vx = DrawUtil.drawGlyph(g, digits, glyphWidth, 16, vx, ty, anchor);
            // The sharpness total is passed as a glyph index to drawGlyph rather than formatted by
            // drawNumber, so it takes a single cell.
            DrawUtil.drawGlyph(g, digits, glyphWidth, weapon.getTotalSharpness(), vx, ty, anchor);
        }
        // The next row starts a row height plus padding lower. With y = 2, rowHeight 12 and
        // padding 2, row2 is 16 and row3 is 30.
        int row2 = y + rowHeight + padding;
        if (comboIcon != null) {
            comboIcon.draw(g, x, row2, anchor);
            int vx = x + iconPadding + comboIcon.getWidth();
            Image digits = neutralImage;
            if (compare && compared != null) {
                digits = compareDigits(weapon.getTotalCombo(), ((Weapon) compared).getTotalCombo());
            }
            DrawUtil.drawNumber(g, digits, glyphWidth, weapon.getTotalCombo(), vx, row2 + (rowHeight - digitHeight) / 2, anchor);
        }
        if (critIcon != null) {
            critIcon.draw(g, col2, row2, anchor);
            int vx = col2 + iconPadding + critIcon.getWidth();
            Image digits = neutralImage;
            if (compare && compared != null) {
                digits = compareDigits(weapon.getTotalCritical(), ((Weapon) compared).getTotalCritical());
            }
            // drawNumber returns the width it drew, so adding it to vx gives the x just past the
            // digits. Glyph cell 20 is appended there.
            int end = vx + DrawUtil.drawNumber(g, digits, glyphWidth, weapon.getTotalCritical(), vx, row2 + (rowHeight - digitHeight) / 2, anchor);
            DrawUtil.drawGlyph(g, digits, glyphWidth, 20, end, row2, anchor);
        }
        int row3 = row2 + rowHeight + padding;
        if (rebuildIcon != null) {
            rebuildIcon.draw(g, x, row3, anchor);
            int ty = row3 + (rowHeight - digitHeight) / 2;
            int vx = x + rebuildIcon.getWidth() + iconPadding;
            // The rebuild row chains six single-glyph draws, each taking the x returned by the
            // previous one: the enhancement count, cell 14, the slot count, cells 15 and 16, then
            // the maximum level.
            vx = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, weapon.countEnhancements(), vx, ty, anchor);
            vx = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 14, vx, ty, anchor);
            vx = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, weapon.getSlotCount(), vx, ty, anchor);
            vx = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 15, vx, ty, anchor);
            vx = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 16, vx, ty, anchor);
            DrawUtil.drawGlyph(g, neutralImage, glyphWidth, weapon.getMaxLevel(), vx, ty, anchor);
        }
        // Attribute 0 draws nothing. Attribute n shows slotIcons[n - 1]; for example, 3 uses
        // slotIcons[2].
        if (attributeIcon != null && weapon.getAttribute() != 0) {
            attributeIcon.draw(g, col2, row3, anchor);
            if (slotIcons[weapon.getAttribute() - 1] != null) {
                int vx = col2 + attributeIcon.getWidth() + iconPadding;
                slotIcons[weapon.getAttribute() - 1].draw(g, vx, row3, anchor);
            }
        }
    }

    /**
     * Uses the same grid as paintWeapon, with defence and defence level in the first row. The
     * second row lists all five slot stats inline, and the third repeats the rebuild counts.
     */
    private void paintArmor(Graphics g, int x, int y, Armor armor, boolean compare) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (defIcon != null) {
            defIcon.draw(g, x, y, anchor);
            int vx = x + defIcon.getWidth() + iconPadding;
            Image digits = neutralImage;
            if (compare && compared != null) {
                digits = compareDigits(armor.getTotalDefense(), ((Armor) compared).getTotalDefense());
            }
            DrawUtil.drawNumber(g, digits, glyphWidth, armor.getTotalDefense(), vx, y + (rowHeight - digitHeight) / 2, anchor);
        }
        int col2 = x + columnWidth + columnSpace;
        if (stoutnessIcon != null) {
            stoutnessIcon.draw(g, col2, y, anchor);
            int ty = y + (rowHeight - digitHeight) / 2;
            int vx = col2 + stoutnessIcon.getWidth() + iconPadding;
            Image digits = neutralImage;
            if (compare && compared != null) {
                digits = compareDigits(armor.getTotalDefenseLevel(), ((Armor) compared).getTotalDefenseLevel());
            }
            vx = DrawUtil.drawGlyph(g, digits, glyphWidth, 15, vx, ty, anchor);
            vx = DrawUtil.drawGlyph(g, digits, glyphWidth, 16, vx, ty, anchor);
            DrawUtil.drawGlyph(g, digits, glyphWidth, armor.getTotalDefenseLevel(), vx, ty, anchor);
        }
        int row2 = y + rowHeight + padding;
        int sx = x;
        // Each slot entry starts where the previous one ended: icon width + 1 + digit width + 1. A
        // missing icon skips its stat and leaves sx where it was.
        for (int i = 0; i < slotIcons.length; i++) {
            if (slotIcons[i] != null) {
                slotIcons[i].draw(g, sx, row2, anchor);
                int vx = sx + slotIcons[i].getWidth();
                vx++;
                sx = vx + DrawUtil.drawNumber(g, neutralImage, glyphWidth, armor.getStat(i), vx, row2 + (rowHeight - digitHeight) / 2, anchor);
                sx++;
            }
        }
        int row3 = row2 + rowHeight + padding;
        if (rebuildIcon != null) {
            rebuildIcon.draw(g, x, row3, anchor);
            int ty = row3 + (rowHeight - digitHeight) / 2;
            int vx = x + rebuildIcon.getWidth() + iconPadding;
            vx = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, armor.countEnhancements(), vx, ty, anchor);
            vx = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 14, vx, ty, anchor);
            vx = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, armor.getSlotCount(), vx, ty, anchor);
            vx = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 15, vx, ty, anchor);
            vx = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 16, vx, ty, anchor);
            DrawUtil.drawGlyph(g, neutralImage, glyphWidth, armor.getMaxLevel(), vx, ty, anchor);
        }
    }

    /**
     * Same as paintSkill except that it has no XP row, so a skill reached through PetSkillRow
     * never uses magicIcons[3].
     */
    private void paintSkillItem(Graphics g, int x, int y, Skill skill) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        // The arrays are nulled by release, so this test keeps painting from reaching them after
        // that call.
        if (magicIcons != null && statusIcons != null) {
            // Shift binds looser than minus, so this is (rowHeight - digitHeight) / 2 for
            // non-negative values.
            int dy = rowHeight - digitHeight >> 1;
            if (magicIcons[0] != null) {
                magicIcons[0].draw(g, x, y, anchor);
                int vx = x + magicIcons[0].getWidth() + iconPadding;
                DrawUtil.drawNumber(g, neutralImage, glyphWidth, skill.getScaledBonus(), vx, y + dy, anchor);
            }
            int col2 = x + columnWidth + columnSpace;
            if (magicIcons[1] != null) {
                magicIcons[1].draw(g, col2, y, anchor);
                int vx = col2 + magicIcons[1].getWidth() + iconPadding;
                DrawUtil.drawNumber(g, neutralImage, glyphWidth, skill.getMpCost(), vx, y + dy, anchor);
            }
            int row2 = y + rowHeight + padding;
            if (magicIcons[2] != null) {
                magicIcons[2].draw(g, x, row2, anchor);
                int vx = x + iconPadding + magicIcons[2].getWidth();
                DrawUtil.drawNumber(g, neutralImage, glyphWidth, skill.getCooldown(), vx, row2 + dy, anchor);
            }
            int row3 = row2 + rowHeight + padding;
            byte status;
            // status is assigned inside the condition, and only a positive value gets a row. Codes
            // 50..54 draw an icon, for example 52 draws statusIcons[2]; any other positive code is
            // printed as a number.
            if (magicIcons[4] != null && (status = skill.template.getStatus()) > 0) {
                magicIcons[4].draw(g, x, row3, anchor);
                int vx = x + magicIcons[4].getWidth() + iconPadding;
                if (status >= 50 && status <= 54) {
                    statusIcons[status - 50].draw(g, vx, row3, anchor);
                    return;
                }
                DrawUtil.drawNumber(g, neutralImage, glyphWidth, status, vx, row3, anchor);
            }
        }
    }

    /**
     * Adds an XP row in the second column of row two, showing current XP, glyph cell 14 and the XP
     * needed. Otherwise it matches paintSkillItem.
     */
    private void paintSkill(Graphics g, int x, int y, Skill skill) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (magicIcons != null && statusIcons != null) {
            int dy = rowHeight - digitHeight >> 1;
            if (magicIcons[0] != null) {
                magicIcons[0].draw(g, x, y, anchor);
                int vx = x + magicIcons[0].getWidth() + iconPadding;
                DrawUtil.drawNumber(g, neutralImage, glyphWidth, skill.getScaledBonus(), vx, y + dy, anchor);
            }
            int col2 = x + columnWidth + columnSpace;
            if (magicIcons[1] != null) {
                magicIcons[1].draw(g, col2, y, anchor);
                int vx = col2 + magicIcons[1].getWidth() + iconPadding;
                DrawUtil.drawNumber(g, neutralImage, glyphWidth, skill.getMpCost(), vx, y + dy, anchor);
            }
            int row2 = y + rowHeight + padding;
            if (magicIcons[2] != null) {
                magicIcons[2].draw(g, x, row2, anchor);
                int vx = x + iconPadding + magicIcons[2].getWidth();
                DrawUtil.drawNumber(g, neutralImage, glyphWidth, skill.getCooldown(), vx, row2 + dy, anchor);
            }
            if (magicIcons[3] != null) {
                magicIcons[3].draw(g, col2, row2, anchor);
                int vx = col2 + magicIcons[3].getWidth() + iconPadding;
                // end is the x just past the current XP digits, because drawNumber returns a
                // width.
                int end = vx + DrawUtil.drawNumber(g, neutralImage, glyphWidth, skill.getXp(), vx, row2 + dy, anchor);
                // drawGlyph already returns the next x, so nextX is used directly as the start of
                // the max value.
                int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 14, end, row2, anchor);
                DrawUtil.drawNumber(g, neutralImage, glyphWidth, skill.getXpNeeded(), nextX, row2 + dy, anchor);
            }
            int row3 = row2 + rowHeight + padding;
            byte status;
            if (magicIcons[4] != null && (status = skill.template.getStatus()) > 0) {
                magicIcons[4].draw(g, x, row3, anchor);
                int vx = x + magicIcons[4].getWidth() + iconPadding;
                if (status >= 50 && status <= 54) {
                    statusIcons[status - 50].draw(g, vx, row3, anchor);
                    return;
                }
                DrawUtil.drawNumber(g, neutralImage, glyphWidth, status, vx, row3, anchor);
            }
        }
    }

    /**
     * Reads five effect values by code and packs every positive one into a single row. Each entry
     * is its stat icon, medicineIcons[3], glyph cell 12 and the value. cx carries the x forward
     * from one entry to the next, so absent entries leave no gaps.
     */
    private void paintBoost(Graphics g, int x, int y, ConsumableItem medicine) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (medicineIcons != null) {
            short hp = medicine.getEffectValue((short) 6);
            short sp = medicine.getEffectValue((short) 7);
            short str = medicine.getEffectValue((short) 14);
            short cons = medicine.getEffectValue((short) 15);
            short inte = medicine.getEffectValue((short) 10);
            // A single centred text y serves the whole row, because every entry sits on y.
            int ty = y + (rowHeight - digitHeight) / 2;
            int cx = x;
            // The HP entry needs both its own icon and medicineIcons[3]. The inner hp test repeats
            // the outer one and is always true once the block is entered.
            if (medicineIcons[0] != null && medicineIcons[3] != null && hp > 0) {
                medicineIcons[0].draw(g, x, y, anchor);
                int vx = x + medicineIcons[0].getWidth();
                medicineIcons[3].draw(g, vx, y, anchor);
                cx = vx + medicineIcons[3].getWidth();
                if (hp > 0) {
                    int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, cx + iconPadding, ty, anchor);
                    cx = nextX + DrawUtil.drawNumber(g, neutralImage, glyphWidth, hp, nextX, ty, anchor);
                }
            }
            if (medicineIcons[1] != null && medicineIcons[3] != null && sp > 0) {
                medicineIcons[1].draw(g, cx, y, anchor);
                int vx = cx + medicineIcons[1].getWidth();
                medicineIcons[3].draw(g, vx, y, anchor);
                cx = vx + medicineIcons[3].getWidth();
                if (sp > 0) {
                    int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, cx + iconPadding, ty, anchor);
                    cx = nextX + DrawUtil.drawNumber(g, neutralImage, glyphWidth, sp, nextX, ty, anchor);
                }
            }
            if (strIcon != null && str > 0) {
                strIcon.draw(g, cx, y, anchor);
                int vx = cx + strIcon.getWidth();
                medicineIcons[3].draw(g, vx, y, anchor);
                cx = vx + medicineIcons[3].getWidth();
                if (str > 0) {
                    int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, cx + iconPadding, ty, anchor);
                    cx = nextX + DrawUtil.drawNumber(g, neutralImage, glyphWidth, str, nextX, ty, anchor);
                }
            }
            if (consIcon != null && cons > 0) {
                consIcon.draw(g, cx, y, anchor);
                int vx = cx + consIcon.getWidth();
                medicineIcons[3].draw(g, vx, y, anchor);
                cx = vx + medicineIcons[3].getWidth();
                if (cons > 0) {
                    int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, cx + iconPadding, ty, anchor);
                    cx = nextX + DrawUtil.drawNumber(g, neutralImage, glyphWidth, cons, nextX, ty, anchor);
                }
            }
            if (inteIcon != null && inte > 0) {
                inteIcon.draw(g, cx, y, anchor);
                int vx = cx + inteIcon.getWidth();
                medicineIcons[3].draw(g, vx, y, anchor);
                // ex is local because nothing is drawn after the last entry, so cx does not need
                // to advance.
                int ex = vx + medicineIcons[3].getWidth();
                if (inte > 0) {
                    int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, ex + iconPadding, ty, anchor);
                    DrawUtil.drawNumber(g, neutralImage, glyphWidth, inte, nextX, ty, anchor);
                }
            }
        }
    }

    /**
     * Draws up to three rows: HP with a flat value and a rate, SP likewise, then the
     * special-effect and cure markers. rowY moves down only after a row is drawn, so SP moves to
     * the top when there is no HP.
     */
    private void paintRecovery(Graphics g, int x, int y, ConsumableItem medicine) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (medicineIcons != null) {
            short hp = medicine.getEffectValue((short) 20);
            short hpRate = medicine.getEffectValue((short) 30);
            short sp = medicine.getEffectValue((short) 21);
            short spRate = medicine.getEffectValue((short) 31);
            int rowY = y;
            if (medicineIcons[0] != null && (hp > 0 || hpRate > 0)) {
                medicineIcons[0].draw(g, x, y, anchor);
                int ty = y + (rowHeight - digitHeight) / 2;
                int vx = x + medicineIcons[0].getWidth();
                if (hp > 0) {
                    int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx + iconPadding, ty, anchor);
                    vx = nextX + DrawUtil.drawNumber(g, neutralImage, glyphWidth, hp, nextX, ty, anchor);
                }
                if (hpRate > 0) {
                    int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx + iconPadding, ty, anchor);
                    int end = nextX + DrawUtil.drawNumber(g, neutralImage, glyphWidth, hpRate, nextX, ty, anchor);
                    // The rate value is followed by glyph cell 20, the same cell that follows
                    // critical values.
                    DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 20, end, ty, anchor);
                }
                rowY = y + (rowHeight + padding);
            }
            if (medicineIcons[1] != null && (sp > 0 || spRate > 0)) {
                medicineIcons[1].draw(g, x, rowY, anchor);
                int ty = rowY + (rowHeight - digitHeight) / 2;
                int vx = x + medicineIcons[1].getWidth();
                if (sp > 0) {
                    int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx + iconPadding, ty, anchor);
                    vx = nextX + DrawUtil.drawNumber(g, neutralImage, glyphWidth, sp, nextX, ty, anchor);
                }
                if (spRate > 0) {
                    int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx + iconPadding, ty, anchor);
                    int end = nextX + DrawUtil.drawNumber(g, neutralImage, glyphWidth, spRate, nextX, ty, anchor);
                    DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 20, end, ty, anchor);
                }
                rowY += rowHeight + padding;
            }
            // The cure icon goes after the special-effect icon when that icon was drawn, and at x
            // otherwise.
            int cx = x;
            if (medicine.hasSpecialEffect() && medicineIcons[2] != null) {
                medicineIcons[2].draw(g, x, rowY, anchor);
                cx = x + medicineIcons[2].getWidth() + iconPadding;
            }
            if (medicine.curesStatus() && status5Icon != null) {
                status5Icon.draw(g, cx, rowY, anchor);
            }
        }
    }

    /**
     * Gives one row per effect in array order. Slot types 1..5, 11..13 and 32..34 each draw their
     * icon, glyph cell 12 and the value, and 32..34 also append cell 20. rowY advances for every
     * effect, so unknown types and non-positive values leave blank rows.
     */
    private void paintBonus(Graphics g, int x, int y, Enhancement bonus) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        int rowY = y;
        if (bonus.hasEffects()) {
            Effect[] effects = bonus.getEffects();
            for (int i = 0; i < effects.length; i++) {
                int ty = rowY + (rowHeight - digitHeight) / 2;
                switch (effects[i].getType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        // Types 1..5 map to slotIcons[0..4]; for example, type 4 uses
                        // slotIcons[3].
                        int slot = effects[i].getType() - 1;
                        if (effects[i].getValue() > 0 && slot < slotIcons.length) {
                            slotIcons[slot].draw(g, x, rowY, anchor);
                            int vx = x + slotIcons[slot].getWidth() + iconPadding;
                            int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, ty, anchor);
                            DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, ty, anchor);
                        }
                    }
                    break;
                    case 11: {
                        if (sharpIcon != null && effects[i].getValue() > 0) {
                            sharpIcon.draw(g, x, rowY, anchor);
                            int vx = x + sharpIcon.getWidth() + iconPadding;
                            int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, ty, anchor);
                            DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, ty, anchor);
                        }
                    }
                    break;
                    case 12: {
                        if (stoutnessIcon != null && effects[i].getValue() > 0) {
                            stoutnessIcon.draw(g, x, rowY, anchor);
                            int vx = x + stoutnessIcon.getWidth() + iconPadding;
                            int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, ty, anchor);
                            DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, ty, anchor);
                        }
                    }
                    break;
                    case 13: {
                        if (comboIcon != null && effects[i].getValue() > 0) {
                            comboIcon.draw(g, x, rowY, anchor);
                            int vx = x + comboIcon.getWidth() + iconPadding;
                            int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, ty, anchor);
                            DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, ty, anchor);
                        }
                    }
                    break;
                    case 32: {
                        if (atkIcon != null && effects[i].getValue() > 0) {
                            atkIcon.draw(g, x, rowY, anchor);
                            int vx = x + atkIcon.getWidth() + iconPadding;
                            int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, ty, anchor);
                            int end = nextX + DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, ty, anchor);
                            DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 20, end, ty, anchor);
                        }
                    }
                    break;
                    case 33: {
                        if (defIcon != null && effects[i].getValue() > 0) {
                            defIcon.draw(g, x, rowY, anchor);
                            int vx = x + defIcon.getWidth() + iconPadding;
                            int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, ty, anchor);
                            int end = nextX + DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, ty, anchor);
                            DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 20, end, ty, anchor);
                        }
                    }
                    break;
                    case 34: {
                        if (critIcon != null && effects[i].getValue() > 0) {
                            critIcon.draw(g, x, rowY, anchor);
                            int vx = x + critIcon.getWidth() + iconPadding;
                            int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, ty, anchor);
                            int end = nextX + DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, ty, anchor);
                            DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 20, end, ty, anchor);
                        }
                    }
                    break;
                    default:
                        break;
                }
                // The advance comes after the switch, so it applies whether or not the entry drew
                // anything.
                rowY += (rowHeight + padding);
            }
        }
    }

    /**
     * Lists accessory effects one per row and returns at once when there are none. Negative types
     * -50..-54 show a status icon followed by noEffectIcon. Positive types each show their icon,
     * glyph cell 12 and the value when that value is positive.
     */
    private void paintEffects(Graphics g, int px, int py, Accessory accessory) {
        if (!accessory.hasEffects()) return;
        Effect[] effects = accessory.getEffects();

        int anchor = Graphics.TOP | Graphics.LEFT;
        int y = py;
        for (int i = 0; i < effects.length; i++) {
            switch (effects[i].getType()) {
                //附带异常状态
                case -54:
                case -53:
                case -52:
                case -51:
                case -50: {
                    // The absolute value of the type minus 50 gives the status index; for example,
                    // -53 gives 3.
                    short status = (short) (Math.abs(effects[i].getType()) - 50);
                    if (status >= 0 && status < statusIcons.length && statusIcons[status] != null && noEffectIcon != null) {
                        statusIcons[status].draw(g, px, y, anchor);
                        int vx = px + statusIcons[status].getWidth() + iconPadding;
                        noEffectIcon.draw(g, vx, y, anchor);
                    }
                }
                break;
                case 6: {
                    if (medicineIcons[0] != null && effects[i].getValue() > 0) {
                        medicineIcons[0].draw(g, px, y, anchor);
                        int vx = px + medicineIcons[0].getWidth() + iconPadding;
                        int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, y + (rowHeight - digitHeight) / 2, anchor);
                        DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, y + (rowHeight - digitHeight) / 2, anchor);
                    }
                }
                break;
                case 7: {
                    if (medicineIcons[1] != null && effects[i].getValue() > 0) {
                        medicineIcons[1].draw(g, px, y, anchor);
                        int vx = px + medicineIcons[1].getWidth() + iconPadding;
                        int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, y + (rowHeight - digitHeight) / 2, anchor);
                        DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, y + (rowHeight - digitHeight) / 2, anchor);
                    }
                }
                break;
                case 8: {
                    if (atkIcon != null && effects[i].getValue() > 0) {
                        atkIcon.draw(g, px, y, anchor);
                        int vx = px + atkIcon.getWidth() + iconPadding;
                        int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, y + (rowHeight - digitHeight) / 2, anchor);
                        DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, y + (rowHeight - digitHeight) / 2, anchor);
                    }
                }
                break;
                case 9: {
                    if (defIcon != null && effects[i].getValue() > 0) {
                        defIcon.draw(g, px, y, anchor);
                        int vx = px + defIcon.getWidth() + iconPadding;
                        int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, y + (rowHeight - digitHeight) / 2, anchor);
                        DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, y + (rowHeight - digitHeight) / 2, anchor);
                    }
                }
                break;
                case 10: {
                    if (inteIcon != null && effects[i].getValue() > 0) {
                        inteIcon.draw(g, px, y, anchor);
                        int vx = px + inteIcon.getWidth() + iconPadding;
                        int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, y + (rowHeight - digitHeight) / 2, anchor);
                        DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, y + (rowHeight - digitHeight) / 2, anchor);
                    }
                }
                break;
                case 11: {
                    if (sharpIcon != null && effects[i].getValue() > 0) {
                        sharpIcon.draw(g, px, y, anchor);
                        int vx = px + sharpIcon.getWidth() + iconPadding;
                        int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, y + (rowHeight - digitHeight) / 2, anchor);
                        DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, y + (rowHeight - digitHeight) / 2, anchor);
                    }
                }
                break;
                case 12: {
                    if (stoutnessIcon != null && effects[i].getValue() > 0) {
                        stoutnessIcon.draw(g, px, y, anchor);
                        int vx = px + stoutnessIcon.getWidth() + iconPadding;
                        int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, y + (rowHeight - digitHeight) / 2, anchor);
                        DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, y + (rowHeight - digitHeight) / 2, anchor);
                    }
                }
                break;
                case 13: {
                    if (comboIcon != null && effects[i].getValue() > 0) {
                        comboIcon.draw(g, px, y, anchor);
                        int vx = px + comboIcon.getWidth() + iconPadding;
                        int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, y + (rowHeight - digitHeight) / 2, anchor);
                        DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, y + (rowHeight - digitHeight) / 2, anchor);
                    }
                }
                break;
                case 34: {
                    if (critIcon != null && effects[i].getValue() > 0) {
                        critIcon.draw(g, px, y, anchor);
                        int vx = px + critIcon.getWidth() + iconPadding;
                        int nextX = DrawUtil.drawGlyph(g, neutralImage, glyphWidth, 12, vx, y + (rowHeight - digitHeight) / 2, anchor);
                        DrawUtil.drawNumber(g, neutralImage, glyphWidth, effects[i].getValue(), nextX, y + (rowHeight - digitHeight) / 2, anchor);
                    }
                }
                break;
                default:
                    break;
            }
            // As in paintBonus, every effect takes a row, including types that draw nothing.
            y += (rowHeight + padding);
        }
    }

    /**
     * Scrolling is driven by painting: each call moves the text up one pixel once the wrapped text
     * is taller than the panel height of 51. For example, with a 12 px line height, 5 lines make
     * 60 > 51 and the text scrolls. Three lines make 36 and do not, so they stay at the offset
     * setText chose.
     */
    private void paintScrollingText(Graphics g, int x, int y) {

        if (text != null) {
            //文本长度大于视窗范围, 自动滚动
            if (lineCount * DrawUtil.lineHeight > height) {
                scrollPos--;
                // After the whole text has moved above its start (for example, below -60 for 5
                // lines of 12 px), scrollPos jumps to the panel height and the text re-enters from
                // below.
                if (scrollPos < -DrawUtil.lineHeight * lineCount) {
                    scrollPos = height;
                }
            }
        }
        // The scrolled top y + scrollPos is passed along with the area's origin and its
        // textAreaWidth by textAreaHeight size.
        DrawUtil.drawFormattedText(g, text, Colors.textColor,
                y + scrollPos, x, y, textAreaWidth, textAreaHeight);
    }

    /**
     * Drops the panel's references to its sprites, arrays, text, item and comparison reference.
     * visible and mode keep their values.
     */
    public final void release() {
        atkIcon = null;
        comboIcon = null;
        critIcon = null;
        sharpIcon = null;
        strIcon = null;
        consIcon = null;
        inteIcon = null;
        defIcon = null;
        stoutnessIcon = null;
        attributeIcon = null;
        slotIcons = null;
        rebuildIcon = null;
        neutralImage = null;
        magicIcons = null;
        statusIcons = null;
        noEffectIcon = null;
        medicineIcons = null;
        text = null;
        item = null;
        compared = null;
    }
}
