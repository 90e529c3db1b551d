package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base class for all item definitions and instances.
 * 
 * <p>Static helpers read items from a stream, draw item icons and map
 * type codes to display names.
 */
public abstract class Item implements GameConstants {
    /**
     * Id read by readBase and SkillType.read; returned by getItemId.
     */
    protected short id = -1;           // item id
    public byte kind = -1;                      // item kind
    protected String name = "";                 // display name
    private String text = "";                   // description text
    private int value = 0;                      // base monetary value
    /**
     * 1-based: drawIcon and drawBigIcon skip values below 1, so -1 means no icon.
     */
    public byte icon = -1;                      // icon index (1-based)

    private static Image bigIcon;

    static {
        // Must stay above bigIconsPerRow: static initializers run in source order, so moving this
        // load below it would call getWidth on a null image.
        bigIcon = DrawUtil.loadImage("/i_big.png");
    }

    /**
     * Big icons are 50 px squares laid out row by row; a 500 px wide sheet gives 10 per row.
     */
    private static int bigIconsPerRow = bigIcon.getWidth() / 50;
    private static Image iconSheet;
    static {
        // Loaded before iconsPerRow for the same source-order reason as bigIcon.
        iconSheet = DrawUtil.loadImage("/i.png");
    }

    /**
     * Small icons are 14 px squares; a 700 px wide sheet gives 50 per row.
     */
    private static int iconsPerRow = iconSheet.getWidth() / 14;
    /**
     * Per-instance cache of this item's pixel offset in iconSheet; -1 means not yet computed.
     */
    private int iconX = -1, iconY = -1;

    /**
     * Creates an item of the given kind.
     */
    public Item(byte itemKind) {
        kind = itemKind;
    }

    /**
     * Read derived item data from a stream.
     */
    public abstract void read(DataInputStream inputStream) throws IOException;

    /**
     * Write derived item data into a stream.
     */
    public abstract void write(DataOutputStream outputStream) throws IOException;

