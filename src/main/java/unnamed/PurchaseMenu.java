/*
 * A shop screen plus the static purchase logic behind it. layout places a list and a detail box,
 * fills the list through rebuildOptions, and keeps two vectors parallel to the list rows so a row
 * index finds its description and item code. A confirm key ends in purchaseItem, which checks,
 * optionally asks, charges through payForItem, applies the effect and, on success, writes the
 * bought flags to a record with saveState; loadState reads them back. When GameCore.onlineEnabled
 * is set at construction, a second tab of entries that call Launcher appears, and left/right
 * switch tabs.
 */
package unnamed;

import game.GameCore;
import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PurchaseMenu extends Page
{
    /**
     * Item codes recorded by markPurchased and persisted by saveState after the four flags;
     * entries are only added, and markPurchased keeps them from being duplicated.
     */
    private static Vector purchasedItems = new Vector();
    /**
     * One-time purchases for codes 5 to 8, in that order; once a flag is set, purchaseItem refuses
     * that code, and the first tab lists codes 5 and 6 with a bought suffix.
     */
    public static boolean itemOneBought = false;
    public static boolean itemTwoBought = false;
    public static boolean itemThreeBought = false;
    public static boolean itemFourBought = false;
    /**
     * Indexed by item code: payForItem passes itemKeys[code] to Stats.purchase, and rebuildOptions
     * uses entries as detail text. The strings are fetched once, when the class is initialized.
     */
    private static String[] itemKeys = {
            StringTable.get(0),
            StringTable.get(160),
            StringTable.get(159),
            StringTable.get(161),
            StringTable.get(162),
            StringTable.get(155),
            StringTable.get(156),
            StringTable.get(157),
            StringTable.get(158)
    };
    /**
     * itemLabels and itemCodes run parallel to the rows of optionMenu: every addItem in
     * rebuildOptions is matched by one label, and on the first tab by one code, so a single row
     * index reads both.
     */
    private Vector itemLabels = new Vector();
    private Vector itemCodes = new Vector();
    private InfoTable optionMenu = new InfoTable();
    private ScrollText detailBox = new ScrollText();
    private String[] tabNames = null;
    private boolean hasTabs = false;
    private int tabIndex = 0;
    /**
     * The detail box is two and a half lines tall; with a line height of 12 it is 12*5/2 = 30
     * pixels.
     */
    private static int detailHeight = DrawUtil.lineHeight * 5 / 2;

    public PurchaseMenu(String title)
    {
        super(title);
        // Tabs are decided once here, so a later change to onlineEnabled neither adds nor removes
        // the second tab.
        hasTabs = GameCore.onlineEnabled;
    }

    public final void paint(Graphics graphics, int x, int y)
    {
        if (hasTabs)
        {
            int tabWidth = width >> 1;
            int tabHeight = DrawUtil.lineHeight + 6;
            // Offsets come from the first tab name only and are reused for every tab, so each name
            // is placed as if it had that width. Subtraction binds before the shift, giving half
            // of the tab width minus the text width.
            int nameX = tabWidth - DrawUtil.defaultFont.stringWidth(tabNames[0]) >> 1;
            int nameY = tabHeight - DrawUtil.lineHeight >> 1;
            int drawX = x + 3;
            // Each tab is half the page width, starting at x+3 and going left to right; the
            // selected one is drawn with a border color.
            for (int i = 0; i < tabNames.length; i++, drawX += tabWidth)
            {
                if (i == tabIndex)
                {
                    TextDraw.drawText(graphics, Colors.tabSelectedColor, Colors.tabBorderColor, tabNames[i], drawX + nameX, y + nameY, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    TextDraw.drawText(graphics, Colors.tabColor, tabNames[i], drawX + nameX, y + nameY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // paint draws only the tab row itself; the list and detail box are child widgets drawn
        // here.
        super.paintChildren(graphics, x, y);
    }

    public final void layout()
    {
        // Without tabs the list starts 3 pixels down; with tabs it starts below a tab row one line
        // plus 6 pixels tall.
        int yOffset = 3;
        if (hasTabs)
        {
            yOffset = DrawUtil.lineHeight + 6;
            // tabNames must be set before rebuildOptions runs, because it reads
            // tabNames[tabIndex].
            tabNames = new String[]{
                    StringTable.get(179),
                    StringTable.get(180)
            };
        }
        else
        {
            tabNames = new String[]{
                    StringTable.get(179)
            };
        }
        optionMenu.x = 3;
        optionMenu.y = yOffset;
        optionMenu.width = width - 6;
        // The list gets what is left after the top offset, a 6-pixel bottom margin, the detail box
        // and one spacing gap. For example, height 200, line height 12 with tabs and spacing 4
        // give 200-18-6-30-4 = 142.
        optionMenu.height = height - yOffset - 6 - detailHeight - PageLayout.spacing;
        rebuildOptions();
        addWidget(optionMenu);
        yOffset += optionMenu.height;
        addDivider(yOffset);
        yOffset += PageLayout.spacing;
        detailBox.x = 3;
        detailBox.y = yOffset;
        detailBox.width = width - 6;
        detailBox.height = detailHeight;
        addWidget(detailBox);
        // Fills the detail box for the initial selection; with no valid selection the box is left
        // as it is.
        showSelectedDetail();
    }

    private void rebuildOptions()
    {
        // All three collections are cleared together so that row indexes stay aligned.
        optionMenu.clear();
        itemLabels.removeAllElements();
        itemCodes.removeAllElements();
        String tabName = tabNames[tabIndex];
        // The tab is identified by comparing its display string, not by tabIndex.
        if (StringTable.get(179).equals(tabName))
        {
            PurchaseMenu menu = this;
            // Bought items stay in the list with a suffix, so row positions keep the fixed code
            // order 5, 6, 2, 1; choosing a bought one gets the already-bought message from
            // purchaseItem.
            if (!itemOneBought)
            {
                menu.optionMenu.addItem(StringTable.get(147), null);
                menu.itemLabels.addElement(itemKeys[5]);
                menu.itemCodes.addElement(new Integer(5));
            }
            else
            {
                menu.optionMenu.addItem(String.valueOf(StringTable.get(147)) + "(" + StringTable.get(178) + StringTable.get(74) + ")", null);
                menu.itemLabels.addElement(itemKeys[5]);
                menu.itemCodes.addElement(new Integer(5));
            }
            if (!itemTwoBought)
            {
                menu.optionMenu.addItem(StringTable.get(148), null);
                menu.itemLabels.addElement(itemKeys[6]);
                menu.itemCodes.addElement(new Integer(6));
            }
            else
            {
                menu.optionMenu.addItem(String.valueOf(StringTable.get(148)) + "(" + StringTable.get(178) + StringTable.get(74) + ")", null);
                menu.itemLabels.addElement(itemKeys[6]);
                menu.itemCodes.addElement(new Integer(6));
            }
            menu.optionMenu.addItem(StringTable.get(151), null);
            menu.itemLabels.addElement(itemKeys[2]);
            menu.itemCodes.addElement(new Integer(2));
            menu.optionMenu.addItem(StringTable.get(152), null);
            menu.itemLabels.addElement(itemKeys[1]);
            menu.itemCodes.addElement(new Integer(1));
        }
        else
        {
            // This tab adds labels but no codes, so purchaseSelected finds itemCodes empty and
            // does nothing; its actions run from handleKey instead.
            if (StringTable.get(180).equals(tabName))
            {
                PurchaseMenu menu = this;
                optionMenu.addItem(StringTable.get(181), null);
                menu.itemLabels.addElement(StringTable.get(186));
                menu.optionMenu.addItem(StringTable.get(182), null);
                menu.itemLabels.addElement(StringTable.get(187));
                menu.optionMenu.addItem(StringTable.get(183), null);
                menu.itemLabels.addElement(StringTable.get(188));
                menu.optionMenu.addItem(StringTable.get(184), null);
                menu.itemLabels.addElement(StringTable.get(189));
                menu.optionMenu.addItem(StringTable.get(185), null);
                menu.itemLabels.addElement(StringTable.get(190));
            }
        }
    }

    private void showSelectedDetail()
    {
        int selectedIndex = optionMenu.getSelectedIndex();
        // Guards against an empty list or a selection beyond the labels; the box then keeps its
        // previous text.
        if (selectedIndex < 0 || selectedIndex >= itemLabels.size())
        {
            return;
        }
        detailBox.setText((String) itemLabels.elementAt(selectedIndex));
    }

    public final boolean handleKey(int key, int held)
    {
        // With tabs, 2 and 8 move the selection, 4 and 6 switch tabs and 5 confirms; without tabs,
        // 4 and 6 do nothing.
        if (hasTabs)
        {
            PurchaseMenu screen = this;
            switch (key)
            {
                case Canvas.KEY_NUM2:
                    screen.optionMenu.moveUp();
                    screen.showSelectedDetail();
                    break;
                case Canvas.KEY_NUM4:
                    // Adding the length before the modulo keeps the index non-negative: with two
                    // tabs, index 0 becomes (0-1+2)%2 = 1.
                    screen.tabIndex = ((screen.tabIndex - 1) + screen.tabNames.length) % screen.tabNames.length;
                    screen.rebuildOptions();
                    screen.showSelectedDetail();
                    break;
                case Canvas.KEY_NUM5:
                {
                    PurchaseMenu target = screen;
                    // Confirm on the first tab buys; on the second it matches the selected row's
                    // text against the strings used in rebuildOptions and starts Launcher with a
                    // fixed argument list for each entry.
                    if (StringTable.get(179).equals(target.tabNames[target.tabIndex]))
                    {
                        target.purchaseSelected();
                    }
                    else if (StringTable.get(180).equals(target.tabNames[target.tabIndex]))
                    {
                        PurchaseMenu current = target;
                        if (StringTable.get(181).equals(current.optionMenu.getSelectedText()))
                        {
                            Launcher.setPlatform((byte) 1);
                            Launcher.launch(MainMIDlet.instance, GameCore.instance, "0125", Account.id, "10", GameCore.screenWidth, GameCore.screenHeight, -6, -7);
                        }
                        else if (StringTable.get(182).equals(current.optionMenu.getSelectedText()))
                        {
                            Launcher.setPlatform((byte) 1);
                            Launcher.launch(MainMIDlet.instance, GameCore.instance, "0125", GameCore.screenWidth, GameCore.screenHeight, -6, -7, "/lkt/sns/help/index.do");
                        }
                        else if (StringTable.get(183).equals(current.optionMenu.getSelectedText()))
                        {
                            Launcher.setPlatform((byte) 1);
                            Launcher.launch(MainMIDlet.instance, GameCore.instance, "0125", GameCore.screenWidth, GameCore.screenHeight, -6, -7, "/lkt/sns/gonglue/index.do");
                        }
                        else if (StringTable.get(184).equals(current.optionMenu.getSelectedText()))
                        {
                            Launcher.setPlatform((byte) 1);
                            Launcher.launch(MainMIDlet.instance, GameCore.instance, "0125", GameCore.screenWidth, GameCore.screenHeight, -6, -7, "/lkt/sns/achieve/index.do");
                        }
                        else if (StringTable.get(185).equals(current.optionMenu.getSelectedText()))
                        {
                            Launcher.setPlatform((byte) 1);
                            Launcher.launch(MainMIDlet.instance, GameCore.instance, "0125", GameCore.screenWidth, GameCore.screenHeight, -6, -7, "/lkt/sns/screen/allPic.do");
                        }
                    }
                    break;
                }
                case Canvas.KEY_NUM6:
                    // With two tabs, index 1 becomes (1+1+2)%2 = 0.
                    screen.tabIndex = ((screen.tabIndex + 1) + screen.tabNames.length) % screen.tabNames.length;
                    screen.rebuildOptions();
                    screen.showSelectedDetail();
                    break;
                case Canvas.KEY_NUM8:
                    screen.optionMenu.moveDown();
                    screen.showSelectedDetail();
                    break;
                default:
                    break;
            }
        }
        else
        {
            PurchaseMenu screen = this;
            switch (key)
            {
                case Canvas.KEY_NUM2:
                    screen.optionMenu.moveUp();
                    screen.showSelectedDetail();
                    break;
                case Canvas.KEY_NUM5:
                    screen.purchaseSelected();
                    break;
                case Canvas.KEY_NUM8:
                    screen.optionMenu.moveDown();
                    screen.showSelectedDetail();
                    break;
                default:
                    break;
            }
        }
        // The key is always reported as not consumed, whatever was done.
        return false;
    }

    private void purchaseSelected()
    {
        int selectedIndex = optionMenu.getSelectedIndex();
        if (selectedIndex < 0 || selectedIndex >= itemCodes.size())
        {
            return;
        }
        Integer itemCode = (Integer) itemCodes.elementAt(selectedIndex);
        // Called with confirm false, so buying from the list skips the extra prompt popup.
        purchaseItem(itemCode.intValue(), false);
    }

    public final void onShow()
    {
    }

    public final void onExit()
    {
    }

    /**
     * Dispatches on item code; codes outside 1 to 8 do nothing and return false. With confirm set,
     * each branch shows a prompt first and stops on refusal. Refusal checks run before the prompt
     * and before payForItem, so no charge is attempted then. Returns true only when payForItem
     * succeeded, and only then saves.
     */
    public static boolean purchaseItem(int itemCode, boolean confirm)
    {
        boolean bought = false;
        switch (itemCode)
        {
            case 1:
            {
                boolean ask = confirm;
                // At maximum gold the purchase is refused before anything else.
                if (WorldScreen.instance.player.isMaxGold())
                {
                    new MessagePopup(StringTable.get(165), -1L).runLoop();
                    bought = false;
                    break;
                }
                if (ask)
                {
                    new MessagePopup(StringTable.get(160), -1L).runLoop();
                    if (!TextChoiceBox.confirm(true))
                    {
                        bought = false;
                        break;
                    }
                }
                bought = payForItem(1);
                if (bought)
                {
                    // Success adds 10000 gold and shows a popup for 2000 ms.
                    WorldScreen.instance.player.addGold(10000);
                    StringBuffer message = new StringBuffer();
                    message.append(StringTable.get(74));
                    message.append(StringTable.get(81));
                    message.append("! ");
                    message.append(StringTable.get(193));
                    message.append("! ");
                    new MessagePopup(message.toString(), 2000L).runLoop();
                }
                break;
            }
            case 2:
                bought = buyUnit(confirm);
                break;
            case 3:
                bought = buyTower(confirm);
                break;
            case 4:
                bought = repairTowers(confirm);
                break;
            case 5:
            {
                boolean ask = confirm;
                // Codes 5 to 8 follow one pattern: refuse if the flag is set, optionally confirm,
                // pay, then set the flag so that saveState below writes it.
                if (itemOneBought)
                {
                    StringBuffer message = new StringBuffer();
                    message.append(StringTable.get(147));
                    message.append(StringTable.get(78));
                    message.append(StringTable.get(74));
                    message.append("! ");
                    new MessagePopup(message.toString(), -1L).runLoop();
                    bought = false;
                    break;
                }
                if (ask)
                {
                    new MessagePopup(StringTable.get(155), -1L).runLoop();
                    if (!TextChoiceBox.confirm(true))
                    {
                        bought = false;
                        break;
                    }
                }
                bought = payForItem(5);
                if (bought)
                {
                    StringBuffer message = new StringBuffer();
                    message.append(StringTable.get(74));
                    message.append(StringTable.get(81));
                    message.append("! ");
                    itemOneBought = true;
                    new MessagePopup(message.toString(), 2000L).runLoop();
                }
                break;
            }
            case 6:
            {
                boolean ask = confirm;
                if (itemTwoBought)
                {
                    StringBuffer message = new StringBuffer();
                    message.append(StringTable.get(148));
                    message.append(StringTable.get(78));
                    message.append(StringTable.get(74));
                    message.append("! ");
                    new MessagePopup(message.toString(), -1L).runLoop();
                    bought = false;
                    break;
                }
                if (ask)
                {
                    new MessagePopup(StringTable.get(156), -1L).runLoop();
                    if (!TextChoiceBox.confirm(true))
                    {
                        bought = false;
                        break;
                    }
                }
                bought = payForItem(6);
                if (bought)
                {
                    StringBuffer message = new StringBuffer();
                    message.append(StringTable.get(74));
                    message.append(StringTable.get(81));
                    message.append("! ");
                    itemTwoBought = true;
                    new MessagePopup(message.toString(), 2000L).runLoop();
                }
                break;
            }
            case 7:
            {
                boolean ask = confirm;
                if (itemThreeBought)
                {
                    StringBuffer message = new StringBuffer();
                    message.append(StringTable.get(149));
                    message.append(StringTable.get(78));
                    message.append(StringTable.get(74));
                    message.append("! ");
                    new MessagePopup(message.toString(), -1L).runLoop();
                    bought = false;
                    break;
                }
                if (ask)
                {
                    new MessagePopup(StringTable.get(157), -1L).runLoop();
                    if (!TextChoiceBox.confirm(true))
                    {
                        bought = false;
                        break;
                    }
                }
                bought = payForItem(7);
                if (bought)
                {
                    StringBuffer message = new StringBuffer();
                    message.append(StringTable.get(74));
                    message.append(StringTable.get(81));
                    message.append("! ");
                    itemThreeBought = true;
                    new MessagePopup(message.toString(), 2000L).runLoop();
                }
                break;
            }
            case 8:
            {
                boolean ask = confirm;
                if (itemFourBought)
                {
                    StringBuffer message = new StringBuffer();
                    message.append(StringTable.get(150));
                    message.append(StringTable.get(78));
                    message.append(StringTable.get(74));
                    message.append("! ");
                    new MessagePopup(message.toString(), -1L).runLoop();
                    bought = false;
                    break;
                }
                if (ask)
                {
                    new MessagePopup(StringTable.get(158), -1L).runLoop();
                    if (!TextChoiceBox.confirm(true))
                    {
                        bought = false;
                        break;
                    }
                }
                bought = payForItem(8);
                if (bought)
                {
                    StringBuffer message = new StringBuffer();
                    message.append(StringTable.get(74));
                    message.append(StringTable.get(81));
                    message.append("! ");
                    itemFourBought = true;
                    // Only code 8 also sets WorldScreen.highRes.
                    WorldScreen.highRes = true;
                    new MessagePopup(message.toString(), 2000L).runLoop();
                }
                break;
            }
        }
        // Persists only after a successful purchase; a refused or failed one leaves the record
        // unchanged.
        if (bought)
        {
            saveState();
        }
        return bought;
    }

    private static boolean payForItem(int itemCode)
    {
        // Valid codes are 0 to 8, the indexes of itemKeys; anything else returns false without
        // calling Stats.
        if (itemCode < 0 || itemCode >= itemKeys.length)
        {
            return false;
        }
        // The item key, the code as a string and the other fixed arguments go to Stats.purchase,
        // whose boolean result is returned.
        boolean result = Stats.purchase(MainMIDlet.instance, GameCore.instance,
                itemKeys[itemCode], "0125", String.valueOf(itemCode), "0", 200);
        if (result)
        {
            Stats.report(String.valueOf(itemCode), 0);
        }
        // Repaints the screen stack and flushes whether or not the purchase went through.
        Screen.paintStack(GameCore.frameGraphics);
        GameCore.instance.flushGraphics();
        return result;
    }

    /**
     * Like payForItem, but the key comes from the caller, there is no range check, and it always
     * asks for confirmation first, returning false on refusal.
     */
    public static boolean payForCode(String itemKey, int itemCode)
    {
        new MessagePopup(itemKey, -1L).runLoop();
        if (TextChoiceBox.confirm(true))
        {
            boolean result = Stats.purchase(MainMIDlet.instance, GameCore.instance,
                    itemKey, "0125", String.valueOf(itemCode), "0", 200);
            if (result)
            {
                Stats.report(String.valueOf(itemCode), 0);
            }
            Screen.paintStack(GameCore.frameGraphics);
            GameCore.instance.flushGraphics();
            return result;
        }
        else
        {
            return false;
        }
    }

    private static boolean buyUnit(boolean confirm)
    {
        boolean result = false;
        // With a pet, refused only when the player is at least level 60 and the pet at least level
        // 30; without one, refused when the player is at least 60.
        if (WorldScreen.instance.pet != null)
        {
            if (WorldScreen.instance.player.getLevel() >= 60 && WorldScreen.instance.pet.getLevel() >= 30)
            {
                new MessagePopup(StringTable.get(164), -1L).runLoop();
                return false;
            }
        }
        else if (WorldScreen.instance.player.getLevel() >= 60)
        {
            new MessagePopup(StringTable.get(163), -1L).runLoop();
            return false;
        }
        if (confirm)
        {
            new MessagePopup(StringTable.get(151), -1L).runLoop();
            if (!TextChoiceBox.confirm(true))
            {
                return false;
            }
        }
        result = payForItem(2);
        if (result)
        {
            // Success applies five level-ups to the player, and to the pet if there is one.
            for (int i = 0; i < 5; ++i)
            {
                if (WorldScreen.instance.player != null)
                {
                    WorldScreen.instance.player.levelUp();
                }
                if (WorldScreen.instance.pet != null)
                {
                    WorldScreen.instance.pet.levelUp();
                }
            }
            StringBuffer message = new StringBuffer();
            message.append(StringTable.get(74));
            message.append(StringTable.get(81));
            message.append("! ");
            message.append(StringTable.get(193));
            message.append("! ");
            new MessagePopup(message.toString(), 2000L).runLoop();
        }
        return result;
    }

    private static boolean buyTower(boolean confirm)
    {
        boolean result = false;
        // Refused when all spells are already ready or when there are none.
        if (WorldScreen.instance.player.allSpellsReady())
        {
            new MessagePopup(StringTable.get(167), -1L).runLoop();
            return false;
        }
        if (WorldScreen.instance.player.hasNoSpells())
        {
            new MessagePopup(StringTable.get(166), -1L).runLoop();
            return false;
        }
        if (confirm)
        {
            new MessagePopup(StringTable.get(161), -1L).runLoop();
            if (!TextChoiceBox.confirm(true))
            {
                return false;
            }
        }
        result = payForItem(3);
        if (result)
        {
            // restSpells is called four times per purchase.
            for (int i = 0; i < 4; ++i)
            {
                WorldScreen.instance.player.restSpells();
            }
            StringBuffer message = new StringBuffer();
            message.append(StringTable.get(74));
            message.append(StringTable.get(81));
            message.append("! ");
            message.append(StringTable.get(193));
            message.append("! ");
            new MessagePopup(message.toString(), 2000L).runLoop();
        }
        return result;
    }

    private static boolean repairTowers(boolean confirm)
    {
        if (confirm)
        {
            new MessagePopup(StringTable.get(162), -1L).runLoop();
            if (!TextChoiceBox.confirm(true))
            {
                return false;
            }
        }
        boolean result = payForItem(4);
        if (result)
        {
            // Success resets the player, sets the cooldown to 1080, then heals the matching
            // enemies.
            WorldScreen.instance.player.reset();
            WorldScreen.instance.player.cooldown = 1080;
            if (WorldScreen.instance.map.enemies != null)
            {
                Enemy[] npcs = WorldScreen.instance.map.enemies;
                for (int i = npcs.length - 1; i >= 0; --i)
                {
                    Enemy npc = npcs[i];
                    // Only enemies of kind 3 that are active, visible and alive are touched.
                    if (((Fighter) npc).kind == 3 && npc.active && npc.visible && !npc.isDead())
                    {
                        // Sets HP to half the max, at least 1: a max of 7 gives 3, and a max of 1
                        // gives 0, which becomes 1.
                        npc.setHp(Math.max(npc.getMaxHp() >> 1, 1));
                    }
                }
            }
            StringBuffer message = new StringBuffer();
            message.append(StringTable.get(74));
            message.append(StringTable.get(81));
            message.append("! ");
            new MessagePopup(message.toString(), 2000L).runLoop();
        }
        return result;
    }

    /**
     * Record layout is four flags in order, a count byte, then one byte per code. Codes are
     * written from the last in the vector to the first, and loadState adds them back in read
     * order, so the order reverses on each round trip. Returns true only when saveRecord was
     * reached without an IOException.
     */
    public static boolean saveState()
    {
        boolean saved = false;
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);
        try
        {
            output.writeBoolean(itemOneBought);
            output.writeBoolean(itemTwoBought);
            output.writeBoolean(itemThreeBought);
            output.writeBoolean(itemFourBought);
            int count = purchasedItems.size();
            // writeByte keeps the low 8 bits; read back as a signed byte, a count above 127
            // becomes negative and loadState reads no codes.
            output.writeByte(count);
            for (int i = count - 1; i >= 0; --i)
            {
                // byteValue limits stored codes to -128 through 127.
                output.writeByte(((Integer) purchasedItems.elementAt(i)).byteValue());
            }
            DrawUtil.saveRecord("wsz_gil_pl", byteOutput.toByteArray());
            saved = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            DrawUtil.closeOutput(byteOutput);
            DrawUtil.closeOutput(output);
        }
        return saved;
    }

    public static void loadState()
    {
        // With no record, the flags and the list keep their current values.
        byte[] record = DrawUtil.loadRecord("wsz_gil_pl");
        if (record == null)
        {
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            // An IOException partway through leaves the earlier flags updated and the rest
            // unchanged.
            itemOneBought = dis.readBoolean();
            itemTwoBought = dis.readBoolean();
            itemThreeBought = dis.readBoolean();
            itemFourBought = dis.readBoolean();
            byte count = dis.readByte();
            for (int i = 0; i < count; ++i)
            {
                // markPurchased skips duplicates, so repeated codes in a record, or codes already
                // in the list, end up there once.
                markPurchased(dis.readByte());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            DrawUtil.closeInput(bais);
            DrawUtil.closeInput(dis);
        }
    }

    public static void markPurchased(int itemCode)
    {
        if (!isPurchased(itemCode))
        {
            purchasedItems.addElement(new Integer(itemCode));
        }
    }

    public static boolean isPurchased(int itemCode)
    {
        // Linear search from the end that returns on the first match.
        for (int i = purchasedItems.size() - 1; i >= 0; --i)
        {
            Integer purchasedCode = (Integer) purchasedItems.elementAt(i);
            if (purchasedCode.intValue() == itemCode)
            {
                return true;
            }
        }
        return false;
    }
}
