package unnamed;

/**
 * A (type, value) stat modifier carried by accessories and enhancements; the type is an effect
 * code as named by Item.getTypeName.
 */
public final class Effect {
    private short type = 0;
    private short value = 0;

    private Effect() {
    }

    public static Effect create(short type, short value) {
        Effect effect = new Effect();
        effect.type = type;
        effect.value = value;
        return effect;
    }

    public final short getType() {
        return type;
    }

    public final short getValue() {
        return value;
    }

    /**
     * Same text as one entry of ConsumableItem.getDescription, ending in ";".
     */
    public final String describe() {
        StringBuffer text = new StringBuffer();
        // Currency types print only the name, with the entry 28 prefix unless the type is -61; the
        // value is never shown.
        if (Item.isCurrencyType(type)) {
            if (type != -61) {
                text.append(StringTable.get(28));
            }
            text.append(Item.getTypeName(type));
        } else if (Item.isSpecialType(type)) {
            text.append(Item.getTypeName(type));
            // Special types print the value straight after the name, with no sign added.
            text.append(value);
        } else {
            text.append(Item.getTypeName(type));
            // Other stats always show a sign: 5 gives "+5", 0 gives "+0" and -3 gives "-3". Weapon
            // types also add "%".
            if (value >= 0) {
                text.append("+");
            }
            text.append(value);
            if (Item.isWeaponType(type)) {
                text.append("%");
            }
        }
        text.append(";");
        return text.toString();
    }
}