    /**
     * Factory method: read the next persisted item from a stream and
     * return the corresponding configured {@code Item}.
     *
     * @param inputStream stream positioned at the prefix describing an item
     * @return the item read, or null if the prefix is unknown or the definition is missing
     */
    public static Item readItem(DataInputStream inputStream) throws IOException {
        // Prefixes 1..8 carry only an id, while 9 and 10 carry an id followed by an enhancement
        // list.
        byte prefix = inputStream.readByte();

        switch (prefix) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                short id = inputStream.readShort();
                return AssetLoader.getObjectById(id);
            // Every enhancement id is read even when the definition lookup fails, so the stream
            // stays aligned for the next item.
            case 9: {
                short weaponTypeId = inputStream.readShort();
                WeaponType weaponDefinition = AssetLoader.getWeaponType(weaponTypeId);
                byte enhancementCount = inputStream.readByte();
                Enhancement[] loadedEnhancements = null;
                // A count of zero or below leaves the array null rather than empty.
                if (enhancementCount > 0) {
                    loadedEnhancements = new Enhancement[enhancementCount];
                    for (int index = 0; index < enhancementCount; index++) {
                        short enhancementID = inputStream.readShort();
                        // An id of -1 marks an empty enhancement slot and leaves a null entry at
                        // that index.
                        if (enhancementID != -1) {
                            Enhancement def = AssetLoader.getEnhancement(enhancementID);
                            loadedEnhancements[index] = def;
                        }
                    }
                }
                // Checked only after the whole record is consumed; returning earlier would
                // misalign the stream.
                if (weaponDefinition == null) {
                    return null;
                }
                return new Weapon(
                        weaponDefinition,
                        loadedEnhancements
                );
            }
            // Same layout as prefix 9, but resolves an armour definition into an Armor.
            case 10: {
                short armorTypeId = inputStream.readShort();
                ArmorType armorDefinition = AssetLoader.getArmorType(armorTypeId);
                byte enhancementCount = inputStream.readByte();
                Enhancement[] loadedEnhancements = null;
                if (enhancementCount > 0) {
                    loadedEnhancements = new Enhancement[enhancementCount];
                    for (int index = 0; index < enhancementCount; index++) {
                        short enhancementID = inputStream.readShort();
                        if (enhancementID != -1) {
                            Enhancement def = AssetLoader.getEnhancement(enhancementID);
                            loadedEnhancements[index] = def;
                        }
                    }
                }
                if (armorDefinition == null) {
                    return null;
                }
                return new Armor(
                        armorDefinition,
                        loadedEnhancements
                );
            }
            default:
                return null; // unknown sub-type
        }
    }

    /**
     * Reads the fields that are shared by all item types.
     */
    final protected void readBase(DataInputStream inputStream) throws IOException {
        // Field order is the stream format; value is read as a short and widened to int.
        id = inputStream.readShort();
        name = inputStream.readUTF();
        value = inputStream.readShort();
        icon = inputStream.readByte();
    }

    /**
     * Return true if this item's kind is one of the equipment kinds.
     */
    public final boolean isEquippable() {
        if (equipmentKinds == null) {
            return false;
        }

        // An empty equipmentKinds matches nothing, just like a null one.
        for (int index = equipmentKinds.length - 1; index >= 0; index--) {
            if (kind == equipmentKinds[index]) {
                return true;
            }
        }

        return false;
    }

    // === Getters ===============================================================
    public String getDescription() {
        return text;
    }

    public short getItemId() {
        return id;
    }

    public byte getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public byte getIcon() {
        return icon;
    }

    public int getValue() {
        return value;
    }
    // ===========================================================================

    public int getTripleValue() {
        // EnhanceDialog uses this as the price of the option that needs no materials.
        return value * 3;
    }

    public int getHalfValue() {
        // Arithmetic shift halves and rounds down: 7 gives 3 and -3 gives -2.
        return value >> 1;
    }

    /**
     * Draw the item's icon from the small icon sheet.
     */
    public static void drawIcon(Graphics graphics, Item item, int drawX, int drawY, int anchor) {
        // Icon 0 or below means there is no icon to draw.
        if (item == null || item.getIcon() - 1 < 0) {
            return;
        }

        // Computed once per instance from icon; changing icon later does not move the cached
        // offset.
        if (item.iconX == -1) {
            // With 50 icons per row, icon 53 is index 52, so it lands at column 2, row 1, giving
            // x=28 and y=14.
            item.iconX = ((item.getIcon() - 1) % iconsPerRow) * 14;
        }
        if (item.iconY == -1) {
            item.iconY = ((item.getIcon() - 1) / iconsPerRow) * 14;
        }
        DrawUtil.drawImageRegion(
                graphics,
                iconSheet,
                item.iconX,
                item.iconY,
                14,
                14,
                Sprite.TRANS_NONE,
                drawX,
                drawY,
                anchor
        );
    }

    /**
     * Draw a fixed icon (index 65) from the small icon sheet.
     */
    public static void drawDefaultIcon(Graphics graphics, int icon, int drawX, int drawY, int anchor) {
        // The icon and anchor parameters are ignored; the position always comes from index 65, and
        // the anchor is fixed at TOP | LEFT.
        final int defaultIcon = 65;
        int iconX = (defaultIcon % iconsPerRow) * 14;
        int iconY = (defaultIcon / iconsPerRow) * 14;
        DrawUtil.drawImageRegion(graphics, iconSheet, iconX, iconY, 14, 14, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw the big icon.
     */
    public static void drawBigIcon(Graphics graphics, int icon, int drawX, int drawY, int anchor) {
        if (icon - 1 < 0) {
            return;
        }

        // Same layout rule as drawIcon with 50 px cells; with 10 per row, icon 12 gives x=50 and
        // y=50.
        int iconX = ((icon - 1) % bigIconsPerRow) * 50;
        int iconY = ((icon - 1) / bigIconsPerRow) * 50;
        DrawUtil.drawImageRegion(graphics, bigIcon, iconX, iconY, 50, 50, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * True if the type code lies in 30..49.
     */
    public static final boolean isWeaponType(short type) {
        // Inclusive bounds: 30 and 49 both count.
        if (type < 30 || type > 49) {
            return false;
        }
        return true;
    }

    /**
     * True if the type code lies in -5..-1 or -61..-50.
     */
    public static final boolean isCurrencyType(short type) {
        // False only when the code is outside both ranges; -5..-1 and -61..-50 are inclusive.
        if ((type < -5 || type > -1) && (type < -61 || type > -50)) {
            return false;
        }
        return true;
    }

    /**
     * True if the type code lies in 80..99.
     */
    public static final boolean isSpecialType(short type) {
        if (type < 80 || type > 99) {
            return false;
        }
        return true;
    }

    /**
     * Map a numeric type code to a human-friendly name. The names are
     * looked up in StringTable.
     */
    public static final String getTypeName(int type) {
        String str = "";

        // Negative currency codes share table entries with their positive counterparts (-55 and 55
        // both map to 24). Codes 6..15 append entry 12 as a suffix.
        switch (type) {
            case -61:
                str = StringTable.get(35);
                break;
            case -55:
                str = StringTable.get(24);
                break;
            case -54:
                str = StringTable.get(23);
                break;
            case -53:
                str = StringTable.get(22);
                break;
            case -52:
                str = StringTable.get(21);
                break;
            case -51:
                str = StringTable.get(20);
                break;
            case -50:
                str = StringTable.get(19);
                break;
            case -5:
                str = StringTable.get(5);
                break;
            case -4:
                str = StringTable.get(4);
                break;
            case -3:
                str = StringTable.get(3);
                break;
            case -2:
                str = StringTable.get(2);
                break;
            case -1:
                str = StringTable.get(1);
                break;
            case 0:
                str = StringTable.get(0);
                break;
            case 1:
                str = StringTable.get(1);
                break;
            case 2:
                str = StringTable.get(2);
                break;
            case 3:
                str = StringTable.get(3);
                break;
            case 4:
                str = StringTable.get(4);
                break;
            case 5:
                str = StringTable.get(5);
                break;
            case 6:
                str = StringTable.get(13) + StringTable.get(12);
                break;
            case 7:
                str = StringTable.get(14) + StringTable.get(12);
                break;
            case 8:
                str = StringTable.get(15) + StringTable.get(12);
                break;
            case 9:
                str = StringTable.get(16) + StringTable.get(12);
                break;
            case 10:
                str = StringTable.get(11) + StringTable.get(12);
                break;
            case 11:
                str = StringTable.get(6) + StringTable.get(12);
                break;
            case 12:
                str = StringTable.get(7) + StringTable.get(12);
                break;
            case 13:
                str = StringTable.get(8) + StringTable.get(12);
                break;
            case 14:
                str = StringTable.get(9) + StringTable.get(12);
                break;
            case 15:
                str = StringTable.get(10) + StringTable.get(12);
                break;
            case 20:
                str = StringTable.get(13);
                break;
            case 21:
                str = StringTable.get(14);
                break;
            case 30:
                str = StringTable.get(13);
                break;
            case 31:
                str = StringTable.get(14);
                break;
            case 32:
                str = StringTable.get(15);
                break;
            case 33:
                str = StringTable.get(16);
                break;
            case 34:
                str = StringTable.get(17);
                break;
            case 35:
                str = StringTable.get(18);
                break;
            case 50:
                str = StringTable.get(19);
                break;
            case 51:
                str = StringTable.get(20);
                break;
            case 52:
                str = StringTable.get(21);
                break;
            case 53:
                str = StringTable.get(22);
                break;
            case 54:
                str = StringTable.get(23);
                break;
            case 55:
                str = StringTable.get(24);
                break;
            case 80:
                str = StringTable.get(25);
                break;
            // Unlisted codes, such as 16..19 or 81..99, fall back to the same name as code 0.
            default:
                str = StringTable.get(0);
                break;
        }

        return str;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onUse(int targetIndex) {
        // default no-op
    }
}
