/*
 * Draws a scrolling, cursor-driven list of mixed game entries (pet skill rows, skills,
 * enhancements, plain items and item stacks), one fixed-height row per entry, with a vertical
 * gauge when there are more entries than rows. Callers fill the backing Vector through addItem or
 * setItems, move the cursor with moveUp and moveDown, and read the chosen entry with getSelected.
 * The two move methods wrap around unless noWrap is set. paint walks the visible window starting
 * at topIndex and picks a layout from the entry's runtime type and, for stacks, from viewMode. It
 * reuses one StringBuffer plus the rowEntry and currentItem fields as per-row scratch, and entries
 * whose item id is 1499 or 99 go to paintRow instead.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListPanel extends BaseComponent {

    /**
     * Chooses the right-hand column for ItemStack rows: 2 shows half value and count as
     * "value(count)", 3 shows used and total enhancement slots as "used/slots", and any other
     * value shows just the count. Other entry types ignore it.
     */
    public byte viewMode = 0;
    /**
     * Index of the entry drawn in the top row; only keepCursorInView changes it, so the window
     * follows the cursor only when it is moved by moveUp or moveDown.
     */
    private int topIndex = 0;
    /**
     * Index of the highlighted entry; moveUp and moveDown keep it within 0..size-1, but setCursor
     * stores whatever it is given.
     */
    private int cursor = 0;
    /**
     * Set in the constructor to at least 14, so a 14-pixel icon fits and the divisions by it in
     * paint and keepCursorInView never divide by zero.
     */
    private int rowHeight = 0;
    /**
     * Pixels between icon and text; the selected row's icon is also shifted right by this amount.
     */
    private int iconGap = 2;
    /**
     * Width of a fixed sample level string in the default font, reserved at the right edge for a
     * Skill's upgrade-level text; computed once at construction, so DrawUtil.defaultFont must
     * exist before any ListPanel is built.
     */
    private int levelWidth = DrawUtil.defaultFont.stringWidth("99级");
    /**
     * Width of string table entry 51, the tag drawn right-aligned on equipped PetSkillRow entries.
     */
    private int suffixWidth = DrawUtil.defaultFont.stringWidth(StringTable.get(51));
    /**
     * Entries of any type; paint draws only the types it recognises, and other objects take up a
     * row but leave it blank.
     */
    private Vector items = null;
    /**
     * Per-row scratch for paint, reset to null at the start of every row along with currentItem.
     */
    private Object rowEntry = null;
    /**
     * One buffer reused for every label: emptied at each row start and again between a row's name
     * and its right-hand column.
     */
    private StringBuffer textBuffer = null;
    private Item currentItem = null;
    /**
     * Read only when noWrap is set, where it decides whether most layouts draw the selection
     * highlight; moveUp clears it on stepping past the top, and nothing in this class sets it
     * back.
     */
    public boolean cursorVisible = true;
    /**
     * When true, moveUp and moveDown stop at the ends of the list instead of wrapping around.
     */
    public boolean noWrap = false;

    public ListPanel() {
        super(1);
        // Example: a 12-pixel font line gives rows of 14, and a 20-pixel line gives rows of 20, so
        // text and icon both fit.
        this.rowHeight = Math.max(DrawUtil.lineHeight, 14);
        this.items = new Vector();
        this.textBuffer = new StringBuffer();
    }

    /**
     * With wrapping, stepping up from 0 in a five-entry list gives (0 - 1 + 5) % 5 = 4, the last
     * entry; adding count before the modulo keeps the result non-negative. With noWrap, stepping
     * past the top hides the highlight and leaves cursor and topIndex unchanged.
     */
    public final void moveUp() {
        if (this.noWrap && this.cursor - 1 < 0) {
            this.cursorVisible = false;
            return;
        } else {
            int count = this.items.size();
            // Skips an empty list, where the modulo by count would divide by zero.
            if (count > 0) {
                this.cursor = (this.cursor - 1 + count) % count;
                this.keepCursorInView();
            }
        }
    }

    /**
     * With wrapping, stepping down from 4 in a five-entry list gives (4 + 1) % 5 = 0. With noWrap
     * at the last entry nothing changes, and unlike moveUp cursorVisible is left alone.
     */
    public final void moveDown() {
        int count = this.items.size();
        if (!this.noWrap || this.cursor + 1 < count) {
            if (count > 0) {
                this.cursor = (this.cursor + 1) % count;
                this.keepCursorInView();
            }
        }
    }

    /**
     * Moves the window so the cursor stays visible: moving above the top makes the cursor the top
     * row, and reaching the last visible row scrolls by one. Example: height 70 and rowHeight 14
     * give 5 rows; cursor 6 with topIndex 0 satisfies 6 >= 0 + 5 - 1, so topIndex becomes 6 - 5 +
     * 1 = 2 and rows 2..6 show with the cursor at the bottom. Wrapping from the top to the last
     * entry sets topIndex to size - 5 in the same way.
     */
    private void keepCursorInView() {
        int visibleRows = this.height / this.rowHeight;
        if (this.cursor < this.topIndex) {
            this.topIndex = this.cursor;
        } else if (this.cursor >= this.topIndex + visibleRows - 1) {
            this.topIndex = this.cursor - visibleRows + 1;
        }
    }

    /**
     * Draws height / rowHeight rows starting at topIndex; row r has its top at y + 3 + r *
     * rowHeight, and the content column starts at x + 6. Example: rowHeight 14 and y 0 put row 2
     * at 31. A height smaller than one row draws nothing.
     */
    public final void paint(Graphics g, int x, int y) {
        if (this.items != null && !this.items.isEmpty()) {
            int visibleRows;
            if ((visibleRows = this.height / this.rowHeight) <= 0) {
                return;
            }

            // When true, the gauge is drawn at the right edge and the Skill level text moves 6
            // pixels further left to clear it.
            boolean scrollable = visibleRows < this.items.size();
            int left = x + 6;

            for (int row = 0; row < visibleRows; ++row) {
                // Clearing the scratch state first keeps text or entries from the previous row
                // from leaking into this one.
                this.textBuffer.delete(0, this.textBuffer.length());
                this.rowEntry = null;
                this.currentItem = null;
                int rowY = y + 3 + row * this.rowHeight;
                int index;
                // Rows beyond the end of the list, or an index below zero, stay blank.
                if ((index = row + this.topIndex) >= 0 && index < this.items.size()) {
                    this.rowEntry = this.items.elementAt(index);
                    if (this.rowEntry != null) {
                        String label;
                        // Entries are checked in a fixed order: PetSkillRow, then Item (Skill,
                        // Enhancement, then plain Item), then ItemStack. Subclasses must stay
                        // ahead of their supertypes or they will take the wrong layout.
                        if (this.rowEntry instanceof PetSkillRow) {
                            PetSkillRow skillRow = (PetSkillRow) this.rowEntry;
                            short itemId;
                            // items with id 1499 or 99 are drawn as a centered row
                            if ((itemId = skillRow.skill.getItemId()) != 1499 && itemId != 99) {
                                // Selected rows fill the whole row width from x, shift the icon
                                // right by iconGap and draw text in the selected colors with an
                                // outline; unselected rows use plain textColor without outline.
                                if (index == this.cursor) {
                                    // With wrapping the highlight is always drawn; with noWrap it
                                    // depends on cursorVisible.
                                    if (!this.noWrap || this.cursorVisible) {
                                        Panel.fillRect(g, Colors.selectionFill, x, rowY, this.width, this.rowHeight);
                                    }

                                    // Builds "Name [key…]" where key is the shortcut name from
                                    // labelOf followed by string table entry 54; unbound entries
                                    // get no bracket part.
                                    this.textBuffer.append(skillRow.skill.getName());
                                    if ((label = labelOf(skillRow)) != null) {
                                        this.textBuffer.append(" ");
                                        this.textBuffer.append("[");
                                        this.textBuffer.append(label);
                                        this.textBuffer.append(StringTable.get(54));
                                        this.textBuffer.append("]");
                                    }

                                    // Centers the 14-pixel icon vertically; for example, a
                                    // 20-pixel row gives an offset of 3.
                                    int iconY = this.rowHeight - 14 >> 1;
                                    // Example: with left at x + 6, the selected icon starts at x +
                                    // 8 and the text 16 pixels later at x + 24; unselected rows
                                    // put the icon at x + 6 and the text at x + 22.
                                    int iconX = left + this.iconGap;
                                    Item.drawIcon(g, skillRow.skill.template, iconX, rowY + iconY, Graphics.TOP | Graphics.LEFT);
                                    int textX = iconX + (14 + this.iconGap);
                                    // Centers one text line in the row; since rowHeight is at
                                    // least lineHeight it is never negative. Example: lineHeight
                                    // 12 and rowHeight 14 give 1.
                                    int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                    TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, this.textBuffer.toString(), textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    if (skillRow.equipped) {
                                        // Right-aligns the equipped tag with 6-pixel margins, so
                                        // it starts at left + width - 12 - suffixWidth.
                                        TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, StringTable.get(51), left + this.width - 6 - this.suffixWidth - 6, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    this.textBuffer.append(skillRow.skill.getName());
                                    if ((label = labelOf(skillRow)) != null) {
                                        this.textBuffer.append(" ");
                                        this.textBuffer.append("[");
                                        this.textBuffer.append(label);
                                        this.textBuffer.append(StringTable.get(54));
                                        this.textBuffer.append("]");
                                    }

                                    int iconY = this.rowHeight - 14 >> 1;
                                    Item.drawIcon(g, skillRow.skill.template, left, rowY + iconY, Graphics.TOP | Graphics.LEFT);
                                    int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                    TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + 14 + this.iconGap, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    if (skillRow.equipped) {
                                        TextDraw.drawText(g, Colors.textColor, StringTable.get(51), left + this.width - 6 - this.suffixWidth - 6, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            } else {
                                // The centered layout receives the skill itself, and paintRow
                                // swaps in its template for the icon.
                                this.paintRow(g, skillRow.skill, index, x, left, rowY);
                            }
                        } else if (this.rowEntry instanceof Item) {
                            short itemId;
                            // The same id test used for pet skill rows applies to every Item
                            // subtype before its own layout is chosen.
                            if ((itemId = ((Item) this.rowEntry).getItemId()) != 1499 && itemId != 99) {
                                if (this.rowEntry instanceof Skill) {
                                    Skill skill = (Skill) this.rowEntry;
                                    if (index == this.cursor) {
                                        if (!this.noWrap || this.cursorVisible) {
                                            Panel.fillRect(g, Colors.selectionFill, x, rowY, this.width, this.rowHeight);
                                        }

                                        this.textBuffer.append(skill.getName());
                                        if ((label = labelOf(skill)) != null) {
                                            this.textBuffer.append(" ");
                                            this.textBuffer.append("[");
                                            this.textBuffer.append(label);
                                            this.textBuffer.append(StringTable.get(54));
                                            this.textBuffer.append("]");
                                        }

                                        int iconY = this.rowHeight - 14 >> 1;
                                        int iconX = left + this.iconGap;
                                        Item.drawIcon(g, skill.template, iconX, rowY + iconY, Graphics.TOP | Graphics.LEFT);
                                        int textX = iconX + (14 + this.iconGap);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, this.textBuffer.toString(), textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                        // The buffer is emptied so it can hold the level:
                                        // getUpgradeLevel followed by string table entry 63,
                                        // starting at left + width - 6 - levelWidth and 6 pixels
                                        // further left when the gauge is shown.
                                        this.textBuffer.delete(0, this.textBuffer.length());
                                        this.textBuffer.append(skill.getUpgradeLevel());
                                        this.textBuffer.append(StringTable.get(63));
                                        TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, this.textBuffer.toString(), left + this.width - 6 - this.levelWidth - (scrollable ? 6 : 0), rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        this.textBuffer.append(skill.getName());
                                        if ((label = labelOf(skill)) != null) {
                                            this.textBuffer.append(" ");
                                            this.textBuffer.append("[");
                                            this.textBuffer.append(label);
                                            this.textBuffer.append(StringTable.get(54));
                                            this.textBuffer.append("]");
                                        }

                                        int iconY = this.rowHeight - 14 >> 1;
                                        Item.drawIcon(g, skill.template, left, rowY + iconY, Graphics.TOP | Graphics.LEFT);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + 14 + this.iconGap, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                        this.textBuffer.delete(0, this.textBuffer.length());
                                        this.textBuffer.append(skill.getUpgradeLevel());
                                        this.textBuffer.append(StringTable.get(63));
                                        TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + this.width - 6 - this.levelWidth - (scrollable ? 6 : 0), rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else if (this.rowEntry instanceof Enhancement) {
                                    // Enhancement rows have no right-hand column, and their icon
                                    // is drawn from the enhancement itself instead of a template.
                                    Item enhancement = (Enhancement) this.rowEntry;
                                    if (index == this.cursor) {
                                        if (!this.noWrap || this.cursorVisible) {
                                            Panel.fillRect(g, Colors.selectionFill, x, rowY, this.width, this.rowHeight);
                                        }

                                        this.textBuffer.append(enhancement.getName());
                                        if ((label = labelOf(enhancement)) != null) {
                                            this.textBuffer.append(" ");
                                            this.textBuffer.append("[");
                                            this.textBuffer.append(label);
                                            this.textBuffer.append(StringTable.get(54));
                                            this.textBuffer.append("]");
                                        }

                                        int iconY = this.rowHeight - 14 >> 1;
                                        int iconX = left + this.iconGap;
                                        Item.drawIcon(g, enhancement, iconX, rowY + iconY, Graphics.TOP | Graphics.LEFT);
                                        int textX = iconX + (14 + this.iconGap);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, this.textBuffer.toString(), textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        this.textBuffer.append(enhancement.getName());
                                        if ((label = labelOf(enhancement)) != null) {
                                            this.textBuffer.append(" ");
                                            this.textBuffer.append("[");
                                            this.textBuffer.append(label);
                                            this.textBuffer.append(StringTable.get(54));
                                            this.textBuffer.append("]");
                                        }

                                        Item.drawIcon(g, enhancement, left, rowY + (this.rowHeight - 14 >> 1), Graphics.TOP | Graphics.LEFT);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + 14 + this.iconGap, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else if (this.rowEntry instanceof Item) {
                                    // Plain items get no shortcut label; the right-hand column is
                                    // getValue, right-aligned by measuring its drawn width.
                                    Item item = (Item) this.rowEntry;
                                    if (index == this.cursor) {
                                        // This layout fills the highlight without consulting
                                        // noWrap or cursorVisible.
                                        Panel.fillRect(g, Colors.selectionFill, x, rowY, this.width, this.rowHeight);
                                        this.textBuffer.append(item.getName());
                                        int iconY = this.rowHeight - 14 >> 1;
                                        int iconX = left + this.iconGap;
                                        // dark shadow under the raised icon
                                        g.setColor(0);
                                        // Example: with iconY 0 the shadow covers rowY + 7 to rowY
                                        // + 14, while the icon is drawn from rowY - 4, so the icon
                                        // sits lifted above it.
                                        g.fillRoundRect(iconX, rowY + iconY + 7, 14, 7, 20, 20);
                                        Item.drawIcon(g, item, iconX, rowY + iconY - 4, Graphics.TOP | Graphics.LEFT);
                                        int textX = iconX + (14 + this.iconGap);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, this.textBuffer.toString(), textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                        this.textBuffer.delete(0, this.textBuffer.length());
                                        this.textBuffer.append(item.getValue());
                                        // The value is drawn in plain textColor even on the
                                        // selected row. Its start is left + width - 12 -
                                        // valueWidth; for width 120 and a 20-pixel value, that is
                                        // left + 88.
                                        TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + this.width - 6 - DrawUtil.defaultFont.stringWidth(this.textBuffer.toString()) - 6, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        Item.drawIcon(g, item, left, rowY + (this.rowHeight - 14 >> 1), Graphics.TOP | Graphics.LEFT);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.textColor, item.getName(), left + 14 + this.iconGap, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                        // The name was drawn straight from getName, so the buffer
                                        // holds only the value here.
                                        this.textBuffer.append(item.getValue());
                                        TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + this.width - 6 - DrawUtil.defaultFont.stringWidth(this.textBuffer.toString()) - 6, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            } else {
                                // Centered layout for the special item ids, drawn with the entry's
                                // own name.
                                this.paintRow(g, (Item) this.rowEntry, index, x, left, rowY);
                            }
                        } else if (this.rowEntry instanceof ItemStack) {
                            // The stack's item supplies the id for the test below and, for the
                            // special ids, is what paintRow draws.
                            this.currentItem = ((ItemStack) this.rowEntry).item;
                            short itemId;
                            if ((itemId = this.currentItem.getItemId()) != 1499 && itemId != 99) {
                                if (this.viewMode == 2) {
                                    ItemStack stack = (ItemStack) this.rowEntry;
                                    if (index == this.cursor) {
                                        if (!this.noWrap || this.cursorVisible) {
                                            Panel.fillRect(g, Colors.selectionFill, x, rowY, this.width, this.rowHeight);
                                        }

                                        this.textBuffer.append(stack.item.getName());
                                        if ((label = labelOf(stack)) != null) {
                                            this.textBuffer.append(" ");
                                            this.textBuffer.append("[");
                                            this.textBuffer.append(label);
                                            this.textBuffer.append(StringTable.get(54));
                                            this.textBuffer.append("]");
                                        }

                                        int iconY = this.rowHeight - 14 >> 1;
                                        int iconX = left + this.iconGap;
                                        Item.drawIcon(g, stack.item, iconX, rowY + iconY, Graphics.TOP | Graphics.LEFT);
                                        int textX = iconX + (14 + this.iconGap);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, this.textBuffer.toString(), textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                        this.textBuffer.delete(0, this.textBuffer.length());
                                        // Right-hand column for mode 2, e.g. half value 50 and
                                        // count 3 give "50(3)".
                                        this.textBuffer.append(stack.item.getHalfValue());
                                        this.textBuffer.append("(");
                                        this.textBuffer.append(stack.count);
                                        this.textBuffer.append(")");
                                        TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, this.textBuffer.toString(), left + this.width - 6 - DrawUtil.defaultFont.stringWidth(this.textBuffer.toString()) - 6, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        this.textBuffer.append(stack.item.getName());
                                        if ((label = labelOf(stack)) != null) {
                                            this.textBuffer.append(" ");
                                            this.textBuffer.append("[");
                                            this.textBuffer.append(label);
                                            this.textBuffer.append(StringTable.get(54));
                                            this.textBuffer.append("]");
                                        }

                                        int iconY = this.rowHeight - 14 >> 1;
                                        Item.drawIcon(g, stack.item, left, rowY + iconY, Graphics.TOP | Graphics.LEFT);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + 14 + this.iconGap, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                        this.textBuffer.delete(0, this.textBuffer.length());
                                        this.textBuffer.append(stack.item.getHalfValue());
                                        this.textBuffer.append("(");
                                        this.textBuffer.append(stack.count);
                                        this.textBuffer.append(")");
                                        TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + this.width - 6 - DrawUtil.defaultFont.stringWidth(this.textBuffer.toString()) - 6, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else if (this.viewMode == 3) {
                                    // Mode 3 shows enhancement slot usage and no shortcut label.
                                    Item item = ((ItemStack) this.rowEntry).item;
                                    // Entries that are neither Weapon nor Armor show 0/0.
                                    int used = 0;
                                    byte slots = 0;
                                    if (item instanceof Weapon) {
                                        // Example: a weapon with one enhancement out of three
                                        // slots shows "1/3".
                                        used = ((Weapon) item).countEnhancements();
                                        slots = ((Weapon) item).getSlotCount();
                                    } else if (item instanceof Armor) {
                                        used = ((Armor) item).countEnhancements();
                                        slots = ((Armor) item).getSlotCount();
                                    }

                                    if (index == this.cursor) {
                                        // Like the plain Item layout, this highlight is drawn
                                        // without consulting noWrap or cursorVisible.
                                        Panel.fillRect(g, Colors.selectionFill, x, rowY, this.width, this.rowHeight);
                                        this.textBuffer.append(item.getName());
                                        int iconY = this.rowHeight - 14 >> 1;
                                        int iconX = left + this.iconGap;
                                        // dark shadow under the raised icon
                                        g.setColor(0);
                                        g.fillRoundRect(iconX, rowY + iconY + 7, 14, 7, 20, 20);
                                        Item.drawIcon(g, item, iconX, rowY + iconY - 4, Graphics.TOP | Graphics.LEFT);
                                        int textX = iconX + (14 + this.iconGap);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, this.textBuffer.toString(), textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                        this.textBuffer.delete(0, this.textBuffer.length());
                                        this.textBuffer.append(used);
                                        this.textBuffer.append("/");
                                        this.textBuffer.append(slots);
                                        TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + this.width - 6 - DrawUtil.defaultFont.stringWidth(this.textBuffer.toString()) - 6, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        Item.drawIcon(g, item, left, rowY + (this.rowHeight - 14 >> 1), Graphics.TOP | Graphics.LEFT);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.textColor, item.getName(), left + 14 + this.iconGap, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                        this.textBuffer.delete(0, this.textBuffer.length());
                                        this.textBuffer.append(used);
                                        this.textBuffer.append("/");
                                        this.textBuffer.append(slots);
                                        TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + this.width - 6 - DrawUtil.defaultFont.stringWidth(this.textBuffer.toString()) - 6, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    // Every viewMode other than 2 and 3 lands here and shows the
                                    // stack count on the right.
                                    ItemStack stack = (ItemStack) this.rowEntry;
                                    if (index == this.cursor) {
                                        if (!this.noWrap || this.cursorVisible) {
                                            Panel.fillRect(g, Colors.selectionFill, x, rowY, this.width, this.rowHeight);
                                        }

                                        this.textBuffer.append(stack.item.getName());
                                        if ((label = labelOf(stack)) != null) {
                                            this.textBuffer.append(" ");
                                            this.textBuffer.append("[");
                                            this.textBuffer.append(label);
                                            this.textBuffer.append(StringTable.get(54));
                                            this.textBuffer.append("]");
                                        }

                                        int iconY = this.rowHeight - 14 >> 1;
                                        int iconX = left + this.iconGap;
                                        Item.drawIcon(g, stack.item, iconX, rowY + iconY, Graphics.TOP | Graphics.LEFT);
                                        int textX = iconX + (14 + this.iconGap);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, this.textBuffer.toString(), textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                        this.textBuffer.delete(0, this.textBuffer.length());
                                        this.textBuffer.append(stack.count);
                                        TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, this.textBuffer.toString(), left + this.width - 6 - DrawUtil.defaultFont.stringWidth(this.textBuffer.toString()) - 6, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        this.textBuffer.append(stack.item.getName());
                                        if ((label = labelOf(stack)) != null) {
                                            this.textBuffer.append(" ");
                                            this.textBuffer.append("[");
                                            this.textBuffer.append(label);
                                            this.textBuffer.append(StringTable.get(54));
                                            this.textBuffer.append("]");
                                        }

                                        int iconY = this.rowHeight - 14 >> 1;
                                        Item.drawIcon(g, stack.item, left, rowY + iconY, Graphics.TOP | Graphics.LEFT);
                                        int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
                                        TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + 14 + this.iconGap, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                        this.textBuffer.delete(0, this.textBuffer.length());
                                        this.textBuffer.append(stack.count);
                                        TextDraw.drawText(g, Colors.textColor, this.textBuffer.toString(), left + this.width - 6 - DrawUtil.defaultFont.stringWidth(this.textBuffer.toString()) - 6, rowY + textY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            } else {
                                this.paintRow(g, this.currentItem, index, x, left, rowY);
                            }
                        }
                    }
                }
            }

            if (scrollable) {
                // Passes the total entries, the first visible index and the visible row count; the
                // gauge sits in the 6-pixel band at the right edge and spans the panel's full
                // height.
                DrawUtil.drawVerticalGauge(g, this.items.size(), this.topIndex, visibleRows, x + this.width - 6, y, this.height);
            }

        }
    }

    // draws the icon and name centered in the row
    private void paintRow(Graphics g, Item item, int index, int x, int left, int rowY) {
        // The icon comes from currentItem: a Weapon's getInfo, an Armor's getData, a Skill's
        // template, or else the item itself, while the name always comes from item. If that icon
        // source is null the row draws nothing, not even the highlight. Text uses the selected
        // colors on every row, selected or not.
        this.currentItem = item;
        if (item instanceof Weapon) {
            this.currentItem = ((Weapon) item).getInfo();
        } else if (item instanceof Armor) {
            this.currentItem = ((Armor) item).getData();
        } else if (item instanceof Skill) {
            this.currentItem = ((Skill) item).template;
        }

        if (this.currentItem != null) {
            if (index == this.cursor && (!this.noWrap || this.cursorVisible)) {
                Panel.fillRect(g, Colors.selectionFill, x, rowY, this.width, this.rowHeight);
            }

            this.textBuffer.append(item.getName());
            int textWidth = DrawUtil.defaultFont.stringWidth(this.textBuffer.toString());
            int contentWidth = textWidth + (14 + this.iconGap);
            // Centers icon plus name within width - 12. Example: width 120 and a 40-pixel name
            // give contentWidth 56 and offset (120 - 12 - 56) >> 1 = 26, so the icon is at left +
            // 26 and the text at left + 42; wider content gives a negative offset and shifts left.
            int iconX = left + (this.width - 12 - contentWidth >> 1);
            int iconY = this.rowHeight - 14 >> 1;
            Item.drawIcon(g, this.currentItem, iconX, rowY + iconY, Graphics.TOP | Graphics.LEFT);
            int textX = iconX + (14 + this.iconGap);
            int textY = this.rowHeight - DrawUtil.lineHeight >> 1;
            TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, this.textBuffer.toString(), textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns the shortcut key name bound to a Usable, or null for any other entry or an unbound
     * one. Entries are matched by identity against the player's shortcut slots, and the first
     * slot found wins.
     */
    private static String labelOf(Object entry) {
        // Entries that are not Usable return null at once, without scanning the slots.
        if (!(entry instanceof Usable)) {
            return null;
        } else {
            // Reads WorldScreen.instance.player, so both must exist whenever a Usable entry is
            // painted.
            for (int slot = 0; slot < WorldScreen.instance.player.itemSlots.length; ++slot) {
                if (WorldScreen.instance.player.itemSlots[slot] == entry) {
                    return WorldScreen.keyName(slot);
                }
            }

            return null;
        }
    }

    /**
     * Null is ignored, so a null entry can reach paint only through a Vector handed to setItems,
     * and paint leaves such a row blank.
     */
    public final void addItem(Object item) {
        if (item != null) {
            this.items.addElement(item);
        }
    }

    /**
     * clear empties the previous Vector in place before it is replaced, so any other holder of
     * that Vector sees it emptied. The new Vector is kept by reference, and cursor and topIndex
     * keep their old values.
     */
    public final void setItems(Vector newItems) {
        this.clear();
        if (newItems == null) {
            this.items = new Vector();
        } else {
            this.items = newItems;
        }
    }

    public final int getCursor() {
        return this.cursor;
    }

    /**
     * No range check and no scrolling; topIndex catches up only on the next moveUp or moveDown.
     */
    public final void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException when cursor is outside the list, for
     * example on an empty list.
     */
    public final Object getSelected() {
        return this.items.elementAt(this.cursor);
    }

    public final int size() {
        return this.items.size();
    }

    /**
     * Checks for null first, so it is harmless after dispose and is reused by setItems on the
     * outgoing list.
     */
    public final void clear() {
        if (this.items != null && !this.items.isEmpty()) {
            this.items.removeAllElements();
        }

    }

    /**
     * After this, items and textBuffer are null: paint and clear return without drawing or
     * failing, while size, getSelected and addItem throw NullPointerException.
     */
    public final void dispose() {
        this.items.removeAllElements();
        this.items = null;
        this.rowEntry = null;
        this.textBuffer = null;
    }
}
