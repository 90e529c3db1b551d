/*
 * Parses a compact binary script into a tree of Action nodes and runs that tree one tick at a
 * time. readAction reads an opcode byte, then that opcode's operands into a handful of shared int,
 * String and Object fields, recursing for child lists so that the stream is a preorder walk of the
 * tree. update(key) dispatches on the opcode, and container nodes drive their children through
 * runChildren (one at a time), updateChildren (skipping finished ones and obeying skipCount),
 * runBranch (opcode 19 or 20 child) or by updating every child each tick (opcode 17). Each node
 * keeps its run state in status, progress, childIndex and target, and reset() rewinds these
 * recursively. The statics world, sceneId, flushPending and skipCount are shared by every node,
 * and world must be set before any node is updated.
 */
package unnamed;

import game.GameCore;
import game.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One node of a scripted event tree, read from a data stream and run tick by tick.
 */
public final class Action
{
    // Set by jump actions so that the enclosing sequences stop for this tick.
    private  static int skipCount = 0;
    /**
     * Selects both the operand layout that readAction reads and the branch that update takes;
     * every constructor call sets it, so -1 is never seen on a built node.
     */
    public int opcode = -1;
    /**
     * Per-run object whose type depends on the opcode: the DialogueBox for 1, the moving Actor for
     * 5, 32 and 64, a Mover for 10, 39 and 65, the BulletPattern for 77, and for 40 the int[] id
     * list read from the stream.
     */
    private Object target = null;
    /**
     * General operand whose meaning depends on the opcode; several opcodes overwrite it while
     * running, for example 7 with the target scroll x, 43 with the item check result, 60 with the
     * saved action and 64 with the destination tile y.
     */
    private int intArg = -1;
    /**
     * Second general operand, also rewritten at run time by some opcodes, such as 7 (target scroll
     * y) and 72 (the chosen branch as 0 or 1).
     */
    private int extraArg = -1;
    /**
     * Per-opcode operand: the portrait frame for 1, the comparison type for 16, the coordinate
     * mode for 39, or the step distance for 64; opcode 5 reuses it as "first step is a short
     * remainder step".
     */
    public int flag = -1;
    /**
     * Per-opcode operand; opcode 5 overwrites it with the number of ticks the walk takes, and
     * opcode 14 reads it as a tile y where -1 means keep.
     */
    private int auxCount = -1;
    /**
     * For opcode 1 it holds bit flags (bit 0: name in stream, bit 1: portrait id in stream);
     * elsewhere usually a sprite, item or fighter id, and opcodes 5 and 60 reuse it as working
     * state.
     */
    public int objectId = -1;
    /**
     * Usually a second id, tile coordinate or count; opcode 5 treats it as pixels per tick and 54
     * as the idle-tick countdown between turns.
     */
    public int targetId = -1;
    /**
     * Per-opcode operand, often a direction, sprite id or sub-mode; opcode 7 packs two nibbles
     * into it.
     */
    public int mode = -1;
    /**
     * Per-opcode operand, often a facing, style or amount; opcode 1 passes it to DialogueBox and
     * 14 uses it as a trigger type.
     */
    public int level = -1;
    /**
     * Per-run step counter; 0 means the node has not started, so most branches do their setup only
     * when it is 0, and reset() sets it back to 0. Opcode 1 also uses -1 for "box closed".
     */
    private int progress = 0;
    /**
     * Child nodes read from the stream; null for leaves or an empty count. Opcodes 2, 37 and
     * updateMoveTiles replace this array while running.
     */
    private Action[] children = null;
    /**
     * Index of the child runChildren or updateChildren is on; children before it are treated as
     * finished.
     */
    private int childIndex = 0;
    public String text = null;
    public String name = null;
    // 1 once the action has finished, 2 while it is pending.
    private int status = 2;
    /**
     * Set by readAction to the enclosing node; root() climbs these links, opcode 28 marks the
     * parent and grandparent done, and collectChildren clears it for the nodes it detaches.
     */
    private Action parent = null;
    // The id of the scene running now (-3 for the map's start and end scripts), -99 when none.
    public static int sceneId = -99;
    /**
     * When true, the next flushPendingEffects call redraws the world and refreshes the screen
     * once, then clears it.
     */
    public static boolean flushPending = false;
    /**
     * Shared world every node reads and changes; most opcodes dereference it without a null check,
     * so it has to be assigned before the first update.
     */
    public static WorldScreen world = null;

    /**
     * Private; nodes come only from readAction or createStep, and every other field starts at its
     * declared default.
     */
    private Action(final int opcode) {
        this.opcode = opcode;
    }

    /**
     * Called just before a node opens a dialog, starts a blocking UI loop or begins a move, so
     * that changes made by earlier nodes are drawn first; it does nothing unless flushPending was
     * set.
     */
    private static void flushPendingEffects() {
        if (Action.flushPending) {
            Action.world.redrawScreen();
            GameCore.refreshScreen();
            Action.flushPending = false;
        }
    }

