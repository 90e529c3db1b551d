/*
 * Holds the player's fighter state on top of Fighter: base stats and their growth, four equipment
 * slots, quick item and skill slots, auto-use slots for HP, MP and ailments, bit sets for
 * achievements and stat milestones, and a guard charge with its animation. load builds a character
 * from a template stream, while loadSave and toBytes read and write the save record in one fixed
 * field order, so the two must always change together. Every change to a base stat or to equipment
 * ends in recalculateStats, which rebuilds the derived combat values from the bases plus the worn
 * items. Input arrives through applyAction for field moves and quick slots and through onEvent for
 * attack combos, and draw layers the level-up effects, the blade overlay and the guard frame
 * around the Fighter's own drawing. Inventory, pet, map and tips are all reached through the
 * shared WorldScreen instance.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PlayerState
extends Fighter {
    /**
     * Only the length of this array is read in this class: it sets the size of the equipment array
     * to four slots.
     */
    public static final byte[] SLOT_INDICES = new byte[]{0, 1, 2, 3};
    private WornItem[] equipment;
    /**
     * Percent applied to expToNextLevel at each level-up; 100 keeps the requirement flat, and
     * values above 100 make each level cost more.
     */
    private byte expGrowthPercent;
    /**
     * The growth bytes are added to the matching base stat at each level-up. They are signed, so a
     * negative growth lowers the stat. mpGrowth is also added to current MP by
     * recalculateStats(true).
     */
    private byte hpGrowth;
    private byte mpGrowth;
    private byte strGrowth;
    private byte vitGrowth;
    private byte agiGrowth;
    private int expToNextLevel;
    /**
     * Guard charges. While this is above zero, takeHit spends one instead of taking damage.
     * Entering guard mode 0 through setMode(0, false) sets it to 1, or to 2 with the pet whose id
     * is 5.
     */
    public int chargeCount;
    private int achievementFlags;
    /**
     * Bit set of stat milestones. Bits 1 to 5 are set once by the base setters when max HP, max
     * MP, strength, vitality or agility first pass 4000, 2000, 1200, 500 or 800. hasSkill tests
     * the bits of this set.
     */
    private int buffFlags;
    private int bonusCount;
    /**
     * Copy of WorldScreen.frame: toBytes takes it and loadSave pushes it back into
     * WorldScreen.frame.
     */
    private int savedFrame;
    public int enemiesDefeated;
    public int bestHitStreak;
    public int bestDamage;
    public int timesDefeated;
    public int deaths;
    public int wealth;
    public int resources;
    public int luck;
    /**
     * Quick slots, each null, an ItemStack or a Skill. applyAction fires the one bound to a key
     * through WorldScreen.indexOfKey.
     */
    public Object[] itemSlots;
    /**
     * Item ids read from the save, -1 for an empty slot. refreshItems turns them back into the
     * objects held in itemSlots.
     */
    private short[] itemSlotIds;
    /**
     * Slot 0 is driven by HP percent and slot 1 by MP percent, both in onStatChanged. Slot 2 cures
     * ailments in useCureSlot.
     */
    public ItemStack[] autoUseSlots;
    private short[] autoUseSlotIds;
    /**
     * Percent for each auto-use slot. onStatChanged acts on a slot only when its value lies in
     * 10..90.
     */
    private byte[] autoUseThresholds;
    private byte spareSlots;
    private byte weaponAttribute;
    /**
     * Counts the combo presses absorbed before the next attack step in onEvent. It goes back to 0
     * on each step and in phase 2.
     */
    private byte idleCounter;
    /**
     * Current step of the attack combo. It picks action 18 + 3 * comboLevel and raises damage in
     * calcBaseDamage.
     */
    private byte comboLevel;
    /**
     * Combo steps the weapon allows. comboLevel wraps to 0 on reaching it, so a value of 0, as
     * when no weapon is worn, keeps every swing at step 0.
     */
    private byte comboThreshold;
    private int turnAccumulator;
    /**
     * Last key seen during an attack. Two equal direction presses in a row make a dash, and key 5
     * advances the combo.
     */
    private int pendingKey;
    /**
     * True from a level-up until the fade frame finishes. While it is set, draw shows the flash
     * and fade frames.
     */
    private boolean effectActive;
    private Frame flashEffect;
    private Frame fadeEffect;
    /**
     * Guard animation mode. -1 draws nothing, 0 plays frame 0 of baseAnimation, 1 plays frame 3
     * and 2 plays frame 6, as set in setMode and stepped in draw.
     */
    private int currentMode;
    private Animation baseAnimation;
    private Frame activeFrame;
    /**
     * Blade overlay that copies the player's attack actions. recalculateStats creates it, together
     * with hitEffectSprite, the first time a weapon is worn.
     */
    private Mover bladeEffect;
    public Mover hitEffectSprite;
    private int weaponVariant;
    private int armorVariant;
    private EquipmentLayer weaponSprite;
    private EquipmentLayer armorSprite;
    /**
     * WorldScreen.frame at which an action 3..5 ended with no key pressed, and 0 while unset.
     * applyAction compares it with the current frame to spot a quick repeat press.
     */
    private long lastHitTick;
    private int templateId;
    private int baseMaxHp;
    private int baseMaxMp;
    /**
     * Derived strength, vitality and agility after equipment and accessory effects. The base
     * setters write the Fighter fields priority, statVitality and statAgility instead.
     */
    private short strStat;
    private short vitStat;
    private short agiStat;
    /**
     * Taken from the weapon, and 1 without one. Above 3 it lowers the combo press pacing threshold
     * in onEvent from 3 to 2.
     */
    private int sharpness;
    private int defenseLevel;
    private int critical;
    private int comboBlocked;
    private boolean changed;
    private int targetIndex;
    /**
     * HP level at which tickIdle's regeneration stops. A value of 0 turns regeneration off.
     */
    private int regenTarget;
    private int regenTimer;
    /**
     * addGold keeps this in 0..99999.
     */
    private int gold;
    public int buyCount;
    public int tradeCount;
    public int craftCount;
    public int purchaseCount;
    // The spells are the Fighter's skill list and the resistances its stat modifiers.
    private final Vector spells = this.skills;
    private final byte[] resistances = this.statModifiers;

    /**
     * Sizes the slot arrays from the GameConstants layouts. The sprite and animation fields stay
     * null until initSprites and init run, and currentMode -1 keeps draw from showing a guard
     * frame.
     */
    public PlayerState() {
        super((byte)2);
        this.equipment = new WornItem[SLOT_INDICES.length];
        this.expGrowthPercent = 0;
        this.hpGrowth = 0;
        this.mpGrowth = 0;
        this.strGrowth = 0;
        this.vitGrowth = 0;
        this.agiGrowth = 0;
        this.expToNextLevel = 0;
        this.chargeCount = 0;
        this.achievementFlags = 0;
        this.buffFlags = 0;
        this.bonusCount = 0;
        this.savedFrame = 0;
        this.enemiesDefeated = 0;
        this.bestHitStreak = 0;
        this.bestDamage = 0;
        this.timesDefeated = 0;
        this.deaths = 0;
        this.wealth = 0;
        this.resources = 0;
        this.luck = 0;
        this.itemSlots = new Object[GameConstants.itemSlotLayout.length];
        this.itemSlotIds = new short[GameConstants.itemSlotLayout.length];
        this.autoUseSlots = new ItemStack[GameConstants.autoUseSlotLayout.length];
        this.autoUseSlotIds = new short[GameConstants.autoUseSlotLayout.length];
        this.autoUseThresholds = new byte[GameConstants.autoUseSlotLayout.length];
        this.spareSlots = 0;
        this.weaponAttribute = 0;
        this.idleCounter = 0;
        this.comboLevel = 0;
        this.comboThreshold = 0;
        this.turnAccumulator = 0;
        this.pendingKey = 0;
        this.effectActive = false;
        this.flashEffect = null;
        this.fadeEffect = null;
        this.currentMode = -1;
        this.baseAnimation = null;
        this.activeFrame = null;
        this.bladeEffect = null;
        this.hitEffectSprite = null;
        this.weaponVariant = 0;
        this.armorVariant = 0;
        this.weaponSprite = null;
        this.armorSprite = null;
        this.lastHitTick = 0L;
    }

    /**
     * Loads the level-up flash and fade frames and the guard animation. levelUp starts the effect
     * frames and setMode reads baseAnimation, so load and loadSave both call this as their last
     * step.
     */
    private void initSprites() {
        this.flashEffect = Animation.load("f_2").getFrame(0);
        this.flashEffect.setLoopCount(0);
        this.fadeEffect = Animation.load("f_3").getFrame(0);
        this.fadeEffect.setLoopCount(0);
        this.baseAnimation = Animation.load("f_5_0");
    }

    /**
     * Builds a fresh character from a template record. Current HP and MP start full, and each stat
     * read becomes both the base and the derived value before the growth bytes follow. Unlike
     * loadSave, only the first three equipment slots are read, each as an id looked up in
     * AssetLoader. One starting skill is added at level 1 after the stats are rebuilt.
     */
    public final void load(DataInputStream in) throws IOException {
        this.id = in.readShort();
        this.templateId = this.id;
        this.name = in.readUTF();
        this.setSpriteName(in.readUTF());
        this.expToNextLevel = in.readShort();
        this.maxHp = in.readShort();
        this.baseMaxHp = this.maxHp;
        this.hp = this.maxHp;
        this.maxMp = in.readShort();
        this.baseMaxMp = this.maxMp;
        this.mp = this.maxMp;
        this.level = in.readByte();
        this.moveSpeed = in.readByte();
        this.priority = in.readByte();
        this.statVitality = in.readByte();
        this.statAgility = in.readByte();
        // The derived stats start equal to the bases; the recalculateStats call that follows adds
        // the equipment.
        this.strStat = this.priority;
        this.vitStat = this.statVitality;
        this.agiStat = this.statAgility;
        this.expGrowthPercent = in.readByte();
        this.hpGrowth = in.readByte();
        this.mpGrowth = in.readByte();
        this.strGrowth = in.readByte();
        this.vitGrowth = in.readByte();
        this.agiGrowth = in.readByte();
        for (int i = 0; i < this.equipment.length - 1; ++i) {
            this.equipment[i] = AssetLoader.getWornItem(in.readShort());
        }
        // recalculateStats(true) refills HP and resets the fighter's state before the starting
        // skill is added.
        this.recalculateStats(true);
        this.reset();
        this.addSkill(AssetLoader.createSkill(in.readShort(), 1));
        this.setDirection(2);
        this.initSprites();
    }

    /**
     * Reads the save record in exactly the order toBytes writes it. A field added to one must be
     * added at the same place in the other, or every later field shifts. Quick slots and auto-use
     * slots come back only as ids, so refreshItems must run afterwards to bind them to spells and
     * inventory stacks.
     */
    public final void loadSave(DataInputStream in) throws IOException {
        try {
            this.id = in.readShort();
            this.templateId = this.id;
            this.name = in.readUTF();
            this.setSpriteName(in.readUTF());
            this.experience = in.readInt();
            this.expToNextLevel = in.readInt();
            // HP and MP are restored as saved, then capped by the recalculateStats call at the
            // end, once the equipment bonuses are known.
            this.hp = in.readShort();
            this.mp = in.readShort();
            this.maxHp = in.readShort();
            this.maxMp = in.readShort();
            // The saved maximums are the bases that toBytes wrote. recalculateStats rebuilds maxHp
            // and maxMp from them with the equipment.
            this.baseMaxHp = this.maxHp;
            this.baseMaxMp = this.maxMp;
            this.priority = in.readShort();
            this.statVitality = in.readShort();
            this.statAgility = in.readShort();
            this.level = in.readByte();
            this.moveSpeed = in.readByte();
            this.expGrowthPercent = in.readByte();
            this.hpGrowth = in.readByte();
            this.mpGrowth = in.readByte();
            this.strGrowth = in.readByte();
            this.vitGrowth = in.readByte();
            this.agiGrowth = in.readByte();
            this.setDirection(in.readByte());
            this.ailmentFlags = in.readInt();
            this.chargeCount = in.readInt();
            this.achievementFlags = in.readInt();
            this.buffFlags = in.readInt();
            this.bonusCount = in.readInt();
            this.savedFrame = in.readInt();
            // Restores the global frame counter that applyAction's dash timing compares against.
            WorldScreen.frame = this.savedFrame;
            this.enemiesDefeated = in.readInt();
            this.bestHitStreak = in.readInt();
            this.bestDamage = in.readInt();
            this.timesDefeated = in.readInt();
            this.deaths = in.readInt();
            this.wealth = in.readInt();
            this.resources = in.readInt();
            this.luck = in.readInt();
            for (int i = 0; i < this.itemSlotIds.length; ++i) {
                this.itemSlotIds[i] = in.readShort();
            }
            for (int i = 0; i < this.autoUseSlotIds.length; ++i) {
                this.autoUseSlotIds[i] = in.readShort();
            }
            for (int i = 0; i < this.autoUseThresholds.length; ++i) {
                this.autoUseThresholds[i] = in.readByte();
            }
            this.spareSlots = in.readByte();
            for (int i = 0; i < this.equipment.length; ++i) {
                // A presence flag comes before each equipment slot, so an empty slot costs one
                // byte.
                if (!in.readBoolean()) continue;
                this.equipment[i] = (WornItem)Item.readItem(in);
            }
            byte count;
            // Each spell is stored as a skill-type id, a level and a rank. A count of 0 or less
            // reads no spells.
            if ((count = in.readByte()) > 0) {
                for (int i = 0; i < count; ++i) {
                    SkillType template = AssetLoader.getSkillType(in.readShort());
                    byte spellLevel = in.readByte();
                    byte spellRank = in.readByte();
                    this.addSkill(template == null ? null : new Skill(template, spellLevel, spellRank));
                }
            }
            // false keeps the loaded HP and MP, only capped to the rebuilt maximums.
            this.recalculateStats(false);
            this.initSprites();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // A save that fails part way fails whole: SaveState.read then returns null.
            throw new IOException(ex.toString());
        }
    }

    /**
     * Serialises the save record that loadSave reads back and returns it as a byte array, or null
     * if writing throws. The stats are written as their bases rather than as the derived values,
     * so equipment bonuses are not stored into the bases. Spells are written by Skill.write.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        try {
            dos.writeShort(this.id);
            dos.writeUTF(this.name);
            dos.writeUTF(this.getSpriteName());
            dos.writeInt(this.experience);
            dos.writeInt(this.expToNextLevel);
            dos.writeShort(this.hp);
            dos.writeShort(this.mp);
            dos.writeShort(this.getBaseMaxHp());
            dos.writeShort(this.getBaseMaxMp());
            dos.writeShort(this.getStatStrength());
            dos.writeShort(this.getStatVitality());
            dos.writeShort(this.getStatAgility());
            dos.writeByte(this.level);
            dos.writeByte(this.moveSpeed);
            dos.writeByte(this.expGrowthPercent);
            dos.writeByte(this.hpGrowth);
            dos.writeByte(this.mpGrowth);
            dos.writeByte(this.strGrowth);
            dos.writeByte(this.vitGrowth);
            dos.writeByte(this.agiGrowth);
            dos.writeByte(this.getFacing());
            dos.writeInt(this.ailmentFlags);
            dos.writeInt(this.chargeCount);
            dos.writeInt(this.achievementFlags);
            dos.writeInt(this.buffFlags);
            dos.writeInt(this.bonusCount);
            // Records the current WorldScreen.frame so that loadSave can restore it.
            this.savedFrame = Math.min(WorldScreen.frame, Integer.MAX_VALUE);
            dos.writeInt(this.savedFrame);
            dos.writeInt(this.enemiesDefeated);
            dos.writeInt(this.bestHitStreak);
            dos.writeInt(this.bestDamage);
            dos.writeInt(this.timesDefeated);
            dos.writeInt(this.deaths);
            dos.writeInt(this.wealth);
            dos.writeInt(this.resources);
            dos.writeInt(this.luck);
            // item slots are stored by item id, -1 for an empty slot
            if (this.itemSlots == null) {
                int i = 0;
                while (i < this.itemSlots.length) {
                    dos.writeShort(-1);
                    ++i;
                }
            } else {
                // Each quick slot is written as the item id of its stack, or as the item id of its
                // skill's template. refreshItems later matches these ids against the spells first.
                int i = 0;
                while (i < this.itemSlots.length) {
                    if (this.itemSlots[i] == null) {
                        dos.writeShort(-1);
                    } else if (this.itemSlots[i] instanceof ItemStack) {
                        ItemStack ss = (ItemStack)this.itemSlots[i];
                        dos.writeShort(ss.item.getItemId());
                    } else if (this.itemSlots[i] instanceof Skill) {
                        Skill skill = (Skill)this.itemSlots[i];
                        dos.writeShort(skill.template.getItemId());
                    }
                    ++i;
                }
            }
            if (this.autoUseSlots == null) {
                int i = 0;
                while (i < GameConstants.autoUseSlotLayout.length) {
                    dos.writeShort(-1);
                    ++i;
                }
            } else {
                // Auto-use slots are written by item id, with -1 for an empty slot.
                int i = 0;
                while (i < this.autoUseSlots.length) {
                    if (this.autoUseSlots[i] == null) {
                        dos.writeShort(-1);
                    } else if (this.autoUseSlots[i] instanceof ItemStack) {
                        dos.writeShort(this.autoUseSlots[i].item.getItemId());
                    }
                    ++i;
                }
            }
            for (int i = 0; i < this.autoUseThresholds.length; ++i) {
                dos.writeByte(this.autoUseThresholds[i]);
            }
            dos.writeByte(this.spareSlots);
            // Writes a presence flag, then the item's own record, for each of the four slots.
            int i = 0;
            while (i < this.equipment.length) {
                if (this.equipment[i] == null) {
                    dos.writeBoolean(false);
                } else {
                    dos.writeBoolean(true);
                    this.equipment[i].write(dos);
                }
                ++i;
            }
            // Writes the spell count as one byte, then each spell's record.
            if (this.spells.size() == 0) {
                dos.writeByte(0);
            } else {
                dos.writeByte(this.spells.size());
                for (int j = 0; j < this.spells.size(); ++j) {
                    Skill s = (Skill)this.spells.elementAt(j);
                    s.write(dos);
                }
            }
            return out.toByteArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            // Both streams are closed whether writing succeeded or not.
            DrawUtil.closeOutput(out);
            DrawUtil.closeOutput(dos);
        }
    }

    public final int getExpToNextLevel() {
        return this.expToNextLevel;
    }

    // Maps the keypad keys 2/4/6/8 to a direction; 8 means no direction.
    private static int keyToDirection(int key) {
        switch (key) {
            case Canvas.KEY_NUM4: {
                return 1;
            }
            case Canvas.KEY_NUM6: {
                return 0;
            }
            case Canvas.KEY_NUM8: {
                return 2;
            }
            case Canvas.KEY_NUM2: {
                return 3;
            }
        }
        return 8;
    }

    /**
     * Reads a stat by index, with the same numbering modifyStat and changeStat use. The indexes
     * are 0 level, 1 experience, 2 HP, 3 max HP, 4 MP, 5 max MP, 6 to 8 strength, vitality and
     * agility, 9 guard charges, 10 achievement bits, 11 milestone bits and 12 bonus count. Max HP,
     * max MP and the three attributes return the derived values after equipment. Any other index
     * returns 0.
     */
    public final int getStat(int stat) {
        switch (stat) {
            case 0: {
                return this.level;
            }
            case 1: {
                return this.experience;
            }
            case 2: {
                return this.hp;
            }
            case 3: {
                return this.maxHp;
            }
            case 4: {
                return this.mp;
            }
            case 5: {
                return this.maxMp;
            }
            case 6: {
                return this.strStat;
            }
            case 7: {
                return this.vitStat;
            }
            case 8: {
                return this.agiStat;
            }
            case 9: {
                return this.chargeCount;
            }
            case 10: {
                return this.achievementFlags;
            }
            case 11: {
                return this.buffFlags;
            }
            case 12: {
                return this.bonusCount;
            }
        }
        return 0;
    }

    /**
     * Op 0 adds value to the stat through changeStat. Op 1 sets the stat outright, each case
     * clamped to the same range levelUp uses. Any other op, or a value of 0, does nothing.
     */
    public final void modifyStat(int stat, int op, int value) {
        switch (op) {
            case 0: {
                this.changeStat(stat, value);
                break;
            }
            case 1: {
                if (value == 0) {
                    break;
                }
                switch (stat) {
                    case 0: {
                        // Setting the level only ever raises it, one levelUp per level, so growth
                        // and pet bonuses apply each time. A value at or below the current level
                        // is ignored. For example, setting level 10 to 13 runs levelUp three
                        // times.
                        if (value <= this.level) break;
                        int i = this.level;
                        while (i < value) {
                            this.levelUp();
                            ++i;
                        }
                        break;
                    }
                    case 1: {
                        // Experience is clamped to 1..99999 and may then trigger several level-ups
                        // at once.
                        this.experience = DrawUtil.clamp(value, 99999, 1);
                        this.checkLevelUp();
                        break;
                    }
                    case 2: {
                        this.setHp(value);
                        break;
                    }
                    case 3: {
                        // Each base change is followed by recalculateStats(false), so the derived
                        // values and the HP cap follow at once.
                        this.setBaseMaxHp(DrawUtil.clamp(value, 9999, 1));
                        this.recalculateStats(false);
                        break;
                    }
                    case 4: {
                        this.setMp(value);
                        break;
                    }
                    case 5: {
                        this.setBaseMaxMp(DrawUtil.clamp(value, 9999, 1));
                        this.recalculateStats(false);
                        break;
                    }
                    case 6: {
                        this.setStrengthBase((short)DrawUtil.clamp(value, 9999, 1));
                        this.recalculateStats(false);
                        break;
                    }
                    case 7: {
                        this.setVitalityBase((short)DrawUtil.clamp(value, 9999, 1));
                        this.recalculateStats(false);
                        break;
                    }
                    case 8: {
                        this.setAgilityBase((short)DrawUtil.clamp(value, 9999, 1));
                        this.recalculateStats(false);
                        break;
                    }
                    case 9: {
                        // Stat 9 ignores value: setMode(0, false) refills the guard charges
                        // whenever its conditions let it run.
                        this.setMode(0, false);
                        break;
                    }
                    case 10: {
                        this.achievementFlags = value;
                        break;
                    }
                    case 11: {
                        this.buffFlags = value;
                        break;
                    }
                    case 12: {
                        this.bonusCount = value;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Adds value to a stat. For the level, value counts level-ups, so a negative value changes
     * nothing. Experience goes through addExperience and may level up. The base stats go through
     * the add*Bonus helpers and then recalculateStats(false).
     */
    private void changeStat(int stat, int value) {
        if (value == 0) {
            return;
        }
        switch (stat) {
            case 0: {
                for (int i = 0; i < value; ++i) {
                    this.levelUp();
                }
                break;
            }
            case 1: {
                this.addExperience(value);
                break;
            }
            case 2: {
                this.addHp(value);
                break;
            }
            case 3: {
                this.addHpBonus(value);
                this.recalculateStats(false);
                break;
            }
            case 4: {
                this.addMp(value);
                break;
            }
            case 5: {
                this.addMpBonus(value);
                this.recalculateStats(false);
                break;
            }
            case 6: {
                this.addStrengthBonus(value);
                this.recalculateStats(false);
                break;
            }
            case 7: {
                this.addVitalityBonus(value);
                this.recalculateStats(false);
                break;
            }
            case 8: {
                this.addAgilityBonus(value);
                this.recalculateStats(false);
                break;
            }
            case 9: {
                // Charges are floored at 0. Then setMode(0, false), when it runs, overwrites them
                // with 1 or 2.
                this.chargeCount = DrawUtil.clamp(this.chargeCount + value, Integer.MAX_VALUE, 0);
                this.setMode(0, false);
                break;
            }
            case 10: {
                this.achievementFlags = DrawUtil.clamp(this.achievementFlags + value, Integer.MAX_VALUE, 0);
                break;
            }
            case 11: {
                this.buffFlags = DrawUtil.clamp(this.buffFlags + value, Integer.MAX_VALUE, 0);
                break;
            }
            case 12: {
                this.bonusCount = DrawUtil.clamp(this.bonusCount + value, Integer.MAX_VALUE, 0);
                break;
            }
        }
    }

    /**
     * Spends experience in chunks of expToNextLevel, the amount needed for the next level, levelling up
     * once per chunk. For example, with 250 exp and expToNextLevel 100, two level-ups run and 50 exp
     * remains. The next chunk is compared against the new expToNextLevel that each levelUp computes.
     */
    private void checkLevelUp() {
        while (this.experience >= this.expToNextLevel) {
            this.experience -= this.expToNextLevel;
            this.levelUp();
        }
    }

    /**
     * Returns the array itself, so a caller that writes into it bypasses recalculateStats.
     */
    public final WornItem[] getEquipment() {
        return this.equipment;
    }

    /**
     * A slot out of range gives null rather than throwing.
     */
    public final WornItem getEquipped(int slot) {
        if (slot < 0 || slot >= this.equipment.length) {
            return null;
        }
        return this.equipment[slot];
    }

    /**
     * Only worn items are accepted. Slot 0 takes weapons, 1 armor, and 2 accessories. An
     * accessory goes to slot 3 instead when the pet's id is 1, slot 2 is full and slot 3 is
     * empty. Any previously equipped item is swapped back into the inventory.
     */
    public final void placeItemInGrid(ItemStack item, Object[][] grid) {
        if (item == null || item.item == null || !item.item.isEquippable() || !(item.item instanceof WornItem)) {
            return;
        }
        int slot = -1;
        if (item.item instanceof Weapon) {
            slot = 0;
        } else if (item.item instanceof Armor) {
            slot = 1;
        } else if (item.item instanceof Accessory) {
            slot = 2;
            // In every other case the accessory takes slot 2, displacing whatever is there.
            if (WorldScreen.instance.pet != null && WorldScreen.instance.pet.hasId(1) && this.equipment[slot] != null && this.equipment[slot + 1] == null) {
                ++slot;
            }
        }
        if (slot < 0 || slot >= this.equipment.length) {
            return;
        }
        // Swap. The old item goes into the inventory in place of the new stack, and any grid cell
        // showing the new stack is pointed at the old one.
        if (this.equipment[slot] != null) {
            ItemStack ss = new ItemStack(this.equipment[slot], 1);
            WorldScreen.instance.replaceItem(ss, item);
            if (grid != null) {
                int i = 0;
                while (i < grid.length) {
                    for (int j = 0; j < grid[i].length; ++j) {
                        if (grid[i][j] != item) continue;
                        grid[i][j] = ss;
                    }
                    ++i;
                }
            }
        } else {
            // Empty slot. One unit of the new item leaves the inventory, and its grid cell is
            // cleared.
            WorldScreen.instance.removeItemCount(item.item, 1);
            if (grid != null) {
                int i = 0;
                while (i < grid.length) {
                    for (int j = 0; j < grid[i].length; ++j) {
                        if (grid[i][j] != item) continue;
                        grid[i][j] = null;
                    }
                    ++i;
                }
            }
        }
        // Equipping comes after the inventory change, and setEquipment recalculates the stats.
        this.setEquipment((WornItem)item.item, slot);
    }

    /**
     * Does what placeItemInGrid does, but the caller chooses the slot and there is no grid to
     * update. No type check is made: the item is cast to WornItem, and recalculateStats casts each
     * slot to its fixed type, so the caller must pair the slot with a matching item.
     */
    public final void placeItem(ItemStack item, int slot) {
        if (slot >= 0 && slot < this.equipment.length && item != null) {
            if (this.equipment[slot] != null) {
                ItemStack ss = new ItemStack(this.equipment[slot], 1);
                WorldScreen.instance.replaceItem(ss, item);
            } else {
                WorldScreen.instance.removeItemCount(item.item, 1);
            }
            this.setEquipment((WornItem)item.item, slot);
            return;
        }
    }

    /**
     * No inventory change happens here; callers handle that before calling. null empties the slot.
     */
    public final void setEquipment(WornItem item, int slot) {
        this.equipment[slot] = item;
        this.recalculateStats(false);
    }

    /**
     * Moves the weapon back into the inventory. When the inventory is full, a message popup runs
     * its loop instead and nothing changes.
     */
    public final void unequipWeapon(int slot) {
        if (this.equipment[0] == null) {
            return;
        }
        if (WorldScreen.instance.isFull()) {
            StringBuffer sb = new StringBuffer();
            sb.append(StringTable.get(68));
            sb.append(StringTable.get(69));
            sb.append("!");
            new MessagePopup(sb.toString(), -1L).runLoop();
            return;
        }
        WorldScreen.instance.addItem(this.equipment[0], 1);
        this.equipment[0] = null;
        this.recalculateStats(false);
    }

    /**
     * Rebuilds every derived combat value from the base stats plus the four equipment slots. The
     * slot types are fixed: 0 is Weapon, 1 is Armor, and 2 and 3 are Accessory.
     * placeItemInGrid only ever puts those types there, and the casts below rely on that. With
     * reset false, the current hp and mp survive but are capped to the new maximums. With reset
     * true, hp is refilled and state, ailments and effects are cleared.
     */
    public final void recalculateStats(boolean reset) {
        if (this.equipment == null) {
            return;
        }
        // Current HP and MP are kept aside here, because hp and mp are next set to the base
        // maximums and only capped back at the end. For example, HP 80 with a new maximum of 60
        // ends at 60, while HP 40 stays at 40.
        int oldHp = this.hp;
        int oldMp = this.mp;
        this.maxHp = this.getBaseMaxHp();
        this.maxMp = this.getBaseMaxMp();
        this.hp = this.getBaseMaxHp();
        this.mp = this.getBaseMaxMp();
        this.attackPower = this.strStat = this.getStatStrength();
        this.defense = this.vitStat = this.getStatVitality();
        this.agiStat = this.getStatAgility();
        this.sharpness = 1;
        this.defenseLevel = 1;
        this.comboThreshold = 0;
        this.critical = 0;
        this.weaponAttribute = 0;
        int i = 0;
        // Resistances and status bits are cleared so that an item worn in an earlier call leaves
        // nothing behind. The accessories re-add their effects below with permanent false, so
        // these never build up in the bases.
        while (i < this.resistances.length) {
            this.resistances[i] = 0;
            ++i;
        }
        this.statusFlags = 0;
        if (this.equipment[0] != null) {
            Weapon weapon = (Weapon)this.equipment[0];
            // With a weapon, attack is the base strength plus the weapon total, replacing the
            // plain strength set above. The weapon leaves strStat at the base.
            this.attackPower = this.getStatStrength() + weapon.getTotalAttack();
            this.sharpness = weapon.getTotalSharpness();
            this.comboThreshold = weapon.getTotalCombo();
            this.critical = weapon.getTotalCritical();
            this.weaponAttribute = weapon.getAttribute();
            String hs = new StringBuffer().append("r_hit").append(this.weaponAttribute).toString();
            String bs = new StringBuffer().append("r_blade").append(this.weaponAttribute).toString();
            // The hit and blade sprites are rebuilt only when the weapon attribute changes the sprite
            // name. Re-equipping a weapon of the same attribute keeps the running sprites.
            if (this.hitEffectSprite == null || !hs.equals(this.hitEffectSprite.getSpriteName())) {
                this.hitEffectSprite = new Mover(hs);
                this.hitEffectSprite.init();
                this.bladeEffect = new Mover(bs);
                this.bladeEffect.init();
            }
            // The weapon with item id 318 always uses layer variant 6, whatever its attribute.
            if (weapon.getItemId() != 318) {
                this.setWeaponVariant(this.weaponAttribute);
            } else {
                this.setWeaponVariant(6);
            }
        }
        if (this.equipment[1] != null) {
            Armor armor = (Armor)this.equipment[1];
            // Armor sets defense the same way and copies its stats into every resistances entry.
            // Its quality picks the armor layer variant.
            this.defense = this.getStatVitality() + armor.getTotalDefense();
            this.defenseLevel = armor.getTotalDefenseLevel();
            int j = 0;
            while (j < this.resistances.length) {
                this.resistances[j] = armor.getStat(j);
                ++j;
            }
            this.armorVariant = armor.getQuality();
            if (this.armorSprite != null) {
                this.armorSprite.setVariant(this.armorVariant);
            }
        }
        Accessory accessory;
        if (this.equipment[2] != null && (accessory = (Accessory)this.equipment[2]).hasEffects()) {
            Effect[] effects = accessory.getEffects();
            for (int k = 0; k < effects.length; ++k) {
                // Effect types of 0 or less go to setStatusBit, which acts only on -54..-50.
                // Positive types go through applyEffect with permanent false.
                if (effects[k].getType() <= 0) {
                    this.setStatusBit(effects[k].getType());
                    continue;
                }
                this.applyEffect(effects[k].getType(), effects[k].getValue(), false);
            }
        }
        Accessory accessory2;
        // The second accessory slot is read the same way, so the effects of both accessories add
        // up.
        if (this.equipment[3] != null && (accessory2 = (Accessory)this.equipment[3]).hasEffects()) {
            Effect[] effects = accessory2.getEffects();
            for (int k = 0; k < effects.length; ++k) {
                if (effects[k].getType() <= 0) {
                    this.setStatusBit(effects[k].getType());
                    continue;
                }
                this.applyEffect(effects[k].getType(), effects[k].getValue(), false);
            }
        }
        // A non-zero comboBlocked drops comboThreshold to 0, so every combo step wraps straight
        // back to step 0.
        this.comboThreshold = this.comboBlocked != 0 ? 0 : this.comboThreshold;
        this.hp = Math.min(oldHp, this.maxHp);
        this.mp = Math.min(oldMp, this.maxMp);
        if (reset) {
            this.state = 0;
            this.hp = this.getMaxHp();
            // A reset refills HP, but MP only gains mpGrowth on top of its capped value rather
            // than being filled.
            this.addMp(this.mpGrowth);
            this.visible = true;
            this.changed = true;
            this.resetSlotTimers();
            this.resetSlots();
            this.setAction(0, 2, -1);
            this.setMode(0, false);
        }
    }

    // Effect types -50..-54 map to status bits 10..14.
    private void setStatusBit(int effect) {
        if (effect > -50 || effect < -54) {
            return;
        }
        // For example, -52 becomes 2, and bit 12 is then set.
        effect = Math.abs(effect + 50);
        this.statusFlags |= 1 << (effect += 10);
    }

    /**
     * With pet 4, attack rises as HP drops: the factor is 200 minus half the HP percent. At 100%
     * HP the factor is 150, so attack 100 becomes 150. At 40% HP it is 180, giving 180.
     */
    protected final int getBaseAttack() {
        int e = this.getAttackPower();
        if (WorldScreen.hasPet((byte)4)) {
            e = e * (200 - (this.getHpPercent() >> 1)) / 100;
        }
        return e;
    }

    /**
     * Experience toward the next level as a whole percent. For example, 45 of 120 gives 37.
     */
    public final int getExpPercent() {
        return this.experience * 100 / this.expToNextLevel;
    }

    /**
     * Applies the pet's bonus once for each level above 1, raising the same stats levelUp raises
     * for that bonus type at each level-up. For example, a level 5 player with bonus type 14 and
     * value 3 gains 4 × 3 = 12 strength. Other bonus types change nothing, and changeStat
     * recalculates after each step.
     */
    public final void applyPetEffects(Pet pet) {
        if (pet == null || this.level == 1) {
            return;
        }
        int behavior = pet.getBonusType();
        int statValue = pet.getBonusValue();
        int mult = this.level - 1;
        for (int i = 0; i < mult; ++i) {
            switch (behavior) {
                case 6:
                case 20: {
                    this.changeStat(3, statValue);
                    break;
                }
                case 7:
                case 21: {
                    this.changeStat(5, statValue);
                    break;
                }
                case 14: {
                    this.changeStat(6, statValue);
                    break;
                }
                case 15: {
                    this.changeStat(7, statValue);
                    break;
                }
                case 10: {
                    this.changeStat(8, statValue);
                }
            }
        }
    }

    /**
     * Raises the level by one, up to 60. It then grows each base stat and the experience
     * requirement, adds the pet's per-level bonus, rebuilds the stats with a reset and starts the
     * flash and fade frames. initSprites must have run first, since those frames are started at
     * the end. Reaching 60 sets achievement 0 only once.
     */
    public final void levelUp() {
        if (this.level >= 60) {
            return;
        }
        byte add = (byte)Math.min(++this.level, 60);
        this.level = add;
        if (this.level >= 60 && !this.hasAchievement(0)) {
            WorldScreen.instance.showStatusMessage(0);
            this.addAchievement(0);
        }
        // Each growth result is clamped to 1..9999, so even a negative growth cannot drop a stat
        // below 1.
        this.setBaseMaxHp(DrawUtil.clamp(this.getBaseMaxHp() + this.hpGrowth, 9999, 1));
        this.setBaseMaxMp(DrawUtil.clamp(this.getBaseMaxMp() + this.mpGrowth, 9999, 1));
        this.setStrengthBase((short)DrawUtil.clamp(this.getStatStrength() + this.strGrowth, 9999, 1));
        this.setVitalityBase((short)DrawUtil.clamp(this.getStatVitality() + this.vitGrowth, 9999, 1));
        this.setAgilityBase((short)DrawUtil.clamp(this.getStatAgility() + this.agiGrowth, 9999, 1));
        // The experience needed for the next level grows by expGrowthPercent, clamped to 1..99999.
        // For example, expToNextLevel 100 with 120% becomes 120. A percent below 100 shrinks it, and the
        // clamp keeps it at least 1.
        this.expToNextLevel = DrawUtil.clamp(this.expToNextLevel * this.expGrowthPercent / 100, 99999, 1);
        if (WorldScreen.instance.pet != null) {
            int behavior = WorldScreen.instance.pet.getBonusType();
            int value = WorldScreen.instance.pet.getBonusValue();
            switch (behavior) {
                case 6:
                case 20: {
                    this.setBaseMaxHp(DrawUtil.clamp(this.getBaseMaxHp() + value, 9999, 1));
                    break;
                }
                case 7:
                case 21: {
                    this.setBaseMaxMp(DrawUtil.clamp(this.getBaseMaxMp() + value, 9999, 1));
                    break;
                }
                case 10: {
                    this.setAgilityBase((short)DrawUtil.clamp(this.getStatAgility() + value, 9999, 1));
                    break;
                }
                case 14: {
                    this.setStrengthBase((short)DrawUtil.clamp(this.getStatStrength() + value, 9999, 1));
                    break;
                }
                case 15: {
                    this.setVitalityBase((short)DrawUtil.clamp(this.getStatVitality() + value, 9999, 1));
                }
            }
        }
        // true refills HP and resets state, slots and the guard mode after every level-up.
        this.recalculateStats(true);
        StringBuffer sb = new StringBuffer();
        sb.append(StringTable.get(62));
        sb.append(StringTable.get(66));
        sb.append("!");
        WorldScreen.setTip(sb.toString());
        this.effectActive = true;
        this.flashEffect.start(0);
        this.fadeEffect.start(0);
    }

    /**
     * Draws in layers: the flash frame under the fighter, then the fighter, the blade overlay, the
     * guard frame and last the fade frame on top. A frame advances only on the calls where it is
     * drawn. While paused, the guard frame is neither drawn nor advanced.
     */
    public final void draw(Graphics g, int left, int top) {
        if (this.effectActive && !this.flashEffect.isFinished()) {
            this.flashEffect.draw(g, left, top);
            this.flashEffect.advance();
        }
        super.draw(g, left, top);
        if (this.bladeEffect != null && !this.bladeEffect.isAnimating()) {
            this.bladeEffect.draw(g, left, top);
        }
        if (!Pause.isPaused() && this.currentMode != -1 && this.activeFrame != null) {
            this.activeFrame.draw(g, left, top);
            this.activeFrame.advance();
            if (this.activeFrame.isFinished()) {
                // A finished mode 0 hands over to mode 1, and a finished mode 2 hides the guard
                // with mode -1. Mode 1 is not handled here, so it keeps playing until setMode
                // changes it.
                switch (this.currentMode) {
                    case 0: {
                        this.setMode(1, false);
                        break;
                    }
                    case 2: {
                        this.setMode(-1, false);
                        break;
                    }
                }
            }
        }
        if (this.effectActive) {
            this.fadeEffect.draw(g, left, top);
            this.fadeEffect.advance();
            // effectActive turns off only when the fade frame ends, and that also stops the flash
            // from drawing.
            if (this.fadeEffect.isFinished()) {
                this.effectActive = false;
            }
        }
    }

    /**
     * The blade overlay moves with the player. This needs bladeEffect, which recalculateStats
     * first creates when a weapon is worn.
     */
    public final void updateMovement() {
        super.updateMovement();
        this.bladeEffect.updateMovement();
    }

    /**
     * addGold keeps gold at or below 99999, so this is true when gold has reached that ceiling.
     */
    public final boolean isMaxGold() {
        if (this.gold >= 99999) {
            return true;
        }
        return false;
    }

    public final boolean hasNoSpells() {
        return this.spells.isEmpty();
    }

    /**
     * True when the list is empty or when every spell has upgrade level 9 or more.
     */
    public final boolean allSpellsReady() {
        if (this.spells.size() == 0) {
            return true;
        }
        int size = this.spells.size();
        for (int i = 0; i < size; ++i) {
            Skill s = (Skill)this.spells.elementAt(i);
            if (s.getUpgradeLevel() >= 9) continue;
            return false;
        }
        return true;
    }

    /**
     * Each spell under upgrade level 9 gets one levelUp per call. Spells at 9 or above are left
     * alone.
     */
    public final void restSpells() {
        if (this.spells.size() == 0) {
            return;
        }
        int size = this.spells.size();
        for (int i = 0; i < size; ++i) {
            Skill s = (Skill)this.spells.elementAt(i);
            if (s.getUpgradeLevel() >= 9) continue;
            s.levelUp();
        }
    }

    public final void setState(int newState) {
        this.changeState(newState, false);
    }

    /**
     * Runs the old state's command with phase 2, then switches and runs the new state's command
     * with phase 0, in that order. A paused fighter ignores the change unless force is true.
     */
    public final void changeState(int newState, boolean force) {
        if (this.paused && !force) {
            return;
        }
        this.runCommand(0, 0, this.state, 2);
        this.state = newState;
        this.runCommand(0, 0, this.state, 0);
    }

    /**
     * Field input. prevKey picks the branch: the corner keys, * and # fire a quick slot, 2, 4, 6
     * and 8 turn, move or dash, and 5 interacts. Any other value stops movement after certain
     * actions. While action 51 or higher is still playing back, all input is ignored.
     */
    public final void applyAction(int key, int prevKey) {
        if (this.action >= 51 && !this.playback.isFinished()) {
            return;
        }
        switch (prevKey) {
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9: {
                int slot;
                // The slot index comes from key, not from prevKey. Keys 1, 3, 7 and 9 give slots 0
                // to 3, * gives 4 and # gives 5. indexOfKey turns that into an itemSlots index, or
                // -1 when the key is unbound.
                switch (key) {
                    case Canvas.KEY_POUND: {
                        slot = 5;
                        break;
                    }
                    case Canvas.KEY_STAR: {
                        slot = 4;
                        break;
                    }
                    case Canvas.KEY_NUM1: {
                        slot = 0;
                        break;
                    }
                    case Canvas.KEY_NUM3: {
                        slot = 1;
                        break;
                    }
                    case Canvas.KEY_NUM7: {
                        slot = 2;
                        break;
                    }
                    case Canvas.KEY_NUM9: {
                        slot = 3;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                int buttonSlot = WorldScreen.indexOfKey(slot);
                if (buttonSlot == -1) {
                    return;
                }
                if (this.itemSlots[buttonSlot] == null) {
                    return;
                }
                if (!(this.itemSlots[buttonSlot] instanceof Usable)) {
                    return;
                }
                if (this.itemSlots[buttonSlot] instanceof ItemStack) {
                    ItemStack ss = (ItemStack)this.itemSlots[buttonSlot];
                    StringBuffer sb = new StringBuffer();
                    if (ss.item instanceof ConsumableItem) {
                        ConsumableItem c = (ConsumableItem)ss.item;
                        // A healing item is refused with a tip when everything it heals is already
                        // full. An item that heals both HP and MP is refused only when both are
                        // full.
                        if (c.healsHp() && c.healsMp() && this.hp == this.maxHp && this.mp == this.maxMp) {
                            sb.append(StringTable.get(13));
                            sb.append(StringTable.get(69));
                            sb.append("!");
                        } else if (c.healsHp() && this.hp == this.maxHp && !c.healsMp()) {
                            sb.append(StringTable.get(13));
                            sb.append(StringTable.get(69));
                            sb.append("!");
                        } else if (c.healsMp() && this.mp == this.maxMp && !c.healsHp()) {
                            sb.append(StringTable.get(14));
                            sb.append(StringTable.get(69));
                            sb.append("!");
                        }
                        if (sb.length() != 0) {
                            WorldScreen.setTip(sb.toString());
                            return;
                        }
                    }
                    sb.append(StringTable.get(51));
                    sb.append(" ");
                    sb.append(ss.item.getName());
                    sb.append("!");
                    WorldScreen.queueTip(sb.toString(), true);
                    ((Usable)this.itemSlots[buttonSlot]).use(this, buttonSlot);
                    return;
                }
                if (this.itemSlots[buttonSlot] instanceof Skill) {
                    Skill s = (Skill)this.itemSlots[buttonSlot];
                    // A skill that is still in use, or that costs more MP than the player has,
                    // only shows a tip. Otherwise it is stored as pendingSkill and state 3 begins;
                    // onCleared pays its MP cost from pendingSkill.
                    if (s.isInUse()) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(StringTable.get(26));
                        sb.append(StringTable.get(94));
                        sb.append("!");
                        WorldScreen.setTip(sb.toString());
                        return;
                    }
                    if (this.mp < s.getMpCost()) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(StringTable.get(14));
                        sb.append(StringTable.get(65));
                        sb.append("!");
                        WorldScreen.setTip(sb.toString());
                        return;
                    }
                    this.pendingSkill = s;
                    this.changeState(3, false);
                }
                return;
            }
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8: {
                int dir = PlayerState.keyToDirection(prevKey);
                // Status 50 swaps the direction for its opposite through Positioned.opposite.
                if (this.isStatusSet((byte)50)) {
                    dir = Positioned.opposite(dir);
                }
                // The first press in a new direction only turns and starts moving. Positioned
                // happens on a repeat press in the same direction.
                if (this.direction != dir) {
                    this.setDirection(dir);
                    this.setMoving(true);
                    this.lastHitTick = 0L;
                    return;
                }
                // a second press within a few frames triggers the dash action
                if (this.lastHitTick != 0L && WorldScreen.frame - this.lastHitTick < 4L) {
                    this.setAction(51, dir, 0);
                } else {
                    this.setMoving(true);
                }
                this.lastHitTick = 0L;
                // Status 53 stops the step entirely, and status 52 cuts it to 1. Otherwise the
                // player moves moveSpeed steps, and only when the map's moveInDirection agrees.
                byte steps = this.moveSpeed;
                if (!this.isStatusSet((byte)53)) {
                    if (this.isStatusSet((byte)52)) {
                        steps = 1;
                    }
                    if (WorldScreen.instance.map.moveInDirection(this, steps)) {
                        this.move(dir, steps);
                    }
                }
                // turnAccumulator grows by moveSpeed on every repeat press, even when the step was
                // blocked.
                this.turnAccumulator += this.moveSpeed;
                return;
            }
            case Canvas.KEY_NUM5: {
                WorldScreen.instance.interact();
                return;
            }
            default: {
                // With no movement key, movement stops after actions 3..5 or 51 and up. For
                // actions 3..5, the current frame is stored once so that a quick repeat press can
                // dash.
                if (this.action >= 3 && this.action <= 5 || this.action >= 51) {
                    if (this.lastHitTick == 0L && this.action >= 3 && this.action <= 5) {
                        this.lastHitTick = WorldScreen.frame;
                    }
                    this.setMoving(false);
                }
                break;
            }
        }
    }

    /**
     * Once the spell list holds 15 or more spells, this shows status message 3 and sets
     * achievement 3. The hasAchievement check keeps that from happening a second time.
     */
    protected final void onSkillAdded() {
        if (this.hasFullPack() && !this.hasAchievement(3)) {
            WorldScreen.instance.showStatusMessage(3);
            this.addAchievement(3);
        }
    }

    /**
     * Pays the spell's MP cost, or half of it when skill bit 2 is set. The auto-use MP slot
     * (onStatChanged(1)) runs both before and after the spell activates.
     */
    protected final void onCleared() {
        if (this.hasSkill(2)) {
            // hasSkill(2) tests milestone bit 2, which setBaseMaxMp sets once base max MP first
            // passes 2000. With it set, a cost of 25 drops to 12.
            this.addMp(-(this.pendingSkill.getMpCost() >> 1));
        } else {
            this.addMp(-this.pendingSkill.getMpCost());
        }
        this.onStatChanged(1);
        this.pendingSkill.addXp();
        this.onStatChanged(1);
    }

    /**
     * Combat input. Phase 0 starts a fresh attack. Phase 1 runs the combo and dash logic. Phase 2
     * ends the attack and clears all pending input.
     */
    public final void onEvent(int keyCode, int prevKeyCode, int phase) {
        switch (phase) {
            case 0: {
                this.comboLevel = 0;
                this.sendAttackUpdate();
                return;
            }
            case 1: {
                // Two identical direction presses in a row cancel the attack into a dash in that
                // direction, for both the player and the blade. This direction is not passed
                // through the status 50 reversal.
                if (keyCode != 0) {
                    int dir = keyToDirection(this.pendingKey);
                    if (this.pendingKey == keyCode && dir != 8) {
                        this.direction = dir;
                        this.changeState(0, true);
                        this.setAction(51, dir, 0);
                        this.bladeEffect.setAction(51, dir, 0);
                        return;
                    }
                    this.pendingKey = keyCode;
                }
                // While the current attack animation is still playing, nothing more happens once
                // the key is recorded.
                if (this.playback != null && !this.playback.isFinished()) {
                    return;
                }
                // Extra presses are absorbed until the counter passes the threshold: 3 normally,
                // or 2 when sharpness is above 3. This paces how fast the combo can be driven.
                int threshold = 3;
                if (this.sharpness > 3) {
                    threshold = 2;
                }
                if (this.idleCounter < threshold) {
                    ++this.idleCounter;
                    return;
                }
                this.idleCounter = 0;
                // Any key other than 5 ends the combo. With no direction, or the current facing,
                // the player returns to state 0; a new direction turns the player and restarts at
                // step 0.
                if (prevKeyCode != Canvas.KEY_NUM5 && this.pendingKey != Canvas.KEY_NUM5) {
                    int dir = keyToDirection(this.pendingKey);
                    if (this.isStatusSet((byte)50)) {
                        dir = Positioned.opposite(dir);
                    }
                    if (dir == 8 || dir == this.direction) {
                        this.changeState(0, false);
                        return;
                    }
                    this.direction = dir;
                    this.comboLevel = 0;
                    this.sendAttackUpdate();
                    return;
                }
                // Key 5 advances one step. For example, with comboThreshold 3 the steps run 0, 1,
                // 2 and then wrap to 0, which also clears the hit marks so enemies can be struck
                // again.
                this.pendingKey = 0;
                ++this.comboLevel;
                if (this.comboLevel >= this.comboThreshold) {
                    this.comboLevel = 0;
                    PlayerState.clearHitMarks();
                }
                this.sendAttackUpdate();
                return;
            }
            case 2: {
                this.idleCounter = 0;
                this.pendingKey = 0;
                this.resetBladePose();
                PlayerState.clearHitMarks();
                return;
            }
        }
    }

    /**
     * Handles one phase at a time. Phase 0 counts a defeat, plays action 12 and drops both the
     * target and the player's bullet patterns. Phase 1 calls changeState(0, true) while animating
     * and otherwise moves the player. Phase 2 runs the choice menu below.
     */
    public final void handleEvent(int phase) {
        switch (phase) {
            case 0: {
                this.timesDefeated = Math.min(this.timesDefeated + 1, Integer.MAX_VALUE);
                if (this.playback != null) {
                    this.setAction(12, this.direction, 0);
                }
                this.targetIndex = -1;
                WorldScreen.instance.removeBulletPatternsOf(this);
                return;
            }
            case 1: {
                if (this.isAnimating()) {
                    this.changeState(0, true);
                    return;
                }
                this.updateMovement();
                return;
            }
            case 2: {
                String[] opts;
                int exitGame = -1;
                // The middle option appears only while the inventory holds a stack with id 10.
                ItemStack ss = WorldScreen.instance.findItemSlotById(10);
                if (ss == null) {
                    String[] stringArray = new String[2];
                    stringArray[0] = StringTable.get(33);
                    stringArray[1] = StringTable.get(119);
                    opts = stringArray;
                } else {
                    String[] stringArray = new String[3];
                    stringArray[0] = StringTable.get(33);
                    stringArray[1] = StringTable.get(34);
                    stringArray[2] = StringTable.get(119);
                    opts = stringArray;
                }
                // The menu repeats until a choice sets exitGame. Cancelling, or choosing the
                // option from entry 119, gives 0; a successful purchase gives 1; using the item
                // gives 2. A failed purchase shows the menu again. Only 0 sets WorldScreen's
                // exiting flag.
                while (exitGame == -1) {
                    TextChoiceBox prompt = new TextChoiceBox(opts, 4, 1, false);
                    prompt.runLoop();
                    if (prompt.getResult() != 0) {
                        exitGame = 0;
                        continue;
                    }
                    String sel = prompt.getSelectedText();
                    if (sel.equals(StringTable.get(33))) {
                        boolean buy = PurchaseMenu.purchaseItem(4, true);
                        if (buy) {
                            exitGame = 1;
                            continue;
                        }
                        exitGame = -1;
                        continue;
                    }
                    if (sel.equals(StringTable.get(34))) {
                        exitGame = 2;
                        StringBuffer sb = new StringBuffer();
                        sb.append(StringTable.get(51));
                        sb.append(((ConsumableItem)ss.item).getName());
                        sb.append("!");
                        WorldScreen.queueTipDefault(sb.toString());
                        ((ConsumableItem)ss.item).applyEffects(WorldScreen.instance.player, false);
                        // One unit is spent after its effects are applied, and an emptied stack is
                        // removed from the inventory.
                        ss.count = (byte)(ss.count - 1);
                        if (ss.count > 0) continue;
                        WorldScreen.instance.removeItemSlot(ss);
                        continue;
                    }
                    if (sel.equals(StringTable.get(117))) continue;
                    if (!sel.equals(StringTable.get(119))) continue;
                    exitGame = 0;
                }
                if (exitGame == 0) {
                    WorldScreen.instance.exiting = true;
                }
                break;
            }
        }
    }

    /**
     * Sets lastHitTaken to -1 on every enemy of the map, so the next swing can hit each again.
     * Does nothing when the map has none.
     */
    private static void clearHitMarks() {
        if (WorldScreen.instance.map.enemies == null) {
            return;
        }
        Enemy[] enemies = WorldScreen.instance.map.enemies;
        int i = enemies.length - 1;
        while (i >= 0) {
            enemies[i].lastHitTaken = -1;
            --i;
        }
    }

    /**
     * Each add*Bonus helper adds the delta to a base and stores the result through the matching
     * setter, so the milestone check runs each time. Max HP and MP stay within 1..9999, while
     * strength, vitality and agility may drop to 0.
     */
    private void addHpBonus(int amount) {
        int newHpBonus = this.getBaseMaxHp() + amount;
        this.setBaseMaxHp(DrawUtil.clamp(newHpBonus, 9999, 1));
    }

    private void addMpBonus(int amount) {
        int newMpBonus = this.getBaseMaxMp() + amount;
        this.setBaseMaxMp(DrawUtil.clamp(newMpBonus, 9999, 1));
    }

    private void addStrengthBonus(int amount) {
        int newStrBonus = this.getStatStrength() + amount;
        this.setStrengthBase((short)DrawUtil.clamp(newStrBonus, 9999, 0));
    }

    private void addVitalityBonus(int amount) {
        int newVitBonus = this.getStatVitality() + amount;
        this.setVitalityBase((short)DrawUtil.clamp(newVitBonus, 9999, 0));
    }

    private void addAgilityBonus(int amount) {
        int newAgiBonus = this.getStatAgility() + amount;
        this.setAgilityBase((short)DrawUtil.clamp(newAgiBonus, 9999, 0));
    }

    public final int getBaseMaxHp() {
        return this.baseMaxHp;
    }

    public final int getBaseMaxMp() {
        return this.baseMaxMp;
    }

    /**
     * Every base change passes a milestone check. The first time base max HP exceeds 4000,
     * milestone bit 1 is set and item message 1 shows; once the bit is set, the message does not
     * show again.
     */
    private void setBaseMaxHp(int hp) {
        this.baseMaxHp = hp;
        if (!this.hasSkill(1) && hp > 4000) {
            WorldScreen.showItemMessage(1);
            this.addBuffFlag(1);
        }
    }

    /**
     * Works the same way for max MP, using bit 2 and message 2 past 2000. Bit 2 also halves spell
     * MP costs in onCleared.
     */
    private void setBaseMaxMp(int mp) {
        this.baseMaxMp = mp;
        if (!this.hasSkill(2) && mp > 2000) {
            WorldScreen.showItemMessage(2);
            this.addBuffFlag(2);
        }
    }

    /**
     * The strength base lives in the Fighter field priority. This setter uses bit 3 and message 3
     * past 1200.
     */
    private void setStrengthBase(short strBonus) {
        this.priority = strBonus;
        if (!this.hasSkill(3) && strBonus > 1200) {
            WorldScreen.showItemMessage(3);
            this.addBuffFlag(3);
        }
    }

    /**
     * Uses bit 4 and message 4 once base vitality passes 500.
     */
    private void setVitalityBase(short vitBonus) {
        this.statVitality = vitBonus;
        if (!this.hasSkill(4) && vitBonus > 500) {
            WorldScreen.showItemMessage(4);
            this.addBuffFlag(4);
        }
    }

    /**
     * Uses bit 5 and message 5 once base agility passes 800.
     */
    private void setAgilityBase(short agiBonus) {
        this.statAgility = agiBonus;
        if (!this.hasSkill(5) && agiBonus > 800) {
            WorldScreen.showItemMessage(5);
            this.addBuffFlag(5);
        }
    }

    /**
     * Applies one effect by type. -61 resets the slot timers, and -54..-50 clear statuses 54..50.
     * Types 1 to 5 add to resistances 0 to 4 within 0..99. Types 6 to 10, 14 and 15 adjust the
     * derived max HP, max MP, attack, defense, agility, strength and vitality; all of these except
     * attack and defense also change the bases when permanent is true. Types 20 and 21 add HP and
     * MP, 30 and 31 restore by percent, and 50 to 55 add statuses. Unknown types change nothing.
     */
    public final void applyEffect(short type, short value, boolean permanent) {
        switch (type) {
            case -61: {
                this.resetSlotTimers();
                return;
            }
            case -54: 
            case -53: 
            case -52: 
            case -51: 
            case -50: {
                this.clearStatus((byte)(-type));
                return;
            }
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: {
                int idx = -1;
                switch (type) {
                    case 1: {
                        idx = 0;
                        break;
                    }
                    case 2: {
                        idx = 1;
                        break;
                    }
                    case 3: {
                        idx = 2;
                        break;
                    }
                    case 4: {
                        idx = 3;
                        break;
                    }
                    case 5: {
                        idx = 4;
                    }
                }
                if (idx != -1) {
                    this.resistances[idx] = (byte)DrawUtil.clamp(this.resistances[idx] + value, 99, 0);
                }
                return;
            }
            case 6: {
                // Without permanent, the change lives only in the derived value, and the next
                // recalculateStats, which rebuilds from the bases, undoes it.
                this.maxHp = DrawUtil.clamp(this.maxHp + value, 9999, 1);
                if (permanent) {
                    this.addHpBonus(value);
                }
                return;
            }
            case 7: {
                this.maxMp = DrawUtil.clamp(this.maxMp + value, 9999, 1);
                if (permanent) {
                    this.addMpBonus(value);
                }
                return;
            }
            case 8: {
                this.attackPower = DrawUtil.clamp(this.attackPower + value, 9999, 0);
                return;
            }
            case 9: {
                this.defense = DrawUtil.clamp(this.defense + value, 9999, 0);
                return;
            }
            case 10: {
                this.agiStat = (short)DrawUtil.clamp(this.agiStat + value, 9999, 0);
                if (permanent) {
                    this.addAgilityBonus(value);
                }
                return;
            }
            case 14: {
                this.strStat = (short)DrawUtil.clamp(this.strStat + value, 9999, 0);
                if (permanent) {
                    this.addStrengthBonus(value);
                }
                return;
            }
            case 15: {
                this.vitStat = (short)DrawUtil.clamp(this.vitStat + value, 9999, 0);
                if (permanent) {
                    this.addVitalityBonus(value);
                }
                return;
            }
            case 20: {
                this.addHp(value);
                return;
            }
            case 21: {
                this.addMp(value);
                return;
            }
            case 30: {
                this.healPercent(value);
                return;
            }
            case 31: {
                this.addMpPercent(value);
                return;
            }
            case 50: 
            case 51: 
            case 52: 
            case 53: 
            case 54: 
            case 55: {
                this.addStatus((byte)type);
                return;
            }
            case 80: {
                return;
            }
        }
    }

    /**
     * Rebinds the quick slots and auto-use slots from the saved ids. Lookups use the spell list
     * and the inventory as they stand at the call, so this must run after both are filled. An id
     * with no match leaves its slot empty.
     */
    public final void refreshItems() {
        int i;
        if (this.itemSlots == null) {
            this.itemSlots = new ItemStack[GameConstants.itemSlotLayout.length];
        } else {
            i = 0;
            while (i < this.itemSlots.length) {
                this.itemSlots[i] = null;
                ++i;
            }
        }
        if (this.autoUseSlots == null) {
            this.autoUseSlots = new ItemStack[GameConstants.autoUseSlotLayout.length];
        } else {
            i = 0;
            while (i < this.autoUseSlots.length) {
                this.autoUseSlots[i] = null;
                ++i;
            }
        }
        if (this.itemSlots == null) {
            this.itemSlots = new Object[GameConstants.itemSlotLayout.length];
        }
        // a saved id resolves to a known spell first, otherwise to an inventory item
        i = 0;
        while (i < this.itemSlotIds.length) {
            if (this.itemSlotIds[i] != -1) {
                ItemStack ss;
                short id = this.itemSlotIds[i];
                Skill s = null;
                int j = 0;
                if (this.spells != null && !this.spells.isEmpty()) {
                    for (j = 0; j < this.spells.size(); ++j) {
                        Skill cand = (Skill)this.spells.elementAt(j);
                        if (cand.template.getItemId() != id) continue;
                        s = cand;
                        break;
                    }
                }
                if (s != null) {
                    this.itemSlots[i] = s;
                } else if ((ss = WorldScreen.instance.findItemSlotById(id)) != null) {
                    this.itemSlots[i] = ss;
                }
            }
            ++i;
        }
        if (this.autoUseSlots == null) {
            this.autoUseSlots = new ItemStack[GameConstants.autoUseSlotLayout.length];
        }
        // Auto-use slots hold only inventory stacks, so their ids are looked up in the inventory
        // alone.
        for (i = 0; i < this.autoUseSlotIds.length; ++i) {
            if (this.autoUseSlotIds[i] == -1) continue;
            ItemStack ss = WorldScreen.instance.findItemSlotById(this.autoUseSlotIds[i]);
            if (ss == null) continue;
            this.autoUseSlots[i] = ss;
            System.out.println(ss.item);
        }
    }

    /**
     * Holding 15 or more spells counts as full, and this sets event bit 3 once in onSkillAdded.
     */
    public final boolean hasFullPack() {
        if (this.spells.size() >= 15) {
            return true;
        }
        return false;
    }

    /**
     * Clamps the value to 10..90 and returns what was stored. It returns 0 without storing when
     * the slot is out of range or empty. For example, 95 stores 90 and 5 stores 10.
     */
    public final byte setAutoUseThreshold(int value, int slot) {
        if (slot < 0 || slot >= GameConstants.autoUseSlotLayout.length || this.autoUseSlots[slot] == null) {
            return 0;
        }
        byte threshold = (byte)DrawUtil.clamp(value, 90, 10);
        this.autoUseThresholds[slot] = threshold;
        return threshold;
    }

    /**
     * The stored value is clamped again on the way out, so a value stored unclamped by
     * setQuickSlot or read from the save comes back within 10..90.
     */
    public final byte getAutoUseThreshold(int slot) {
        if (slot < 0 || slot >= GameConstants.autoUseSlotLayout.length) {
            return 0;
        }
        byte threshold = (byte)DrawUtil.clamp(this.autoUseThresholds[slot], 90, 10);
        return threshold;
    }

    /**
     * Binds a stack to an auto-use slot and records its id for the save. It then runs the HP, MP
     * and cure checks at once, so a slot bound while already low acts immediately. The threshold
     * is stored as given, and onStatChanged skips a slot whose value lies outside 10..90.
     */
    public final void setQuickSlot(ItemStack ss, int slot, int threshold) {
        if (ss == null || slot < 0 || slot >= GameConstants.autoUseSlotLayout.length) {
            return;
        }
        this.autoUseSlots[slot] = ss;
        this.autoUseSlotIds[slot] = ss.item.getItemId();
        this.autoUseThresholds[slot] = (byte)threshold;
        this.onStatChanged(0);
        this.onStatChanged(1);
        this.useCureSlot();
    }

    // Uses items from the slot while HP (slot 0) or MP (slot 1) percent is at or below its threshold.
    public final void onStatChanged(int slot) {
        int i = 0;
        if (this.autoUseSlots[slot] == null) {
            return;
        }
        if (this.autoUseThresholds[slot] < 10) {
            return;
        }
        if (this.autoUseThresholds[slot] > 90) {
            return;
        }
        switch (slot) {
            case 0: {
                // Each use adds one to i. The loop stops once the percent climbs above the
                // threshold or i reaches the stack's count. For example, at 20% HP with threshold
                // 30, if one use lifts HP to 35% the loop runs once.
                while (this.getHpPercent() <= this.autoUseThresholds[0] && i + 1 <= this.autoUseSlots[0].count) {
                    ++i;
                    this.autoUseSlots[slot].item.onUse(1);
                }
                break;
            }
            case 1: {
                while (this.getMpPercent() <= this.autoUseThresholds[1] && i + 1 <= this.autoUseSlots[1].count) {
                    ++i;
                    this.autoUseSlots[slot].item.onUse(1);
                }
                break;
            }
        }
        if (i <= 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(StringTable.get(87));
        sb.append(StringTable.get(51));
        sb.append(" ");
        sb.append(this.autoUseSlots[slot].item.getName());
        sb.append(" x");
        sb.append(i);
        WorldScreen.queueTipDefault(sb.toString());
        // The count drops by all the uses at once after the loop. An emptied stack is removed from
        // the inventory, from WorldScreen's object bindings and from every auto-use slot holding
        // it.
        this.autoUseSlots[slot].count -= i;
        if (this.autoUseSlots[slot].count <= 0) {
            WorldScreen.instance.removeItemSlot(this.autoUseSlots[slot]);
            WorldScreen.unbindObject(this.autoUseSlots[slot]);
            this.removeItem(this.autoUseSlots[slot]);
        }
    }

    /**
     * When slot 2 holds a stack and any ailment flag is set, this calls resetSlotTimers and spends
     * one unit. It returns whether it did so. applyEffect's type -61 calls the same
     * resetSlotTimers.
     */
    protected final boolean useCureSlot() {
        if (this.autoUseSlots[2] == null) {
            return false;
        }
        if (this.ailmentFlags == 0) {
            return false;
        }
        this.resetSlotTimers();
        StringBuffer sb = new StringBuffer();
        sb.append(StringTable.get(87));
        sb.append(StringTable.get(51));
        sb.append(" ");
        sb.append(this.autoUseSlots[2].item.getName());
        WorldScreen.queueTipDefault(sb.toString());
        this.autoUseSlots[2].count -= 1;
        if (this.autoUseSlots[2].count <= 0) {
            WorldScreen.instance.removeItemSlot(this.autoUseSlots[2]);
            WorldScreen.unbindObject(this.autoUseSlots[2]);
            this.removeItem(this.autoUseSlots[2]);
        }
        return true;
    }

    /**
     * Also resets the threshold to 10, the lowest value onStatChanged accepts.
     */
    public final void clearAutoUseSlot(int slot) {
        if (slot < 0 || slot >= GameConstants.autoUseSlotLayout.length) {
            return;
        }
        this.autoUseSlots[slot] = null;
        this.autoUseSlotIds[slot] = 0;
        this.autoUseThresholds[slot] = 10;
    }

    /**
     * Matches by reference, so only slots holding this exact stack are cleared, however many there
     * are.
     */
    public final void removeItem(ItemStack ss) {
        if (ss == null) {
            return;
        }
        int i = 0;
        int len = this.autoUseSlots.length;
        while (i < len) {
            if (this.autoUseSlots[i] == ss) {
                this.clearAutoUseSlot(i);
            }
            ++i;
        }
    }

    /**
     * Switches the guard animation. Nothing happens while WorldScreen flag 50 is 0, when the mode
     * is unchanged, or for a setup call with no charges. A normal entry into mode 0 sets the
     * charges to 2 with the pet whose id is 5 and loads f_5_1, or to 1 otherwise. A setup call
     * keeps the charges and reloads f_5_1 only when 2 are held.
     */
    public final void setMode(int newMode, boolean setup) {
        if (WorldScreen.instance.flags[50] == 0) {
            return;
        }
        if (this.currentMode == newMode) {
            return;
        }
        if (setup && this.chargeCount == 0) {
            return;
        }
        // The mode is recorded before the -1 check, so setting -1 just stops draw from showing a
        // frame.
        this.currentMode = newMode;
        if (newMode == -1) {
            return;
        }
        switch (newMode) {
            case 0: {
                if (!setup) {
                    // A negative charge count is left as it is.
                    if (this.chargeCount >= 0) {
                        if (WorldScreen.instance.pet != null && WorldScreen.instance.pet.id == 5) {
                            this.chargeCount = 2;
                            this.baseAnimation = Animation.load("f_5_1");
                        } else {
                            this.chargeCount = 1;
                        }
                    }
                } else if (this.chargeCount == 2) {
                    this.baseAnimation = Animation.load("f_5_1");
                }
                this.activeFrame = this.baseAnimation.getFrame(0);
                this.activeFrame.setLoopCount(0);
                break;
            }
            case 1: {
                this.activeFrame = this.baseAnimation.getFrame(3);
                this.activeFrame.setLoopCount(-1);
                break;
            }
            case 2: {
                this.activeFrame = this.baseAnimation.getFrame(6);
                this.activeFrame.setLoopCount(0);
                break;
            }
        }
        // Every visible mode restarts its frame from the beginning.
        this.activeFrame.start(0);
    }

    /**
     * From combo step 1 on, the Fighter's damage is scaled by a random percentage between 100 +
     * 25c and 100 + 75c for step c. For example, step 2 with base damage 40 gives between 60 and
     * 100.
     */
    protected final int calcBaseDamage(Fighter target) {
        int damage = super.calcBaseDamage(target);
        if (this.comboLevel != 0) {
            damage = damage * DrawUtil.randomInRange(100 + 25 * this.comboLevel, 100 + 75 * this.comboLevel) / 100;
        }
        return damage;
    }

    /**
     * While charges remain, a hit is absorbed whole and one charge is spent. Spending the last
     * charge plays end mode 2, and dropping from 2 to 1 switches back to f_5_0 and its frame 3.
     * Only without charges does the Fighter take the damage. An attacker of kind 3 is an Enemy,
     * and it also passes on its statusEffect.
     */
    public final void takeHit(Mover attacker, int rawDamage, boolean isCrit) {
        if (this.chargeCount > 0) {
            --this.chargeCount;
            if (this.chargeCount == 0) {
                this.setMode(2, false);
                return;
            }
            this.baseAnimation = Animation.load("f_5_0");
            this.activeFrame = this.baseAnimation.getFrame(3);
            this.activeFrame.setLoopCount(-1);
            return;
        }
        super.takeHit(attacker, rawDamage, isCrit);
        if (attacker.kind == 3) {
            this.addStatus(((Enemy)attacker).statusEffect);
        }
    }

    /**
     * After the Fighter reset, tries to enter guard mode 0, which refills the charges when
     * setMode's conditions allow.
     */
    public final void reset() {
        super.reset();
        this.setMode(0, false);
    }

    /**
     * Steps 0, 1 and 2 use actions 18, 21 and 24. The blade overlay gets the same action, so the
     * two stay in step.
     */
    private void sendAttackUpdate() {
        int actionId = 18 + 3 * this.comboLevel;
        this.setAction(actionId, this.direction, 0);
        this.bladeEffect.setAction(actionId, this.direction, 0);
    }

    /**
     * Stores the variant even before init finds the weapon layer; init applies it later.
     */
    private void setWeaponVariant(int variant) {
        this.weaponVariant = variant;
        if (this.weaponSprite != null) {
            this.weaponSprite.setVariant(this.weaponVariant);
        }
    }

    /**
     * After the Fighter init, finds the weapon and armor layers and applies the variants that
     * recalculateStats may already have set. A missing part leaves its sprite null, and later
     * variant changes are then only stored.
     */
    public final void init() {
        super.init();
        AnimationPart weaponPart = AssetLoader.findPart("weapon", (byte) 2);
        if (weaponPart != null) {
            this.weaponSprite = (EquipmentLayer)weaponPart;
            this.weaponSprite.setVariant(this.weaponVariant);
        }
        AnimationPart armorPart = AssetLoader.findPart("armor", (byte) 2);
        if (armorPart != null) {
            this.armorSprite = (EquipmentLayer)armorPart;
            this.armorSprite.setVariant(this.armorVariant);
        }
    }

    /**
     * Scales a gain by the level gap. Each level the source is above the player adds 20%, up to 10
     * levels, which triples it; each level below takes 20% off. The gain is then halved unless
     * PurchaseMenu.itemOneBought and kept within 0..99999. For example, 50 from a level 13 source
     * for a level 10 player gives 80, and from a level 8 source gives 30. A level of 0 or less
     * skips the scaling.
     */
    public final int calcGain(int gained, int level) {
        if (gained <= 0) {
            return 0;
        }
        if (level > 0) {
            if (level > this.level) {
                gained += (Math.min(level - this.level, 10) * gained << 1) / 10;
            } else {
                gained += (level - this.level) * gained / 5;
            }
        }
        if (!PurchaseMenu.itemOneBought) {
            gained /= 2;
        }
        gained = DrawUtil.clampToRange(gained, 99999, 0);
        return gained;
    }

    /**
     * Experience stays within 0..99999, and checkLevelUp then turns every full requirement into a
     * level-up.
     */
    public final void addExperience(int amount) {
        this.experience = DrawUtil.clampToRange(this.experience + amount, 99999, 0);
        this.checkLevelUp();
    }

    /**
     * Reduces a loss by 20% for each level the source is below the player, then halves it unless
     * itemTwoBought. For example, 100 from level 8 with the player at level 10 becomes 60, then 30
     * when halved. A source at or above the player's level leaves the loss whole. The result stays
     * within 0..99999, so a source five or more levels below gives 0.
     */
    public final int calcLoss(int lost, int level) {
        if (lost == 0) {
            return 0;
        }
        if (level < this.level) {
            lost = (level - this.level) * lost / 5 + lost;
        }
        if (!PurchaseMenu.itemTwoBought) {
            lost /= 2;
        }
        lost = DrawUtil.clampToRange(lost, 99999, 0);
        return lost;
    }

    /**
     * The most guard charges: 2 with the pet whose id is 5, else 1 (see setMode).
     */
    public final int getMaxCharge() {
        return WorldScreen.instance.pet != null && WorldScreen.instance.pet.id == 5 ? 2 : 1;
    }

    public final int getMoney() {
        return this.gold;
    }

    public final void addGold(int amount) {
        this.gold = DrawUtil.clampToRange(this.gold + amount, 99999, 0);
    }

    /**
     * Used in onEvent phase 2 to drop the blade overlay's action.
     */
    public final void resetBladePose() {
        this.bladeEffect.setAction(-1);
    }

    /**
     * Regenerates while regenTarget is non-zero. Whenever regenTimer is a multiple of 18, it heals
     * 1% of max HP, at least 1, doubled with pet 2. For example, max HP 250 heals 2, or 4 with pet
     * 2. Once HP passes regenTarget, both fields are cleared and regeneration ends.
     */
    protected final void tickIdle() {
        super.tickIdle();
        if (this.regenTarget == 0) {
            return;
        }
        if (this.regenTimer % 18 == 0) {
            int healFactor = this.maxHp / 100;
            if (healFactor == 0) {
                healFactor = 1;
            }
            if (WorldScreen.hasPet((byte)2)) {
                healFactor <<= 1;
            }
            this.setHp(this.hp + healFactor);
            if (this.hp > this.regenTarget) {
                this.regenTimer = 0;
                this.regenTarget = 0;
            }
        }
    }

    /**
     * achievementFlags is a bit set. Bit 0 marks reaching level 60, and bit 3 marks holding 15 spells.
     */
    public final void addAchievement(int achievement) {
        this.achievementFlags |= 1 << achievement;
    }

    public final boolean hasAchievement(int achievement) {
        if ((this.achievementFlags & 1 << achievement) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets one bit in buffFlags; the base setters show which bit stands for which milestone.
     */
    private void addBuffFlag(int id) {
        this.buffFlags |= 1 << id;
    }

    /**
     * Tests buffFlags, not the spell list. Bits 1 to 5 are the stat milestones, and bit 2 also
     * halves spell costs.
     */
    public final boolean hasSkill(int id) {
        if ((this.buffFlags & 1 << id) != 0) {
            return true;
        }
        return false;
    }
}
