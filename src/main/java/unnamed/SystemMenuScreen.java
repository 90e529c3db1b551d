/*
 * Shows a bordered system menu of eight text rows and acts on the selected row by comparing its
 * text with StringTable entries. Depending on the row, selecting it opens an item selection
 * screen, replays the world's scene dialogs, saves or loads the game after a confirmation, opens a
 * NodeGrid, runs the select menu of LoadingScreen, shows help text or flags the world as exiting.
 * handleKey returns true only after a successful load or a confirmed exit, which closes the
 * screen. Because rows are identified by text, a language change requires clearing and rebuilding
 * them through layout.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCore;

public final class SystemMenuScreen extends Page {
	private InfoTable menu;

	public SystemMenuScreen() {
		super(DrawUtil.loadImage("/m_system.png"));
		this.menu = new InfoTable();
	}

	/**
	 * Layout and rows are built here, so each call adds the eight rows again.
	 */
	public final void layout() {
		this.menu.x = 3;
		this.menu.y = 3;
		this.menu.width = this.width - 6;
		this.menu.height = this.height - 6;
		this.menu.addItem(StringTable.get(194), null);
		this.menu.addItem(StringTable.get(115), null);
		this.menu.addItem(StringTable.get(116), null);
		this.menu.addItem(StringTable.get(117), null);
		this.menu.addItem(StringTable.get(128), null);
		this.menu.addItem(StringTable.get(118), null);
		this.menu.addItem(StringTable.get(127), null);
		this.menu.addItem(StringTable.get(119), null);
		this.addWidget(this.menu);
	}

	public final void paint(Graphics graphics, int x, int y) {
		this.paintChildren(graphics, x, y);
		// The border is drawn after the children so it stays on top of the menu.
		Panel.drawFramedBorder(graphics, Colors.borderColors, x, y, this.width, this.height);
	}

	public final boolean handleKey(int key, int held) {
		switch (key) {
		case Canvas.KEY_NUM2:
			this.menu.moveUp();
			break;
		case Canvas.KEY_NUM5:
			String selected;
			if ((selected = this.menu.getSelectedText()) != null) {
				if (selected.equals(StringTable.get(116))) {
					if (TextChoiceBox.confirm(true)) {
						// Saving is refused on special maps, with string 134 shown for two
						// seconds.
						if (WorldScreen.instance.map.specialMap) {
							(new MessagePopup(StringTable.get(134), 2000L)).runLoop();
						} else {
							AssetLoader.saveGame(WorldScreen.instance);
							StringBuffer message;
							(message = new StringBuffer()).append(StringTable.get(116));
							message.append(StringTable.get(81));
							message.append("! ");
							(new MessagePopup(message.toString(), 2000L)).runLoop();
						}
					}
				} else if (selected.equals(StringTable.get(117))) {
					if (TextChoiceBox.confirm(true)) {
						SaveState save;
						// When loadGame returns a state, it is restored and the world is marked
						// for reload before the screen closes. When it returns null, strings 0 and
						// 116 are shown instead.
						if ((save = AssetLoader.loadGame()) != null) {
							WorldScreen.instance.restoreState(save);
							WorldScreen.instance.needsReload = true;
							return true;
						}
						StringBuffer message;
						(message = new StringBuffer()).append(StringTable.get(0));
						message.append(StringTable.get(116));
						message.append("! ");
						(new MessagePopup(message.toString(), 2000L)).runLoop();
					}
				} else if (selected.equals(StringTable.get(194))) {
					// Item type ids that the selection screen is limited to.
					ItemSelectScreen itemSelect = new ItemSelectScreen(new int[] { 2, 6, 9, 10, 13, 14, 15, 16, 17 });
					LabelPanel panel = new LabelPanel(itemSelect, 0, 0,
							GameCore.screenWidth, GameCore.screenHeight);
					panel.runLoop();
				} else if (selected.equals(StringTable.get(115))) {
					showDialogs(WorldScreen.instance.scenes);
				} else if (selected.equals(StringTable.get(119))) {
					if (TextChoiceBox.confirm(true)) {
						WorldScreen.instance.exiting = true;
						return true;
					}
				} else if (selected.equals(StringTable.get(118))) {
					LoadingScreen.showSelectMenu();
					// The rows are matched by their text, so they are rebuilt in the new language.
					this.menu.clear();
					this.layout();
				} else if (selected.equals(StringTable.get(127))) {
					String helpText = DrawUtil.readStringResource("/help2.dat");
					String text = helpText + "\n\n";
					TextBlock help = new TextBlock(StringTable.get(130), text);
					LabelPanel panel = new LabelPanel(help, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
					panel.runLoop();
				} else if (selected.equals(StringTable.get(128))) {
					// The grid opens only once flags[2] reaches 8; below that, string 98 is shown.
					if (WorldScreen.instance.flags[2] < 8) {
						(new MessagePopup(StringTable.get(98), 2000L)).runLoop();
					} else {
						NodeGrid grid = new NodeGrid(WorldScreen.instance.mapId, 0, 0,
								GameCore.screenWidth, GameCore.screenHeight);
						grid.runLoop();
					}
				}
			}
			return false;
		case Canvas.KEY_NUM8:
			this.menu.moveDown();
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Plays each action with opcode 1 as a dialogue box and ignores all others. Bit 0 of objectId
	 * keeps the action's preset name, and bit 1 keeps its preset mode; a cleared bit copies the
	 * value from the map sprite with the action's targetId. A missing sprite gives an empty name
	 * and mode -1. For example, objectId 1 keeps the name but takes the sprite's spriteId as mode.
	 */
	private static void showDialogs(Action[] actions) {
		if (actions != null && actions.length != 0) {
			for (int i = 0; i < actions.length; i++) {
				Action action;
				if ((action = actions[i]).opcode == 1) {
					Actor actor = WorldScreen.instance.map.findSprite(action.targetId);
					if ((action.objectId & 1) == 0) {
						action.name = actor == null ? "" : actor.name;
					}

					if ((action.objectId & 2) == 0) {
						action.mode = actor == null ? -1 : actor.spriteId;
					}

					Object head;
					if ((head = AssetLoader.findRoleHead(action.mode)) == null) {
						new DialogueBox(action.name, action.text, action.level);
					}

					Screen dialog;
					// An image head is drawn as it is. An animation head supplies the frame for
					// action.flag, reset to frame 0. Any other head gives a text-only box.
					if (head instanceof Image) {
						dialog = new DialogueBox(action.name, action.text, (Image) head, action.level);
					} else if (head instanceof Animation) {
						Frame frame;
						if ((frame = ((Animation) head).getFrame(action.flag, false)) != null) {
							frame.setFrame(0);
						}

						dialog = new DialogueBox(action.name, action.text, frame, action.level);
					} else {
						dialog = new DialogueBox(action.name, action.text, action.level);
					}

					dialog.runLoop();
				}
			}
		}
	}

	public final void onShow() {
	}

	public final void onExit() {
	}
}