    /**
     * Reads one node: an opcode byte, then a fixed operand sequence for that opcode, then any
     * children by recursive calls with the new node as parent. Returns null for a null stream, an
     * opcode with no case here, or any exception during the read, which is printed; a null return
     * inside a child loop leaves a null slot in the parent's children array.
     */
    public static Action readAction(final DataInputStream dataInputStream, final Action parent) {
        if (dataInputStream == null) {
            return null;
        }
        try {
            Action result;
            final Action action;
            // readByte is signed, so a byte above 127 arrives negative and falls to the default
            // case, returning null.
            switch (dataInputStream.readByte()) {
                case 1: {
                    action = new Action(1);
                    action.text = dataInputStream.readUTF();
                    // The speaker id is read through DrawUtil.unsignedByteAsInt, and toBytes
                    // writes it back through DrawUtil.toSignedByte, so the two stay paired.
                    action.targetId = DrawUtil.unsignedByteAsInt(dataInputStream.readByte());
                    action.objectId = dataInputStream.readByte();
                    // Bit 0 of the flag byte means a speaker name follows. When it is clear,
                    // update() fills name from the sprite found by targetId.
                    if ((action.objectId & 0x1) != 0x0) {
                        action.name = dataInputStream.readUTF();
                    }
                    if ((action.objectId & 0x2) != 0x0) {
                        action.mode = dataInputStream.readByte();
                    }
                    // level goes to the DialogueBox constructor and flag is the frame index looked
                    // up when the portrait is an Animation.
                    action.level = dataInputStream.readByte();
                    action.flag = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 2: {
                    action = new Action(2);
                    // Choice node: the count is a signed byte, so at most 127 options; a count of
                    // zero or less leaves children null and update finishes the node on its first
                    // tick. Each child's text is an option label and that child's own children
                    // become the branch that runs.
                    final byte count = dataInputStream.readByte();
                    Action[] children = null;
                    if (count > 0) {
                        children = new Action[count];
                        for (int i = 0; i < count; ++i) {
                            children[i] = readAction(dataInputStream, action);
                        }
                    }
                    action.children = children;
                    result = action;
                    break;
                }
                case 3: {
                    action = new Action(3);
                    action.text = dataInputStream.readUTF();
                    // Opcode 3 reads a text and a short-counted child list; update has no branch
                    // for 3, so such a node finishes through the default branch on its first tick.
                    final short count = dataInputStream.readShort();
                    if (count > 0) {
                        action.children = new Action[count];
                        for (int i = 0; i < count; ++i) {
                            action.children[i] = readAction(dataInputStream, action);
                        }
                    }
                    result = action;
                    break;
                }
                case 4: {
                    action = new Action(4);
                    // Plain sequence with an int count; update runs these children one after
                    // another through runChildren.
                    final int count = dataInputStream.readInt();
                    if (count > 0) {
                        action.children = new Action[count];
                        for (int i = 0; i < count; ++i) {
                            action.children[i] = readAction(dataInputStream, action);
                        }
                    }
                    result = action;
                    break;
                }
                case 5: {
                    action = new Action(5);
                    // Walk step layout: objectId sprite, mode move direction, intArg tiles, level
                    // final facing, targetId pixels per tick; createStep fills the same fields in
                    // the same roles.
                    action.objectId = dataInputStream.readShort();
                    action.mode = dataInputStream.readByte();
                    action.intArg = dataInputStream.readShort();
                    action.level = dataInputStream.readByte();
                    action.targetId = dataInputStream.readShort();
                    result = action;
                    break;
                }
                case 6: {
                    result = action = new Action(6);
                    // mode is the sprite id and level the facing it is turned to.
                    action.mode = dataInputStream.readByte();
                    action.level = dataInputStream.readByte();
                    break;
                }
                case 7: {
                    action = new Action(7);
                    // mode packs two nibbles (low: what to aim at, high: how to scroll), objectId
                    // is the speed for scrollToward, intArg and extraArg are tile coordinates,
                    // targetId a sprite to aim at, and level 1 locks the camera on that sprite
                    // afterwards.
                    action.mode = dataInputStream.readByte();
                    action.objectId = dataInputStream.readByte();
                    action.intArg = dataInputStream.readInt();
                    action.extraArg = dataInputStream.readInt();
                    action.targetId = dataInputStream.readShort();
                    action.level = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 8: {
                    result = action = new Action(8);
                    action.mode = dataInputStream.readByte();
                    break;
                }
                case 9: {
                    action = new Action(9);
                    // intArg is a map id; extraArg 0 means flag and auxCount give a tile position,
                    // anything else means objectId names a sprite whose tile is the spawn point.
                    action.intArg = dataInputStream.readShort();
                    action.extraArg = dataInputStream.readByte();
                    if (action.extraArg == 0) {
                        action.flag = dataInputStream.readShort();
                        action.auxCount = dataInputStream.readShort();
                    }
                    else {
                        action.objectId = DrawUtil.unsignedByteAsInt(dataInputStream.readByte());
                    }
                    result = action;
                    break;
                }
                case 10: {
                    action = new Action(10);
                    // Animation layout: objectId sprite, targetId sequence, mode start frame,
                    // auxCount the sequence set afterwards, intArg loop flag and extraArg
                    // keep-sequence flag, both stored as 0 or 1, then a child list that update
                    // never runs.
                    action.objectId = dataInputStream.readShort();
                    action.targetId = dataInputStream.readShort();
                    action.mode = dataInputStream.readByte();
                    action.auxCount = dataInputStream.readShort();
                    action.intArg = (dataInputStream.readBoolean() ? 1 : 0);
                    action.extraArg = (dataInputStream.readBoolean() ? 1 : 0);
                    final short count = dataInputStream.readShort();
                    if (count > 0) {
                        action.children = new Action[count];
                        for (int i = 0; i < count; ++i) {
                            action.children[i] = readAction(dataInputStream, action);
                        }
                    }
                    result = action;
                    break;
                }
                case 12: {
                    result = action = new Action(12);
                    // intArg selects which world call update makes (1 or 2); mode and level are
                    // its arguments, level being passed through toSignedByte at run time.
                    action.mode = DrawUtil.unsignedByteAsInt(dataInputStream.readByte());
                    action.level = dataInputStream.readByte();
                    action.intArg = dataInputStream.readByte();
                    break;
                }
                case 14: {
                    action = new Action(14);
                    // Actor setup layout: objectId sprite, mode bit flags, targetId and auxCount
                    // tile x and y (-1 keeps the current one), level trigger type, text a sprite
                    // name; only when flag is 1 do two more shorts follow, so the record length
                    // depends on flag.
                    action.objectId = dataInputStream.readShort();
                    action.mode = dataInputStream.readByte();
                    action.targetId = dataInputStream.readShort();
                    action.auxCount = dataInputStream.readShort();
                    action.level = dataInputStream.readByte();
                    action.flag = dataInputStream.readByte();
                    if (action.flag == 1) {
                        action.intArg = dataInputStream.readShort();
                        action.extraArg = dataInputStream.readShort();
                    }
                    action.text = dataInputStream.readUTF();
                    result = action;
                    break;
                }
                case 15: {
                    action = new Action(15);
                    action.objectId = dataInputStream.readShort();
                    action.mode = dataInputStream.readByte();
                    action.targetId = dataInputStream.readShort();
                    action.level = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 16: {
                    action = new Action(16);
                    // mode picks the value a condition tests; modes 1 and 2 carry a sprite or
                    // fighter id before the index, mode 0 carries only the index, and any other
                    // mode carries neither.
                    final byte mode = dataInputStream.readByte();
                    action.mode = mode;
                    switch (mode) {
                        case 0: {
                            action.level = DrawUtil.unsignedByteAsInt(dataInputStream.readByte());
                            break;
                        }
                        case 1: {
                            action.objectId = dataInputStream.readShort();
                            action.level = DrawUtil.unsignedByteAsInt(dataInputStream.readByte());
                            break;
                        }
                        case 2: {
                            action.objectId = dataInputStream.readShort();
                            action.level = DrawUtil.unsignedByteAsInt(dataInputStream.readByte());
                            break;
                        }
                    }
                    // flag is the comparison (0 greater, 1 equal, 2 less), intArg the number
                    // compared against, and the children run only when the comparison holds.
                    action.flag = dataInputStream.readByte();
                    action.intArg = dataInputStream.readShort();
                    action.children = readActions(dataInputStream, action);
                    result = action;
                    break;
                }
                case 17: {
                    action = new Action(17);
                    final short count = dataInputStream.readShort();
                    // Unlike the other lists, a count of zero here gives an empty array rather
                    // than null; only a negative count leaves children null. update treats both
                    // the same way.
                    if (count >= 0) {
                        action.children = new Action[count];
                        for (int i = 0; i < count; ++i) {
                            action.children[i] = readAction(dataInputStream, action);
                        }
                    }
                    result = action;
                    break;
                }
                case 18: {
                    action = new Action(18);
                    final short count = dataInputStream.readShort();
                    if (count >= 0) {
                        action.children = new Action[count];
                        for (int i = 0; i < count; ++i) {
                            action.children[i] = readAction(dataInputStream, action);
                        }
                    }
                    result = action;
                    break;
                }
                case 19: {
                    result = action = new Action(19);
                    // Opcodes 19 and 20 are the two arms that runBranch chooses between; each is a
                    // short-counted list run in order.
                    action.children = readActions(dataInputStream, action);
                    break;
                }
                case 20: {
                    result = action = new Action(20);
                    action.children = readActions(dataInputStream, action);
                    break;
                }
                // Opcodes 28 and 24 carry no operands; at run time they end enclosing nodes and
                // set skipCount.
                case 28: {
                    result = new Action(28);
                    break;
                }
                case 24: {
                    result = new Action(24);
                    break;
                }
                case 25: {
                    action = new Action(25);
                    action.mode = dataInputStream.readByte();
                    // The count is read as an unsigned byte; update has no branch for 25, so the
                    // node finishes at once without running these children.
                    final int count = DrawUtil.unsignedByteAsInt(dataInputStream.readByte());
                    if (count > 0) {
                        action.children = new Action[count];
                        for (int i = 0; i < count; ++i) {
                            action.children[i] = readAction(dataInputStream, action);
                        }
                    }
                    result = action;
                    break;
                }
                // Spin layout: mode sprite id, level the turn amount per step, flag the number of
                // rounds (four turns each), objectId idle ticks between turns.
                case 54: {
                    action = new Action(54);
                    action.mode = dataInputStream.readByte();
                    action.level = dataInputStream.readByte();
                    action.flag = dataInputStream.readByte();
                    action.objectId = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 55: {
                    action = new Action(55);
                    action.mode = dataInputStream.readByte();
                    action.level = dataInputStream.readByte();
                    // Map effect type 2 operands: mode delay, level duration, intArg a parameter,
                    // copied onto the map at run time.
                    action.intArg = dataInputStream.readInt();
                    result = action;
                    break;
                }
                case 56: {
                    result = new Action(56);
                    break;
                }
                case 57: {
                    action = new Action(57);
                    action.mode = dataInputStream.readByte();
                    action.level = dataInputStream.readByte();
                    action.flag = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 58: {
                    result = new Action(58);
                    break;
                }
                case 60: {
                    action = new Action(60);
                    // Blink layout: mode sprite id, level number of toggles, flag ticks between
                    // toggles.
                    action.mode = dataInputStream.readByte();
                    action.level = dataInputStream.readByte();
                    action.flag = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 62: {
                    action = new Action(62);
                    // text is the message and name a resource name; intArg 0 loads a PNG of that
                    // name and 1 loads an Animation.
                    action.text = dataInputStream.readUTF();
                    action.name = dataInputStream.readUTF();
                    action.intArg = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 63: {
                    action = new Action(63);
                    action.mode = dataInputStream.readByte();
                    action.intArg = (dataInputStream.readBoolean() ? 1 : 0);
                    result = action;
                    break;
                }
                case 64: {
                    action = new Action(64);
                    // Relative move layout: objectId the sprite to move, intArg the sprite whose
                    // tile is the reference, extraArg the direction of offset, flag the offset in
                    // tiles, mode final facing, level speed, auxCount 1 to clear the frozen and
                    // paused flags afterwards.
                    action.objectId = dataInputStream.readByte();
                    action.intArg = dataInputStream.readByte();
                    action.mode = dataInputStream.readByte();
                    action.level = dataInputStream.readByte();
                    action.extraArg = dataInputStream.readByte();
                    action.flag = dataInputStream.readByte();
                    action.auxCount = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 65: {
                    action = new Action(65);
                    action.mode = DrawUtil.unsignedByteAsInt(dataInputStream.readByte());
                    action.level = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 67: {
                    action = new Action(67);
                    // objectId is a signed change to achievementPoints.
                    action.objectId = dataInputStream.readShort();
                    result = action;
                    break;
                }
                case 68: {
                    result = new Action(68);
                    break;
                }
                case 69: {
                    action = new Action(69);
                    // Trade layout: objectId and targetId are the item and count taken away,
                    // intArg and auxCount the item and count given.
                    action.objectId = dataInputStream.readShort();
                    action.targetId = dataInputStream.readShort();
                    action.intArg = dataInputStream.readShort();
                    action.auxCount = dataInputStream.readShort();
                    result = action;
                    break;
                }
                case 66: {
                    result = action = new Action(66);
                    // Children of opcode 66 are never run; update keeps only those with opcode 1
                    // as the world's scene list.
                    action.children = readActions(dataInputStream, action);
                    break;
                }
                case 26: {
                    action = new Action(26);
                    // mode 0 shows text in a MessagePopup and 1 in a TextScroller.
                    action.text = dataInputStream.readUTF();
                    action.mode = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 27: {
                    result = action = new Action(27);
                    action.children = readActions(dataInputStream, action);
                    break;
                }
                case 70: {
                    result = new Action(70);
                    break;
                }
                case 71: {
                    action = new Action(71);
                    action.mode = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 73: {
                    action = new Action(73);
                    // intArg is the skill id, flag 0 gives it to the player and 1 to the pet.
                    action.intArg = dataInputStream.readShort();
                    action.extraArg = dataInputStream.readByte();
                    action.flag = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 75: {
                    result = new Action(75);
                    break;
                }
                case 39: {
                    action = new Action(39);
                    // Effect sprite layout: text sprite name, mode and level the action and start
                    // frame, targetId and intArg x and y, flag how x and y are read (0 world
                    // pixels, 1 screen pixels).
                    action.text = dataInputStream.readUTF();
                    action.mode = dataInputStream.readByte();
                    action.level = dataInputStream.readByte();
                    action.targetId = dataInputStream.readShort();
                    action.intArg = dataInputStream.readShort();
                    action.flag = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 32: {
                    action = new Action(32);
                    // Tile walk layout used by updateMoveTiles: objectId sprite, targetId tile x,
                    // intArg tile y, mode final facing, level pixels per tick for each step.
                    action.objectId = dataInputStream.readShort();
                    action.targetId = dataInputStream.readShort();
                    action.intArg = dataInputStream.readShort();
                    action.mode = dataInputStream.readByte();
                    action.level = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 34: {
                    action = new Action(34);
                    action.mode = dataInputStream.readByte();
                    action.level = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 35: {
                    action = new Action(35);
                    action.mode = dataInputStream.readByte();
                    action.level = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 36: {
                    action = new Action(36);
                    action.objectId = dataInputStream.readShort();
                    action.mode = dataInputStream.readByte();
                    action.targetId = dataInputStream.readShort();
                    result = action;
                    break;
                }
                case 37: {
                    action = new Action(37);
                    action.mode = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 38: {
                    action = new Action(38);
                    action.objectId = dataInputStream.readShort();
                    action.targetId = dataInputStream.readShort();
                    action.mode = dataInputStream.readByte();
                    result = action;
                    break;
                }
                case 40: {
                    action = new Action(40);
                    final short count = dataInputStream.readShort();
                    if (count > 0) {
                        // Stores the id list as an int[] in target. Opcode 40 later hands it to
                        // ItemSelectScreen. A count of zero or less leaves target null.
                        final int[] values = new int[count];
                        for (int i = 0; i < count; ++i) {
                            values[i] = dataInputStream.readShort();
                        }
                        action.target = values;
                    }
                    result = action;
                    break;
                }
                case 42: {
                    action = new Action(42);
                    // The boolean is kept as 0 or 1 in mode; update finishes opcode 42 at once
                    // without reading it.
                    action.mode = (byte)(dataInputStream.readBoolean() ? 1 : 0);
                    result = action;
                    break;
                }
                case 43: {
                    action = new Action(43);
                    // objectId and targetId are the item and count passed to canChangeItem; the
                    // children are the two arms, opcode 19 for a zero result and 20 otherwise.
                    action.objectId = dataInputStream.readShort();
                    action.targetId = dataInputStream.readShort();
                    action.children = readActions(dataInputStream, action);
                    result = action;
                    break;
                }
                case 44: {
                    result = new Action(44);
                    break;
                }
                case 45: {
                    result = new Action(45);
                    break;
                }
                case 46: {
                    result = new Action(46);
                    break;
                }
                case 47: {
                    result = new Action(47);
                    break;
                }
                case 52: {
                    result = new Action(52);
                    break;
                }
                case 48: {
                    action = new Action(48);
                    action.objectId = dataInputStream.readShort();
                    // text is passed to Stats.submitScore at run time; name is read to keep the
                    // stream aligned.
                    action.text = dataInputStream.readUTF();
                    action.name = dataInputStream.readUTF();
                    result = action;
                    break;
                }
                case 49: {
                    action = new Action(49);
                    // text is the code passed to PurchaseMenu.payForCode and mode the purchase id;
                    // the children are the 19 and 20 arms.
                    action.text = dataInputStream.readUTF();
                    action.mode = dataInputStream.readByte();
                    action.children = readActions(dataInputStream, action);
                    result = action;
                    break;
                }
                case 50: {
                    result = action = new Action(50);
                    break;
                }
                case 51: {
                    result = new Action(51);
                    break;
                }
                case 72: {
                    action = new Action(72);
                    // intArg is a percentage-style threshold compared with a random draw; the
                    // children are the two arms.
                    action.intArg = dataInputStream.readByte();
                    action.children = readActions(dataInputStream, action);
                    result = action;
                    break;
                }
                case 74: {
                    result = action = new Action(74);
                    break;
                }
                case 76: {
                    action = new Action(76);
                    action.intArg = dataInputStream.readByte();
                    // intArg 0 makes the fighter active and any other value inactive; extraArg is
                    // the fighter id, read unsigned.
                    action.extraArg = DrawUtil.unsignedByteAsInt(dataInputStream.readByte());
                    result = action;
                    break;
                }
                case 77: {
                    action = new Action(77);
                    // intArg is the fighter id and extraArg the skill id whose effect is played.
                    action.intArg = dataInputStream.readByte();
                    action.extraArg = dataInputStream.readShort();
                    result = action;
                    break;
                }
                case 53: {
                    action = new Action(53);
                    // objectId is the number of ticks to wait.
                    action.objectId = dataInputStream.readShort();
                    result = action;
                    break;
                }
                default: {
                    return null;
                }
            }
            // Only the top node of this call gets its parent here; nested nodes already received
            // theirs through the recursive call, and a null return skips this line entirely.
            result.parent = parent;
            return result;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds an opcode-5 walk step in memory with the same field roles readAction uses; the node
     * has no parent, so root() on it stops at itself.
     */
    private static Action createStep(final int id, final int direction, final int tiles, final int facing, final int speed) {
        final Action action = new Action(5);
        action.objectId = id;
        action.mode = direction;
        action.intArg = tiles;
        action.level = facing;
        action.targetId = speed;
        return action;
    }

    /**
     * Status 1 means finished; any other value, including the initial 2, counts as pending.
     */
    public final boolean isDone() {
        return this.status == 1;
    }

    /**
     * Rewinds this node and all its children so the tree can run again; every child slot is reset
     * recursively, and fields that opcodes overwrite while running are not restored.
     */
    public final void reset() {
        this.status = 2;
        this.childIndex = 0;
        this.progress = 0;
        if (this.children != null) {
            for (int i = 0; i < this.children.length; ++i) {
                this.children[i].reset();
            }
        }
    }

    /**
     * Reads a short count then that many nodes, all parented to parent; a count of zero or less
     * returns null rather than an empty array, and an IOException on the count also returns null.
     */
    private static Action[] readActions(final DataInputStream dataInputStream, final Action parent) {
        try {
            final short count = dataInputStream.readShort();
            if (count <= 0) {
                return null;
            }
            final Action[] actions = new Action[count];
            for (int i = 0; i < count; ++i) {
                actions[i] = readAction(dataInputStream, parent);
            }
            return actions;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Follows parent links to the top node; opcodes 9 and 24 mark that node done to end the whole
     * script.
     */
    private Action root() {
        Action action;
        for (action = this; action.parent != null; action = action.parent) {}
        return action;
    }

    /** Runs one tick of this action. */
    public final void update(final int key) {
        if (this.isDone()) {
            return;
        }
        switch (this.opcode) {
            case 1: {
                // progress is 0 before the box exists, counts up once it is shown, and becomes -1
                // after handleKey reports the box closed; the next tick then marks the node done.
                if (this.progress == -1) {
                    this.status = 1;
                }
                if (this.progress == 0) {
                    final Actor speaker = WorldScreen.instance.map.findSprite(this.targetId);
                    // Bit 0 clear means no name came from the stream, so the speaker's name is
                    // used, or an empty string when the sprite is not on the map.
                    if ((this.objectId & 0x1) == 0x0) {
                        this.name = ((speaker == null) ? "" : speaker.name);
                    }
                    // Bit 1 clear means no portrait id came from the stream, so the speaker's
                    // spriteId is used, or -1 without a speaker.
                    if ((this.objectId & 0x2) == 0x0) {
                        this.mode = ((speaker == null) ? -1 : speaker.spriteId);
                    }
                    final Object roleHead;
                    if ((roleHead = AssetLoader.findRoleHead(this.mode)) == null) {
                        new DialogueBox(this.name, this.text, this.level);
                    }
                    final DialogueBox dialog;
                    // The portrait may be an Image or an Animation; for an Animation the frame
                    // numbered flag is used, rewound to its first frame.
                    if (roleHead instanceof Image) {
                        dialog = new DialogueBox(this.name, this.text, (Image)roleHead, this.level);
                    }
                    else if (roleHead instanceof Animation) {
                        final Frame frame;
                        if ((frame = ((Animation)roleHead).getFrame(this.flag, false)) != null) {
                            frame.setFrame(0);
                        }
                        dialog = new DialogueBox(this.name, this.text, frame, this.level);
                    }
                    else {
                        dialog = new DialogueBox(this.name, this.text, this.level);
                    }
                    dialog.push();
                    // A "r_talk" marker is placed above the speaker: x + 8 and y - 32 plus the map
                    // offset, so a speaker at (64, 48) with zero offset gets it at (72, 16).
                    if (speaker != null) {
                        final Mover talk = new Mover("r_talk");
                        talk.init();
                        talk.x = speaker.x + 8 + WorldScreen.instance.map.offsetX;
                        talk.y = speaker.y - 32 + WorldScreen.instance.map.offsetY;
                        talk.setAction(1);
                        Action.world.addSprite(talk);
                        dialog.attachPopup(speaker, talk);
                    }
                    // The box goes into world.widgets and into target, so later ticks reach it
                    // without rebuilding it.
                    Action.world.widgets.addElement(dialog);
                    this.target = dialog;
                    this.progress++;
                    flushPendingEffects();
                }
                final DialogueBox dialog;
                // Every tick feeds the current key and GameCore.peekKey() to the box; when it
                // returns true the box is popped, removed from widgets and progress set to -1.
                if ((dialog = (DialogueBox)this.target).handleKey(key, GameCore.peekKey())) {
                    dialog.pop();
                    Action.world.widgets.removeElement(this.target);
                    this.progress = -1;
                }
                return;
            }
            case 2: {
                // The choice is made in one blocking runLoop on the first tick; afterwards the
                // node runs the chosen branch through runChildren.
                if (this.progress == 0) {
                    if (this.children == null || this.children.length <= 0) {
                        this.status = 1;
                        return;
                    }
                    // Labels come from each option's text in order, so option k of the box maps to
                    // children[k].
                    final String[] labels = new String[this.children.length];
                    for (int k = 0; k < this.children.length; ++k) {
                        labels[k] = this.children[k].text;
                    }
                    final TextChoiceBox textChoiceBox = new TextChoiceBox(labels, 4, 0, false);
                    textChoiceBox.runLoop();
                    final int choice = textChoiceBox.getSelected();
                    if (this.children != null && this.children.length > 0) {
                        // The chosen option's children replace this node's children; with three
                        // options and a choice of 1, children becomes children[1].children. A
                        // choice out of range leaves null, so runChildren reports done and the
                        // node finishes.
                        if (choice >= 0 && choice < this.children.length) {
                            this.children = this.children[choice].children;
                        }
                        else {
                            this.children = null;
                        }
                    }
                    this.progress++;
                    flushPendingEffects();
                }
                if (this.runChildren(key)) {
                    this.status = 1;
                }
                return;
            }
            // Plain sequences: 4, 18, 19 and 20 all run their children one by one and finish when
            // the last one does.
            case 4:
            case 18:
            case 19:
            case 20: {
                if (this.runChildren(key)) {
                    this.status = 1;
                }
                return;
            }
            case 5: {
                // Setup on the first tick; a missing sprite ends the node at once.
                if (this.progress == 0) {
                    final Actor sprite;
                    if ((sprite = WorldScreen.instance.map.findSprite(this.objectId)) == null) {
                        this.status = 1;
                        return;
                    }
                    this.target = sprite;
                    // A speed of 0 would divide by zero below, so it is replaced with 4 pixels per
                    // tick.
                    if (this.targetId == 0) {
                        this.targetId = 4;
                    }
                    final int offset = Fighter.computeOffset(sprite, this.level, false);
                    // The walk length in pixels is tiles times 16 plus the offset from
                    // Fighter.computeOffset; auxCount becomes ticks and objectId the leftover
                    // pixels. With 3 tiles, offset 6 and speed 4, distance is 54: 13 full steps,
                    // remainder 2, so auxCount becomes 14 and the first tick moves 2 pixels.
                    final int distance = (this.intArg << 4) + offset;
                    this.auxCount = distance / this.targetId;
                    this.flag = 0;
                    this.objectId = distance % this.targetId;
                    if (this.objectId != 0) {
                        this.flag = 1;
                        this.auxCount++;
                    }
                    flushPendingEffects();
                    // The sprite faces level before it starts walking and gets its walking state.
                    if (this.level != sprite.getFacing()) {
                        sprite.setDirection(this.level);
                    }
                    sprite.setMoving(true);
                }
                final Actor actor = (Actor)this.target;
                // Only the first tick moves the short remainder; every later tick moves the full
                // speed.
                if (this.flag == 1 && this.progress == 0) {
                    actor.move(this.mode, this.objectId);
                }
                else {
                    actor.move(this.mode, this.targetId);
                }
                this.progress++;
                // After auxCount ticks the sprite gets its final facing again and stops walking.
                if (this.progress >= this.auxCount) {
                    this.status = 1;
                    actor.setDirection(this.level);
                    actor.setMoving(false);
                }
                return;
            }
            case 6: {
                final Actor sprite;
                // Turns and stops the sprite; the node finishes in the same tick whether or not
                // the sprite exists.
                if ((sprite = WorldScreen.instance.map.findSprite(this.mode)) != null) {
                    sprite.setDirection(this.level);
                    sprite.setMoving(false);
                }
                this.status = 1;
                return;
            }
            case 7: {
                // The first tick turns the target into a scroll position and clamps it; later
                // ticks only scroll toward it.
                if (this.progress == 0) {
                    final TileMap map = WorldScreen.instance.map;
                    // Low nibble 2 aims at a sprite: its x + 8 minus GameCore.centerX, and y - 8
                    // minus centerY; without the sprite the current scroll is kept, so the node
                    // ends on the next check.
                    if ((this.mode & 0xF) == 0x2) {
                        final Positioned focus;
                        if ((focus = map.findSprite(this.targetId)) != null) {
                            this.intArg = focus.x + 8 - GameCore.centerX;
                            this.extraArg = focus.y - 8 - GameCore.centerY;
                        }
                        else {
                            this.intArg = map.scrollX;
                            this.extraArg = map.scrollY;
                        }
                    }
                    else {
                        // Otherwise intArg and extraArg are tile coordinates centred on screen:
                        // tile (10, 5) with centre (88, 104) gives 160 + 8 - 88 = 80 and 80 + 8 -
                        // 104 = -16.
                        this.intArg = (this.intArg << 4) + 8 - GameCore.centerX;
                        this.extraArg = (this.extraArg << 4) + 8 - GameCore.centerY;
                    }
                    // cameraMode is set to 2 while this node drives the scroll.
                    AssetLoader.cameraMode = 2;
                    // Clamps the target so the view stays inside the map, between 0 and the map's
                    // pixel size minus the screen size; in the example above -16 becomes 0.
                    if (this.intArg < 0) {
                        this.intArg = 0;
                    }
                    else if (this.intArg + GameCore.screenWidth > map.getPixelWidth()) {
                        this.intArg = map.getPixelWidth() - GameCore.screenWidth;
                    }
                    if (this.extraArg < 0) {
                        this.extraArg = 0;
                    }
                    else if (this.extraArg + GameCore.screenHeight > map.getPixelHeight()) {
                        this.extraArg = map.getPixelHeight() - GameCore.screenHeight;
                    }
                    this.progress++;
                    flushPendingEffects();
                }
                final TileMap map = WorldScreen.instance.map;
                // The high nibble selects the scroll style: 1 adjustScroll, 2 scrollToward at
                // speed objectId, 3 jump at once. Any other value leaves the scroll alone, so the
                // node then finishes only if it was already at the target.
                switch (this.mode >> 4 & 0xF) {
                    case 1: {
                        map.adjustScroll(this.intArg, this.extraArg);
                        break;
                    }
                    case 2: {
                        map.scrollToward(this.intArg, this.extraArg, this.objectId);
                        break;
                    }
                    case 3: {
                        map.scrollX = this.intArg;
                        map.scrollY = this.extraArg;
                        break;
                    }
                }
                if (map.scrollY == this.extraArg && map.scrollX == this.intArg) {
                    final Actor actor;
                    // On arrival, aiming at a sprite with level 1 hands the camera back to follow
                    // mode on that sprite.
                    if ((this.mode & 0xF) == 0x2 && this.level == 1 && (actor = map.findSprite(this.targetId)) != null) {
                        AssetLoader.cameraMode = 1;
                        AssetLoader.cameraTarget = actor;
                    }
                    this.status = 1;
                }
                return;
            }
            case 8: {
                this.status = 1;
                final Actor actor;
                // Sets camera follow mode on sprite mode; a missing sprite leaves the camera
                // unchanged, but the node still finishes.
                if ((actor = WorldScreen.instance.map.findSprite(this.mode)) != null) {
                    AssetLoader.cameraMode = 1;
                    AssetLoader.cameraTarget = actor;
                }
                return;
            }
            case 9: {
                // A real map id other than the current map means a map change: the entry point is
                // stored and the whole script is marked done through root(), so nothing more runs
                // on the old map.
                if (this.intArg != -1 && this.intArg != WorldScreen.instance.map.mapId) {
                    if (this.extraArg == 0) {
                        WorldScreen.instance.setEntryPoint(this.intArg, this.flag, this.auxCount);
                    }
                    else {
                        WorldScreen.instance.setEntryNode(this.intArg, this.objectId);
                    }
                    this.root().status = 1;
                }
                else if (this.extraArg == 0) {
                    // On the same map (or with id -1) the player is moved directly; tiles are 16
                    // pixels, so flag 3 and auxCount 7 put the player at (48, 112).
                    Action.world.player.x = this.flag << 4;
                    Action.world.player.y = this.auxCount << 4;
                }
                else {
                    // With a spawn sprite, the player takes that sprite's tile position; a missing
                    // sprite leaves the player where it is.
                    final Positioned spawn;
                    if ((spawn = WorldScreen.instance.map.findSprite(this.objectId)) != null) {
                        Action.world.player.x = spawn.getTileX() << 4;
                        Action.world.player.y = spawn.getTileY() << 4;
                    }
                }
                this.status = 1;
                return;
            }
            case 10: {
                // progress 0 starts the animation and progress 1 waits for it; a missing sprite,
                // an animation-less sprite or a null playback ends the node at once.
                switch (this.progress) {
                    case 0: {
                        final Mover mover;
                        if ((mover = WorldScreen.instance.map.findSprite(this.objectId)) != null && mover.animation != null) {
                            this.target = mover;
                            // targetId and mode are the sequence and start frame passed to setAction.
                            // A mode of -1 starts the sequence without waiting for it to finish.
                            mover.setAction(this.targetId, this.mode);
                            if (mover.playback == null) {
                                this.status = 1;
                                return;
                            }
                            // intArg 1 sets a loop count of -1 on the playback and any other value
                            // sets 0.
                            if (this.intArg == 1) {
                                mover.playback.setLoopCount(-1);
                            }
                            else {
                                mover.playback.setLoopCount(0);
                            }
                            this.progress++;
                            if (this.mode == -1) {
                                this.status = 1;
                                return;
                            }
                            // A sequence was set, so this waits for it on later ticks. Without one
                            // the break falls through to the same state, which the next tick also
                            // checks in case 1.
                            if (this.targetId != -1) {
                                flushPendingEffects();
                                return;
                            }
                            break;
                        }
                        this.status = 1;
                        return;
                    }
                    case 1: {
                        final Mover mover;
                        // The node finishes on the first tick isAnimating() returns true, and
                        // progress moves past 1 so this branch is not re-entered.
                        if ((mover = (Actor)this.target).isAnimating()) {
                            this.status = 1;
                            this.progress++;
                            // When the sequence ends, the mover is placed on auxCount unless extraArg
                            // is 1. A mover whose action is -1 keeps its place.
                            if (this.extraArg != 1 && (mover.playback == null || mover.action != -1)) {
                                mover.setAction(this.auxCount, -1);
                            }
                        }
                        break;
                    }
                }
                return;
            }
            case 12: {
                // intArg 1 calls setEntryNode and 2 calls canChangeItem with mode and the
                // re-signed level; any other value does nothing, and the node finishes either way.
                switch (this.intArg) {
                    case 1: {
                        Action.world.setEntryNode(this.mode, DrawUtil.toSignedByte(this.level));
                        break;
                    }
                    case 2: {
                        Action.world.canChangeItem(this.mode, DrawUtil.toSignedByte(this.level));
                        break;
                    }
                }
                this.status = 1;
                return;
            }
            case 14: {
                this.status = 1;
                final Actor actor;
                if ((actor = WorldScreen.instance.map.findSprite(this.objectId)) != null) {
                    // mode bits: bit 0 frozen, bit 1 flipped, bit 2 paused; mode 5 gives frozen
                    // and paused but not flipped.
                    actor.frozen = ((this.mode & 0x1) != 0x0);
                    actor.flipped = ((this.mode >> 1 & 0x1) != 0x0);
                    actor.paused = ((this.mode >> 2 & 0x1) != 0x0);
                    // The actor's animation is replaced only when a non-empty sprite name differs
                    // from its current one.
                    if (this.text != null && !this.text.equals("") && actor.getSpriteName() != null && !actor.getSpriteName().equals(this.text)) {
                        actor.dispose();
                        actor.setSpriteName(this.text);
                    }
                    // A frozen actor loads its animation if it has none and stands still; an actor
                    // that is not frozen has its resources disposed.
                    if (actor.frozen) {
                        if (actor.animation == null) {
                            actor.init();
                            actor.setMoving(false);
                        }
                    }
                    else {
                        actor.dispose();
                    }
                    // Tile coordinates are stored both as pixels and as tiles, so targetId 4 gives
                    // x 64 and tileX 4.
                    if (this.targetId != -1) {
                        actor.x = this.targetId << 4;
                        actor.tileX = actor.x / 16;
                    }
                    if (this.auxCount != -1) {
                        actor.y = this.auxCount << 4;
                        actor.tileY = actor.y / 16;
                    }
                    // A level of 4 means "keep the current trigger type". It applies only to
                    // type-10 actors, which are cast to MapObject.
                    if (this.level != 4 && actor.kind == 10) {
                        ((MapObject)actor).triggerType = this.level;
                    }
                }
                return;
            }
            case 15: {
                this.status = 1;
                final Fighter fighter;
                // Applies a stat change to the fighter found by id; the node finishes in the same
                // tick whether or not the fighter exists.
                if ((fighter = Action.world.findTarget(this.objectId)) != null) {
                    fighter.modifyStat(this.mode, this.level, this.targetId);
                }
                return;
            }
            case 16: {
                // The condition is tested once on the first tick; after a match, progress 1 means
                // later ticks skip straight to running the children.
                if (this.progress == 0) {
                    int value = -1;
                    switch (this.mode) {
                        case 0: {
                            value = Action.world.getFlag(this.level);
                            break;
                        }
                        case 1: {
                            final Fighter fighter;
                            if ((fighter = Action.world.findTarget(this.objectId)) == null) {
                                this.status = 1;
                                return;
                            }
                            value = fighter.getStat(this.level);
                            break;
                        }
                        case 2: {
                            final Positioned entity;
                            // Mode 2 reads stats only from a sprite that is not of kind 10 and is
                            // active; anything else ends the node without running the children.
                            if ((entity = Action.world.map.findSprite(this.objectId)) != null && entity.kind != 10) {
                                final Fighter fighter = (Fighter)entity;
                                if (!fighter.active) {
                                    this.status = 1;
                                    return;
                                }
                                value = fighter.getStat(this.level);
                                break;
                            }
                            this.status = 1;
                            return;
                        }
                        case 3: {
                            // Mode 3 counts active NPCs on the map and needs no id.
                            value = Action.world.map.countActiveNpcs();
                            break;
                        }
                    }
                    final boolean matched;
                    // With mode 0, level 12, flag 1 and intArg 3 the children run only when world
                    // flag 12 equals 3; any flag value other than 0, 1 or 2 never matches.
                    switch (this.flag) {
                        case 0: {
                            matched = value > this.intArg;
                            break;
                        }
                        case 1: {
                            matched = value == this.intArg;
                            break;
                        }
                        case 2: {
                            matched = value < this.intArg;
                            break;
                        }
                        default: {
                            matched = false;
                            break;
                        }
                    }
                    if (!matched) {
                        this.status = 1;
                        return;
                    }
                    this.progress = 1;
                    this.childIndex = 0;
                }
                // Children run through updateChildren, so a jump inside them can stop this node
                // for the tick through skipCount.
                this.updateChildren(key);
                return;
            }
            case 17: {
                switch (this.progress) {
                    case 0: {
                        // Every child is updated each tick, so they run side by side; the node
                        // finishes on the first tick in which all of them are done, and at once
                        // when there are none.
                        if (this.children != null && this.children.length != 0) {
                            for (int i = 0; i < this.children.length; ++i) {
                                this.children[i].update(key);
                            }
                            for (int j = 0; j < this.children.length; ++j) {
                                if (!this.children[j].isDone()) {
                                    return;
                                }
                            }
                            this.status = 1;
                            this.progress++;
                            break;
                        }
                        this.status = 1;
                        return;
                    }
                }
                return;
            }
            case 24: {
                // Ends the whole script through root(). skipCount 99 lets each enclosing
                // updateChildren, up to that many levels, return at once instead of starting later
                // siblings.
                this.root().status = 1;
                this.status = 1;
                Action.skipCount = 99;
                return;
            }
            case 26: {
                flushPendingEffects();
                // Shows the text in a blocking loop, popup for mode 0 and scroller for mode 1;
                // other modes show nothing. The node finishes after the loop returns.
                switch (this.mode) {
                    case 0: {
                        new MessagePopup(this.text, -1L).runLoop();
                        break;
                    }
                    case 1: {
                        new TextScroller(this.text).runLoop();
                        break;
                    }
                }
                this.status = 1;
                return;
            }
            case 27: {
                // Unconditional group: the first tick only sets progress, then children run
                // through updateChildren so jumps inside them take effect.
                if (this.progress == 0) {
                    this.progress = 1;
                    this.childIndex = 0;
                }
                this.updateChildren(key);
                return;
            }
            case 28: {
                // Marks itself, its parent and its grandparent done, so it needs both of those
                // nodes. skipCount 2 makes the next two enclosing updateChildren calls return
                // without starting later siblings.
                this.status = 1;
                this.parent.status = 1;
                this.parent.parent.status = 1;
                Action.skipCount = 2;
                return;
            }
            case 29: {
                this.status = 1;
                return;
            }
            case 32: {
                this.updateMoveTiles(key);
                return;
            }
            case 34: {
                // Plays track mode with option level at the current volume index, finishing in the
                // same tick.
                AssetLoader.playMusic(this.mode, this.level, AssetLoader.currentVolumeIndex);
                this.status = 1;
                return;
            }
            case 35: {
                this.status = 1;
                return;
            }
            case 36: {
                // Sends objectId, mode and targetId to changeFlag, finishing in the same tick.
                Action.world.changeFlag(this.objectId, this.mode, this.targetId);
                this.status = 1;
                return;
            }
            case 37: {
                // The script is loaded once; progress is raised before the load, so a failed load
                // ends the node and is not retried. The loaded script becomes the only child.
                if (this.progress == 0) {
                    this.progress++;
                    final Action script;
                    if ((script = WorldScreen.instance.map.loadScript(this.mode)) == null) {
                        this.status = 1;
                        return;
                    }
                    this.children = new Action[] { script };
                }
                if (this.runChildren(key)) {
                    this.status = 1;
                }
                return;
            }
            case 38: {
                // With mode 1 and item three not yet bought, a purchase of item 7 is attempted; if
                // it fails, the node ends without a reward. The actor comes from the running
                // scene's id.
                if (!PurchaseMenu.itemThreeBought && this.mode == 1 && !PurchaseMenu.purchaseItem(7, false)) {
                    this.status = 1;
                    return;
                }
                final Actor actor;
                if ((actor = WorldScreen.instance.map.findSprite(Action.sceneId)) == null) {
                    this.status = 1;
                    return;
                }
                // The first tick plays the opening animation on the scene's actor. The reward is
                // given on the following tick.
                switch (this.progress) {
                    case 0:
                    case 1: {
                        actor.setAction(1);
                        this.progress = 2;
                        return;
                    }
                    case 2: {
                        final StringBuffer sb = new StringBuffer();
                        // objectId -1 means an experience reward of targetId; otherwise objectId
                        // is an item given targetId times.
                        if (this.objectId == -1) {
                            Action.world.player.addExperience(this.targetId);
                            sb.append(StringTable.get(83));
                            sb.append(StringTable.get(38));
                            sb.append(this.targetId);
                        }
                        else {
                            final Item item;
                            if ((item = AssetLoader.getResolvedObject(this.objectId)) == null) {
                                sb.append(StringTable.get(0));
                            }
                            else if (item instanceof ConsumableItem) {
                                final ConsumableItem consumableItem;
                                // A consumable with effects is used on the player targetId times
                                // instead of being stored; the message shows effect amount times
                                // count, so amount 20 and count 3 show +60.
                                if ((consumableItem = (ConsumableItem)item).hasEffects() && consumableItem.effects != null && consumableItem.effects[0] != null) {
                                    sb.append(Item.getTypeName(consumableItem.effects[0][0]));
                                    for (int l = 0; l < this.targetId; ++l) {
                                        consumableItem.applyEffects(WorldScreen.instance.player, false);
                                    }
                                    sb.append("+");
                                    sb.append(this.targetId * consumableItem.effects[0][1]);
                                }
                                else {
                                    Action.world.addItem(item, this.targetId);
                                    sb.append(StringTable.get(83));
                                    sb.append(item.getName());
                                    sb.append(" x");
                                    sb.append(this.targetId);
                                }
                            }
                            else {
                                Action.world.addItem(item, this.targetId);
                                sb.append(StringTable.get(83));
                                sb.append(item.getName());
                                sb.append(" x");
                                sb.append(this.targetId);
                            }
                        }
                        // After the blocking message the scene actor is released from its frozen
                        // and paused state and the node finishes.
                        flushPendingEffects();
                        new MessagePopup(sb.toString(), 3000L).runLoop();
                        actor.paused = false;
                        actor.frozen = false;
                        this.status = 1;
                        break;
                    }
                }
                return;
            }
            case 39: {
                if (this.progress == 0) {
                    // First tick: a temporary sprite named text is created and started; if it has
                    // no playback, it is never added and the node ends.
                    final Mover mover = new Mover(this.text);
                    mover.init();
                    mover.setAction(this.mode, this.level);
                    if (mover.playback == null) {
                        this.status = 1;
                        return;
                    }
                    this.target = mover;
                    Action.world.addSprite(mover);
                    mover.frozen = true;
                    // flag 0 turns world pixels into screen positions by subtracting the scroll;
                    // flag 1 uses the values as they are; other values leave the sprite's own
                    // position.
                    if (this.flag == 0) {
                        final TileMap map;
                        if ((map = WorldScreen.instance.map) == null) {
                            this.status = 1;
                            return;
                        }
                        mover.x = this.targetId - map.scrollX;
                        mover.y = this.intArg - map.scrollY;
                    }
                    else if (this.flag == 1) {
                        mover.x = this.targetId;
                        mover.y = this.intArg;
                    }
                    this.progress++;
                    return;
                }
                // Each later tick advances the sprite; once isAnimating() returns true, it is
                // removed from the world and the node finishes.
                final Mover mover = (Mover)this.target;
                mover.updateMovement();
                if (mover.isAnimating()) {
                    this.status = 1;
                    Action.world.removeSprite(mover);
                    this.target = null;
                }
                return;
            }
            case 40: {
                // Finishes before the menu opens, so the node is done whatever is chosen. The
                // first option opens ItemSelectScreen with the stored ids, the second ItemScreen,
                // the third nothing.
                this.status = 1;
                final String[] choices = { StringTable.get(74), StringTable.get(75), StringTable.get(77) };
                final TextChoiceBox textChoiceBox = new TextChoiceBox(choices, 4, 1, true);
                textChoiceBox.runLoop();
                if (textChoiceBox.getResult() == 0) {
                    final String choice;
                    if ((choice = textChoiceBox.getSelectedText()).equals(StringTable.get(74))) {
                        // ItemSelectScreen is shown only when the stream supplied an id list.
                        if (this.target != null) {
                            final ItemSelectScreen selectScreen = new ItemSelectScreen((int[])this.target);
                            new LabelPanel(selectScreen, GameCore.panelX, GameCore.panelY, GameCore.panelWidth, GameCore.panelHeight).runLoop();
                            return;
                        }
                    }
                    else if (choice.equals(StringTable.get(75))) {
                        final ItemScreen itemScreen = new ItemScreen();
                        new LabelPanel(itemScreen, GameCore.panelX, GameCore.panelY, GameCore.panelWidth, GameCore.panelHeight).runLoop();
                    }
                }
                return;
            }
            case 41: {
                this.status = 1;
                return;
            }
            case 42: {
                this.status = 1;
                return;
            }
            case 43: {
                if (this.progress == 0) {
                    // The item check runs once; its result is kept in intArg, so later ticks keep
                    // following the same arm. A result of 0 runs the opcode-19 arm.
                    this.intArg = Action.world.canChangeItem(this.objectId, this.targetId);
                    this.progress++;
                }
                if (this.runBranch(this.intArg == 0, key)) {
                    this.status = 1;
                }
                return;
            }
            case 46: {
                Action.world.exiting = true;
                this.status = 1;
                return;
            }
            case 48: {
                this.status = 1;
                // Shows a fixed message followed by the current achievementPoints, then asks
                // whether to submit; confirming calls Stats.submitScore with text, then
                // submitStats, and shows StringTable entry 191 when that returns true or 192
                // otherwise.
                new MessagePopup(new StringBuffer().append("\u4f60\u7684\u6210\u5c31\u503c\u8fbe\u5230\u4e86:").append(Action.world.achievementPoints).toString(), 3000L).runLoop();
                final String[] choices = { StringTable.get(168), StringTable.get(58) };
                final TextChoiceBox textChoiceBox = new TextChoiceBox(choices, 4, 1, true);
                textChoiceBox.runLoop();
                if (textChoiceBox.getResult() == 0 && textChoiceBox.getSelectedText().equals(StringTable.get(168))
                        && Stats.submitScore(MainMIDlet.instance, GameCore.instance, "YOUR_GAME_CODE", String.valueOf(Action.world.achievementPoints), this.text)) {
                    if (this.submitStats()) {
                        new MessagePopup(StringTable.get(191), -1L).runLoop();
                        return;
                    }
                    new MessagePopup(StringTable.get(192), -1L).runLoop();
                }
                return;
            }
            case 49: {
                boolean unlocked = false;
                // The purchase check and any payment happen on the first tick only: a purchase
                // already made unlocks at once, and a successful payment marks and saves it before
                // unlocking.
                if (this.progress == 0) {
                    if (PurchaseMenu.isPurchased(this.mode)) {
                        unlocked = true;
                    }
                    else if (PurchaseMenu.payForCode(this.text, this.mode)) {
                        unlocked = true;
                        PurchaseMenu.markPurchased(this.mode);
                        PurchaseMenu.saveState();
                    }
                    else {
                        unlocked = false;
                    }
                    this.progress++;
                }
                // runBranch picks the opcode-19 arm when unlocked is true and the opcode-20 arm
                // otherwise.
                if (this.runBranch(unlocked, key)) {
                    this.status = 1;
                }
                return;
            }
            case 50: {
                this.status = 1;
                return;
            }
            case 51: {
                this.status = 1;
                // Opcodes 51 and 52 set and clear AssetLoader.suspended, each finishing in the
                // same tick.
                AssetLoader.suspended = true;
                return;
            }
            case 52: {
                this.status = 1;
                AssetLoader.suspended = false;
                return;
            }
            case 53: {
                // Waits objectId ticks: with objectId 3, ticks 1 to 3 count progress up to 3 and
                // tick 4 finishes. A value of 0 or less finishes on the first tick.
                if (this.progress >= this.objectId) {
                    this.status = 1;
                    return;
                }
                this.progress++;
                return;
            }
            case 54: {
                final Actor sprite = WorldScreen.instance.map.findSprite(this.mode);
                // First tick: flag rounds of four turns give intArg = flag * 4 turns in total; no
                // rounds or no sprite ends the node.
                if (this.progress == 0) {
                    if (this.flag <= 0) {
                        this.status = 1;
                        return;
                    }
                    if (sprite == null) {
                        this.status = 1;
                        return;
                    }
                    this.intArg = this.flag << 2;
                    this.targetId = 0;
                }
                // targetId counts idle ticks between turns; a turn happens when it reaches 0 and
                // then reloads it from objectId. With flag 2 and objectId 1, eight turns land on
                // ticks 1, 3, ..., 15 and the node finishes on tick 15.
                if (this.targetId <= 0) {
                    sprite.setDirection(Positioned.turn(sprite.getFacing(), this.level));
                    sprite.setMoving(false);
                    this.targetId = this.objectId;
                    this.progress++;
                }
                else {
                    this.targetId--;
                }
                if (this.progress >= this.intArg) {
                    this.status = 1;
                }
                return;
            }
            case 55: {
                this.status = 1;
                // Opcodes 55 and 57 switch on a map effect (type 2 or 1) with delay, duration and
                // a parameter; 56 and 58 set the type back to 0. Each does nothing without a map
                // and finishes in the same tick.
                if (Action.world.map != null) {
                    Action.world.map.effectType = 2;
                    Action.world.map.effectDelay = this.mode;
                    Action.world.map.effectDuration = this.level;
                    Action.world.map.effectParam = this.intArg;
                }
                return;
            }
            case 56: {
                this.status = 1;
                if (Action.world.map != null) {
                    Action.world.map.effectType = 0;
                }
                return;
            }
            case 57: {
                this.status = 1;
                if (Action.world.map != null) {
                    Action.world.map.effectType = 1;
                    Action.world.map.effectDelay = this.mode;
                    Action.world.map.effectDuration = this.level;
                    Action.world.map.effectParam = this.flag;
                }
                return;
            }
            case 58: {
                this.status = 1;
                if (Action.world.map != null) {
                    Action.world.map.effectType = 0;
                    // Switching the effect off also moves frameGraphics back to an untranslated
                    // origin.
                    GameCore.frameGraphics.translate(-GameCore.frameGraphics.getTranslateX(), -GameCore.frameGraphics.getTranslateY());
                }
                return;
            }
            case 60: {
                Mover mover = WorldScreen.instance.map.findSprite(this.mode);
                // First tick: remembers the sprite's current action in intArg and clears the
                // toggle counters; a missing sprite ends the node.
                if (this.progress == 0) {
                    if ((mover = WorldScreen.instance.map.findSprite(this.mode)) == null) {
                        this.status = 1;
                        return;
                    }
                    this.intArg = mover.action;
                    this.progress++;
                    this.objectId = 0;
                    this.targetId = 0;
                }
                // objectId counts ticks and targetId toggles; every flag ticks the action is
                // switched to -1 or back to the saved one. With flag 3 and level 4, toggles happen
                // on ticks 3, 6, 9 and 12, and tick 13 restores the saved action and finishes.
                if (this.targetId < this.level) {
                    this.objectId++;
                    if (this.objectId >= this.flag) {
                        this.objectId = 0;
                        if (mover.playback == null) {
                            mover.setAction(this.intArg);
                        }
                        else {
                            mover.setAction(-1);
                        }
                        this.targetId++;
                        return;
                    }
                }
                else {
                    mover.setAction(this.intArg);
                    this.status = 1;
                }
                return;
            }
            case 61: {
                this.status = 1;
                return;
            }
            case 62: {
                // intArg 0 shows a PNG named "/" + name + ".png" beside the text, 1 shows the
                // first frame of the Animation named name; other values show nothing. The node
                // finishes after the blocking panel.
                switch (this.intArg) {
                    case 0: {
                        final Image image = DrawUtil.loadImage(new StringBuffer().append("/").append(this.name).append(".png").toString());
                        new MessagePanel(this.text, image).runLoop();
                        break;
                    }
                    case 1: {
                        final Animation animation = Animation.load(this.name);
                        Frame frame = null;
                        if (animation != null && (frame = animation.getFrame(0, false)) != null) {
                            frame.setFrame(0);
                        }
                        new MessagePanel(this.text, frame).runLoop();
                        break;
                    }
                }
                this.status = 1;
                return;
            }
            case 63: {
                this.status = 1;
                return;
            }
            case 64: {
                // First tick: the destination is the reference sprite's tile moved flag tiles in
                // direction extraArg (0 +x, 1 -x, 2 +y, 3 -y), so tile (5, 7), extraArg 2 and flag
                // 1 give (5, 8). It is stored as targetId and intArg so updateMoveTiles reads it
                // like opcode 32.
                if (this.progress == 0) {
                    final Positioned sprite;
                    if ((sprite = WorldScreen.instance.map.findSprite(this.intArg)) == null) {
                        this.status = 1;
                        return;
                    }
                    int tileX = sprite.getTileX();
                    int tileY = sprite.getTileY();
                    switch (this.extraArg) {
                        case 0: {
                            tileX += this.flag;
                            break;
                        }
                        case 1: {
                            tileX -= this.flag;
                            break;
                        }
                        case 2: {
                            tileY += this.flag;
                            break;
                        }
                        case 3: {
                            tileY -= this.flag;
                            break;
                        }
                    }
                    this.intArg = tileY;
                    this.targetId = tileX;
                }
                this.updateMoveTiles(key);
                // When the walk ends and auxCount is 1, the moved actor is unfrozen and unpaused
                // and set flipped.
                if (this.isDone() && this.auxCount == 1) {
                    final Actor actor = (Actor)this.target;
                    actor.frozen = false;
                    actor.flipped = true;
                    actor.paused = false;
                }
                return;
            }
            case 65: {
                if (this.progress == 0) {
                    final Positioned speaker;
                    if ((speaker = WorldScreen.instance.map.findSprite(this.mode)) == null) {
                        this.status = 1;
                        return;
                    }
                    // First tick: a "r_face" sprite playing sequence level is placed above the
                    // speaker at the same offset as the opcode-1 talk marker; no speaker or no
                    // animation ends the node.
                    final Mover face = new Mover("r_face");
                    face.init();
                    if (face.animation == null) {
                        this.status = 1;
                        return;
                    }
                    Action.world.addSprite(face);
                    this.target = face;
                    face.setAction(this.level, 0);
                    face.x = speaker.x + 8 + WorldScreen.instance.map.offsetX;
                    face.y = speaker.y - 32 + WorldScreen.instance.map.offsetY;
                    this.progress++;
                }
                // The bubble is advanced each tick and removed once isAnimating() returns true.
                final Mover mover = (Mover)this.target;
                mover.updateMovement();
                if (mover.isAnimating()) {
                    this.status = 1;
                    Action.world.removeSprite(mover);
                    this.target = null;
                }
                return;
            }
            case 66: {
                this.collectChildren();
                return;
            }
            case 67: {
                // Combines the current points with the change in objectId through
                // DrawUtil.clampRange with bounds 1000 and 0, then narrows the result to short.
                Action.world.achievementPoints = (short)DrawUtil.clampRange(Action.world.achievementPoints, this.objectId, 1000, 0);
                this.status = 1;
                return;
            }
            case 68: {
                this.status = 1;
                new MessagePopup(new StringBuffer().append("\u4f60\u7684\u6210\u5c31\u503c\u8fbe\u5230\u4e86:").append(Action.world.achievementPoints).toString(), 3000L).runLoop();
                return;
            }
            case 69: {
                this.status = 1;
                final int removeResult;
                // Both halves of the trade are checked before anything changes: taking targetId of
                // item objectId (passed negated) and giving auxCount of item intArg. A negative
                // check result shows WorldScreen.errorText for that code and stops with no change.
                if ((removeResult = Action.world.canChangeItem(this.objectId, -this.targetId)) < 0) {
                    flushPendingEffects();
                    new MessagePopup(WorldScreen.errorText(removeResult), 2000L).runLoop();
                    return;
                }
                final int addResult;
                if ((addResult = Action.world.canChangeItem(this.intArg, this.auxCount)) < 0) {
                    flushPendingEffects();
                    new MessagePopup(WorldScreen.errorText(addResult), 2000L).runLoop();
                    return;
                }
                // Both checks passed, so both changes are applied; with objectId 5, targetId 2,
                // intArg 9 and auxCount 1, two of item 5 are taken and one of item 9 given.
                Action.world.applyItemAction(this.objectId, 0, -this.targetId);
                Action.world.applyItemAction(this.intArg, 0, this.auxCount);
                return;
            }
            case 70: {
                this.status = 1;
                flushPendingEffects();
                final String[] choices = { StringTable.get(116), StringTable.get(58) };
                final TextChoiceBox textChoiceBox = new TextChoiceBox(choices, 4, 1, true);
                textChoiceBox.runLoop();
                // Saves the world only when the first option is chosen, then shows a short
                // confirmation built from StringTable entries.
                if (textChoiceBox.getResult() == 0 && textChoiceBox.getSelectedText().equals(StringTable.get(116))) {
                    AssetLoader.saveGame(Action.world);
                    final StringBuffer sb = new StringBuffer();
                    sb.append(StringTable.get(116));
                    sb.append(StringTable.get(81));
                    sb.append("! ");
                    new MessagePopup(sb.toString(), 2000L).runLoop();
                }
                return;
            }
            case 71: {
                this.status = 1;
                return;
            }
            case 72: {
                if (this.progress == 0) {
                    // The random draw happens once and its outcome is kept in extraArg as 1 or 0,
                    // so later ticks keep running the same arm.
                    this.extraArg = ((DrawUtil.randomNonNegative(100) <= this.intArg) ? 1 : 0);
                    this.progress = 1;
                }
                if (this.runBranch(this.extraArg == 1, key)) {
                    this.status = 1;
                }
                return;
            }
            case 73: {
                this.status = 1;
                final Skill skill;
                if ((skill = AssetLoader.createSkill(this.intArg, 1)) != null) {
                    // flag 0 gives the skill to the player and then offers to bind it to a key;
                    // flag 1 gives it to the pet when one exists. Other flags or a null skill do
                    // nothing.
                    if (this.flag == 0) {
                        if (Action.world.player != null) {
                            Action.world.player.addSkill(skill);
                            new MessagePopup(StringTable.get(177), 2000L).runLoop();
                            if (TextChoiceBox.confirm(true)) {
                                // The first entry (StringTable 0) means no binding; the others map
                                // to slots by index minus one, so "1" binds slot 0 and "#" binds
                                // slot 5.
                                final String[] keys = { StringTable.get(0), "1", "3", "7", "9", "*", "#" };
                                final TextChoiceBox textChoiceBox = new TextChoiceBox(keys, 4, 1, true);
                                textChoiceBox.runLoop();
                                if (textChoiceBox.getResult() == 0 && !textChoiceBox.getSelectedText().equals(StringTable.get(0))) {
                                    WorldScreen.bindObject(textChoiceBox.getSelected() - 1, skill);
                                }
                            }
                            return;
                        }
                    }
                    else if (this.flag == 1 && Action.world.pet != null) {
                        Action.world.pet.addSkill(skill);
                    }
                }
                return;
            }
            case 74: {
                this.status = 1;
                final EnhanceItemScreen screen = new EnhanceItemScreen();
                new LabelPanel(screen, GameCore.panelX, GameCore.panelY, GameCore.panelWidth, GameCore.panelHeight).runLoop();
                return;
            }
            case 75: {
                WorldScreen.instance.pendingFlag = true;
                this.status = 1;
                return;
            }
            case 76: {
                this.status = 1;
                // Changes a fighter's active state only on maps with a start script; intArg 0
                // activates fighter extraArg and any other value deactivates it.
                if (Action.world.map.hasStartScript) {
                    boolean active = false;
                    if (this.intArg == 0) {
                        active = true;
                    }
                    final int fighterId = this.extraArg;
                    final Fighter fighter;
                    if ((fighter = Action.world.findTarget(fighterId)) != null) {
                        fighter.active = active;
                    }
                }
                return;
            }
            case 77: {
                if (this.progress == 0) {
                    final Fighter fighter;
                    if ((fighter = Action.world.findTarget(this.intArg)) == null) {
                        this.status = 1;
                        return;
                    }
                    final Skill skill;
                    if ((skill = AssetLoader.createSkill(this.extraArg, 1)) == null) {
                        this.status = 1;
                        return;
                    }
                    // The effect is played until it completes, then released and removed from the
                    // world's bullet patterns.
                    this.target = Action.world.castSkill(skill, fighter);
                    this.progress++;
                }
                // Every tick the effect is set to action 0 and updated once.
                final BulletPattern effect = (BulletPattern)this.target;
                effect.setAction(0, 0);
                effect.update(0, 0);
                if (effect.isAnimating()) {
                    effect.dispose();
                    Action.world.bulletPatterns.remove(effect);
                    this.status = 1;
                }
                return;
            }
            default: {
                // Opcodes with no branch, such as 3 and 25, and any others not handled above,
                // finish on their first tick.
                this.status = 1;
                break;
            }
        }
    }

    // Runs the children in order from childIndex, stopping at the first one still pending.
    private void updateChildren(final int key) {
        // An empty or null child list finishes the node at once.
        if (this.children != null && this.children.length != 0) {
            // skipCount is cleared before any child runs, so only a jump made during this tick can
            // stop this loop.
            Action.skipCount = 0;
            // Scans from childIndex and runs every child that is not done; a child that finishes
            // in the same tick lets the next child start in that tick too.
            for (int i = this.childIndex; i < this.children.length; ++i) {
                if (!this.children[i].isDone()) {
                    this.children[i].update(key);
                    // A jump below set skipCount: this level uses up one count and returns,
                    // leaving the node pending. A grandchild opcode 28 sets 2, the child's loop
                    // drops it to 1 and the parent's loop to 0, so both stop this tick.
                    if (Action.skipCount > 0) {
                        --Action.skipCount;
                        return;
                    }
                    // A child still pending is remembered in childIndex, so the next tick resumes
                    // at it.
                    if (!this.children[i].isDone()) {
                        this.childIndex = i;
                        return;
                    }
                }
            }
            this.status = 1;
            return;
        }
        this.status = 1;
    }

    /**
     * Registers an account once when the stored key (index 2 of Stats.getAccount) is missing, and
     * returns false if there is still no key. Otherwise it posts player and pet values as form
     * data to Stats.server and returns true only for a response code of 200.
     */
    private boolean submitStats() {
        final String url = Stats.server + "/portal/gameupdata?";
        final Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        final String[] account;
        if ((account = Stats.getAccount())[2] == null || "".equals(account[2])) {
            Stats.register(MainMIDlet.instance, GameCore.instance, "YOUR_GAME_CODE");
        }
        final String[] registered;
        if ((registered = Stats.getAccount())[2] == null || "".equals(registered[2])) {
            return false;
        }
        // Draws the wait screen before the network work, which blocks until a response or failure.
        WaitScreen.draw(GameCore.frameGraphics);
        // Builds a bracketed list of seventeen {id:n,value:"..."} entries: the account id, player
        // stats, the pet's move speed, or 0 without a pet, and the pet id, or -1.
        final StringBuffer data = new StringBuffer();
        data.append("[");
        data.append("{id:1,value:");
        data.append("\"");
        data.append(Account.id);
        data.append("\"");
        data.append("},");
        data.append("{id:2,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.hp);
        data.append("\"");
        data.append("},");
        data.append("{id:3,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.maxHp);
        data.append("\"");
        data.append("},");
        data.append("{id:4,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.mp);
        data.append("\"");
        data.append("},");
        data.append("{id:5,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.maxMp);
        data.append("\"");
        data.append("},");
        data.append("{id:6,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.attackPower);
        data.append("\"");
        data.append("},");
        data.append("{id:7,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.defense);
        data.append("\"");
        data.append("},");
        data.append("{id:8,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.bestHitStreak);
        data.append("\"");
        data.append("},");
        data.append("{id:9,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.luck);
        data.append("\"");
        data.append("},");
        data.append("{id:10,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.getLevel());
        data.append("\"");
        data.append("},");
        data.append("{id:11,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.getExperience());
        data.append("\"");
        data.append("},");
        data.append("{id:12,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.getMoney());
        data.append("\"");
        data.append("},");
        data.append("{id:13,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.getAttackPower());
        data.append("\"");
        data.append("}");
        data.append(",");
        data.append("{id:14,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.getDefense());
        data.append("\"");
        data.append("},");
        data.append("{id:15,value:");
        data.append("\"");
        data.append(WorldScreen.instance.player.getStatAgility());
        data.append("\"");
        data.append("},");
        data.append("{id:16,value:");
        data.append("\"");
        data.append(WorldScreen.instance.pet == null ? 0 : WorldScreen.instance.pet.getMoveSpeed());
        data.append("\"");
        data.append("},");
        data.append("{id:17,value:");
        data.append("\"");
        data.append(WorldScreen.instance.pet == null ? -1 : WorldScreen.instance.pet.id);
        data.append("\"");
        data.append("}");
        data.append("]");
        final String json = data.toString();
        // The form body is k= the account key, data= the list as built, and gc= the game code.
        final StringBuffer body = new StringBuffer();
        body.append("k=");
        body.append(registered[2]);
        body.append("&data=");
        body.append(json);
        body.append("&gc=");
        body.append("YOUR_GAME_CODE");
        byte[] bytes;
        try {
            bytes = body.toString().getBytes("UTF-8");
        }
        catch (Exception ex) {
            return false;
        }
        // The UTF-8 bytes are copied through a DataOutputStream into a new array that becomes the
        // request payload; an IOException here returns false.
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final OutputStream outputStream = new DataOutputStream(byteStream);
        byte[] payload;
        try {
            outputStream.write(bytes);
            payload = byteStream.toByteArray();
        }
        catch (IOException ex) {
            return false;
        }
        finally {
            DrawUtil.closeOutput(byteStream);
            DrawUtil.closeOutput(outputStream);
        }
        final HttpClient httpClient = new HttpClient(url, "POST", payload, headers);
        Hashtable response;
        try {
            // The request is executed with true first; if that throws, it is tried once more with
            // false, and a second failure returns false.
            response = HttpClient.execute(httpClient, true, null);
        }
        catch (Exception ex) {
            try {
                response = HttpClient.execute(httpClient, false, null);
            }
            catch (Exception retryError) {
                return false;
            }
        }
        // Only a respCode entry that parses as the integer 200 counts as success; a missing entry,
        // null response or unparsable code returns false.
        if (response != null && response.containsKey("respCode")) {
            try {
                return Integer.parseInt(response.get("respCode").toString()) == 200;
            }
            catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    // Runs the child with opcode 19 when the condition holds, else the one with opcode 20.
    private boolean runBranch(final boolean condition, final int key) {
        // Anything other than exactly two children counts as finished, so a malformed branch node
        // ends at once.
        if (this.children == null || this.children.length != 2) {
            return true;
        }
        // Runs the first child whose opcode matches the condition (19 when true, 20 when false)
        // and reports whether that child is done; if neither child has the needed opcode, it
        // reports finished.
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i].opcode == 19 && condition) {
                this.children[i].update(key);
                return this.children[i].isDone();
            }
            if (this.children[i].opcode == 20 && !condition) {
                this.children[i].update(key);
                return this.children[i].isDone();
            }
        }
        return true;
    }

    /**
     * Writes the opcode-1 layout that readAction reads. The same flag bits decide whether name
     * and mode are written. A null text is written as an empty string.
     */
    public final byte[] toBytes() {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(out);
            try {
                dataOutputStream.writeByte(1);
                dataOutputStream.writeUTF(this.text == null ? "" : this.text);
                // targetId goes through toSignedByte, mirroring the unsignedByteAsInt readAction
                // applies to this byte.
                dataOutputStream.writeByte(DrawUtil.toSignedByte(this.targetId));
                dataOutputStream.writeByte(this.objectId);
                if ((this.objectId & 0x1) != 0x0) {
                    dataOutputStream.writeUTF(this.name == null ? "" : this.name);
                }
                if ((this.objectId & 0x2) != 0x0) {
                    dataOutputStream.writeByte(this.mode);
                }
                dataOutputStream.writeByte(this.level);
                dataOutputStream.writeByte(this.flag);
                return out.toByteArray();
            }
            finally {
                DrawUtil.closeOutput(out);
                DrawUtil.closeOutput(dataOutputStream);
            }
        }
        catch (Throwable thrown) {
            // Any throwable, including an IOException from the streams, is rethrown unchecked
            // through sneakyThrow, so the method declares no checked exception.
            throw sneakyThrow(thrown);
        }
    }

    // Walks the actor to a tile by building one step action per straight run of the found path.
    private void updateMoveTiles(final int key) {
        // Setup runs on the first tick only; a missing sprite finishes the node, and progress is
        // then left at 0.
        if (this.progress == 0) {
            final TileMap map;
            final Actor sprite;
            if ((sprite = (map = WorldScreen.instance.map).findSprite(this.objectId)) == null) {
                this.status = 1;
            }
            else {
                // Looks for a path from the sprite's tile to (targetId, intArg); with no path, the
                // sprite is placed on the destination tile at once, given facing mode and stopped.
                final byte[] path = map.findPath(sprite.getTileX(), sprite.getTileY(), this.targetId, this.intArg, sprite);
                if (path == null) {
                    this.target = sprite;
                    sprite.x = this.targetId << 4;
                    sprite.y = this.intArg << 4;
                    sprite.setDirection(this.mode);
                    sprite.setMoving(false);
                    this.status = 1;
                }
                else {
                    this.target = sprite;
                    final int level = this.level;
                    Action[] steps = null;
                    if (path == null || path.length == 0 || sprite == null) {
                        steps = null;
                    }
                    else {
                        final Vector vector = new Vector();
                        final int pixelX = sprite.x;
                        final int pixelY = sprite.y;
                        // A sprite off the 16-pixel grid first gets a zero-tile step: direction 1
                        // when x is off and the path starts with direction 2 or 3, direction 3
                        // when y is off and it starts with 0 or 1.
                        if (pixelX % 16 != 0 && path[0] > 1) {
                            vector.addElement(createStep(sprite.id, 1, 0, 1, level));
                        }
                        if (pixelY % 16 != 0 && path[0] < 2) {
                            vector.addElement(createStep(sprite.id, 3, 0, 3, level));
                        }
                        // Runs of equal directions become one step each, so path [2, 2, 2, 0]
                        // gives a three-tile step in direction 2 and a one-tile step in direction
                        // 0, each at speed level and facing its direction.
                        int i = 0;
                        while (i < path.length) {
                            final byte direction = path[i];
                            short run = 1;
                            while (i + 1 < path.length && direction == path[i + 1]) {
                                ++i;
                                ++run;
                            }
                            vector.addElement(createStep(sprite.id, direction, run, direction, level));
                            ++i;
                        }
                        if (vector.isEmpty()) {
                            steps = null;
                        }
                        else {
                            vector.copyInto(steps = new Action[vector.size()]);
                        }
                    }
                    // The built steps replace any children read from the stream; a null list makes
                    // runChildren report done on this same tick.
                    this.children = steps;
                }
            }
            // A node already finished in setup returns here without advancing progress.
            if (this.isDone()) {
                return;
            }
            ++this.progress;
        }
        // When the last step is done, the actor gets facing mode, stops moving and the node
        // finishes.
        if (this.runChildren(key)) {
            ((Mover)this.target).setDirection(this.mode);
            ((Mover)this.target).setMoving(false);
            this.status = 1;
        }
    }

    // Runs the current child; returns true once all children have finished.
    private boolean runChildren(final int key) {
        // Null or empty children, or an index past the end, count as all finished.
        if (this.children == null || this.children.length == 0 || this.childIndex >= this.children.length) {
            return true;
        }
        final Action child;
        // A null slot, left by a failed read, is skipped by advancing the index, which uses up a
        // tick.
        if ((child = this.children[this.childIndex]) == null) {
            ++this.childIndex;
            return false;
        }
        child.update(key);
        // At most one child runs per tick; the next child starts only on the following tick.
        if (child.isDone()) {
            ++this.childIndex;
            if (this.childIndex >= this.children.length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the opcode-1 children, in order, as world.scenes and clears their parent links so
     * each one runs as its own root; with none, or no children at all, world.scenes becomes null.
     * The node finishes in the same tick.
     */
    private void collectChildren() {
        if (this.children != null) {
            final Vector vector = new Vector();
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i].opcode == 1) {
                    vector.addElement(this.children[i]);
                }
            }
            if (vector.size() > 0) {
                Action.world.scenes = new Action[vector.size()];
                for (int j = 0; j < Action.world.scenes.length; ++j) {
                    Action.world.scenes[j] = (Action)vector.elementAt(j);
                    Action.world.scenes[j].parent = null;
                }
            }
            else {
                Action.world.scenes = null;
            }
        }
        else {
            Action.world.scenes = null;
        }
        this.status = 1;
    }

    /**
     * True while a scene runs, that is while sceneId is not -99.
     */
    public static boolean isSceneRunning() {
        return Action.sceneId != -99;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
