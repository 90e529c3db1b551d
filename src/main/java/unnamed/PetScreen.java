/*
 * Shows the world screen's current pet: its animated sprite, name, level number, exp and mp bars,
 * two action buttons, its skill list and a detail panel. inMenu decides where keys go. Pressing
 * down past the last button moves focus into the skill list. Pressing up, when the list's cursor
 * is no longer visible after moveUp, hands focus back to the buttons. onShow must run before paint
 * or handleKey, because it fetches the pet, builds the sprite view, loads the images and lays out
 * the widgets. onExit drops all of these and nulls both panels, which onShow recreates on the next
 * entry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCore;

public final class PetScreen extends Page {
	private Pet pet;
	private Mover petView;
	private Image[] buttonImages;
	private Image nameImage;
	private Image levelImage;
	private Image mpImage;
	private Image expImage;
	private int gap;
	/**
	 * True while keys drive the two buttons instead of the skill list.
	 */
	private boolean inMenu;
	/**
	 * Button under the cursor: 0 opens feeding, 1 toggles whether the pet is active.
	 */
	private int menuIndex;
	private int menuLen;
	private int buttonStartX;
	private int headerHeight;
	private ItemDetailPanel detailPanel;
	private ListPanel entryList;

	public PetScreen() {
		super(DrawUtil.loadImage("/m_pet.png"));
		this.pet = null;
		this.petView = null;
		this.buttonImages = null;
		this.nameImage = null;
		this.levelImage = null;
		this.mpImage = null;
		this.expImage = null;
		this.gap = 2;
		this.inMenu = false;
		this.menuIndex = 0;
		this.menuLen = 2;
		this.buttonStartX = 0;
		this.headerHeight = 0;
		this.detailPanel = new ItemDetailPanel();
		this.entryList = new ListPanel();
	}

	public final void layout() {
	}

	public final void paint(Graphics graphics, int x, int y) {
		// Nothing is drawn until onShow has set both the pet and its view.
		if (this.pet != null && this.petView != null) {
			if (this.petView != null) {
				this.petView.updateMovement();
				this.petView.draw(graphics, x + Panel.borderOffsetX + 20, y + 60);
			}

			if (this.pet != null) {
				int infoX = x + (this.width >> 1);
				int infoY = y + 3 + 2;
				graphics.drawImage(this.nameImage, infoX, infoY, Graphics.TOP | Graphics.LEFT);
				infoY += this.nameImage.getHeight() + this.gap;
				graphics.drawImage(this.levelImage, infoX, infoY, Graphics.TOP | Graphics.LEFT);
				// The number beside the level image is the pet's level, kept in moveSpeed.
				DrawUtil.drawNumber(graphics, AssetLoader.greenNumbers, AssetLoader.greenNumberWidth, this.pet.getMoveSpeed(),
						infoX + this.levelImage.getWidth() + 10, infoY, Graphics.TOP | Graphics.LEFT);
				// Vertical step between the exp row and the mp row: the font image height plus one
				// pixel per bar colour, plus 2.
				int barHeight = AssetLoader.fontImage.getHeight() + Colors.barColorsB.length + 2;
				infoY += this.levelImage.getHeight() + 2;
				graphics.drawImage(this.expImage, infoX, infoY, Graphics.TOP | Graphics.LEFT);
				StatusScreen.drawStatusBar(graphics, AssetLoader.fontImage, infoX + this.expImage.getWidth(), infoY, 60,
						Colors.barColorsA, 0, this.pet.getLevel(), this.pet.getExpToNextLevel());
				infoY += this.gap + barHeight;
				graphics.drawImage(this.mpImage, infoX, infoY, Graphics.TOP | Graphics.LEFT);
				StatusScreen.drawStatusBar(graphics, AssetLoader.fontImage, infoX + this.mpImage.getWidth(), infoY, 60,
						Colors.barColorsC, 0, this.pet.getMp(), this.pet.getMaxMp());
			}

			if (this.buttonImages != null) {
				// The first button sits one image height below the top padding; the second sits
				// two image heights lower and shows image 1 or image 2 depending on whether the
				// pet is active.
				int buttonY = y + 3 + 2 + this.buttonImages[0].getHeight();
				graphics.drawImage(this.buttonImages[0], x + this.buttonStartX, buttonY, Graphics.TOP | Graphics.LEFT);
				if (this.pet.isActive()) {
					graphics.drawImage(this.buttonImages[1], x + this.buttonStartX,
							buttonY + (this.buttonImages[0].getHeight() << 1), Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(this.buttonImages[2], x + this.buttonStartX,
							buttonY + (this.buttonImages[0].getHeight() << 1), Graphics.TOP | Graphics.LEFT);
				}

				if (this.inMenu) {
					graphics.setColor(Colors.borderColors[0]);
					// The cursor rectangle moves by the same two-image-height step used to place
					// the buttons, and takes its size from buttonImages[menuIndex].
					graphics.drawRect(x + this.buttonStartX, buttonY + this.menuIndex
							* (this.buttonImages[0].getHeight() << 1), this.buttonImages[this.menuIndex]
							.getWidth(), this.buttonImages[this.menuIndex].getHeight());
				}
			}

			this.paintChildren(graphics, x, y);
			// Hint is drawn over the list while the pet has no skills, when the list cannot be
			// entered.
			if (this.pet.hasNoSkills()) {
				TextDraw.drawText(graphics, Colors.hintColor, Colors.hintShadow, StringTable.get(176), x
						+ this.entryList.x + DrawUtil.lineHeight, y + this.entryList.y, Graphics.TOP | Graphics.LEFT);
			}

			this.paintOverlay(graphics, x, y);
		}
	}

	public final boolean handleKey(int key, int held) {
		if (this.inMenu) {
			switch (key) {
			case Canvas.KEY_NUM2:
				// Clamped at 0, so pressing up never leaves the menu from the top button.
				--this.menuIndex;
				this.menuIndex = Math.max(0, this.menuIndex);
				this.detailPanel.setItem(null);
				this.detailPanel.setText(getActionText(this.menuIndex));
				break;
			case Canvas.KEY_NUM5:
				switch (this.menuIndex) {
				case 0:
					Vector petItems;
					// Feeding needs at least one item of the PetFood types; otherwise string 174
					// shows for two seconds and no bag opens.
					if ((petItems = WorldScreen.instance.findItemsOfTypes(PetFood.ITEM_TYPES)) == null
							|| petItems.isEmpty()) {
						(new MessagePopup(new StringBuffer().append(StringTable.get(174)).toString(), 2000L))
								.runLoop();
					} else {
						FeedScreen bag = new FeedScreen();
						LabelPanel panel = new LabelPanel(bag, 0, 0,
								GameCore.screenWidth, GameCore.screenHeight);
						panel.runLoop();
					}
					break;
				case 1:
					// Flipping this also switches which image paint uses for the second button.
					this.pet.setActive(!this.pet.isActive());
					break;
				default:
					break;
				}
				break;
			case Canvas.KEY_NUM8:
				this.detailPanel.setItem(null);
				this.menuIndex++;
				this.detailPanel.setText(getActionText(this.menuIndex));
				// Moving past the last button enters the skill list, unless the pet has no
				// skills, which pins the cursor on the last button.
				if (this.menuIndex >= this.menuLen) {
					if (this.pet.hasNoSkills()) {
						this.menuIndex = this.menuLen - 1;
						this.detailPanel.setText(getActionText(this.menuIndex));
					} else {
						this.menuIndex = this.menuLen - 1;
						this.entryList.cursorVisible = true;
						this.inMenu = false;
						this.updateDetail();
					}
				}
				break;
			default:
				break;
			}
		} else {
			PetSkillRow entry;
			Skill skill;
			switch (key) {
			case Canvas.KEY_NUM2:
				this.entryList.moveUp();
				this.updateDetail();
				// The list is moved first; only a hidden cursor afterwards sends focus back to the
				// last button.
				if (!this.entryList.cursorVisible) {
					this.inMenu = true;
					this.detailPanel.setItem(null);
					this.menuIndex = this.menuLen - 1;
					this.detailPanel.setText(getActionText(this.menuIndex));
				}
				break;
			case Canvas.KEY_NUM5:
				// The selected entry is assumed non-null and an PetSkillRow; an empty list would throw
				// here.
				if ((skill = (entry = (PetSkillRow) this.selectedSkill()).skill) != null) {
					TextChoiceBox choiceBox;
					// Equipped rows offer string 52, which leads to unequipSkill; other rows offer
					// string 51, which leads to equipSkill. The second option, string 58, triggers
					// nothing.
					if (entry.equipped) {
						String[] options = new String[] { StringTable.get(52), StringTable.get(58) };
						choiceBox = new TextChoiceBox(options, 4, 1, true);
					} else {
						String[] options = new String[] { StringTable.get(51), StringTable.get(58) };
						choiceBox = new TextChoiceBox(options, 4, 1, true);
					}

					choiceBox.runLoop();
					// Index 0 is the first option; the text comparison below decides between
					// equipping and unequipping.
					if (choiceBox.getSelected() == 0) {
						String choice;
						if ((choice = choiceBox.getSelectedText()).equals(StringTable.get(51))) {
							// A full pet refuses a new skill with string 172; otherwise the skill
							// is equipped and the rows are rebuilt so the equipped marks stay
							// current.
							if (this.pet.isFull()) {
								(new MessagePopup(new StringBuffer().append(StringTable.get(172)).toString(), 2000L))
										.runLoop();
							} else {
								this.pet.equipSkill(skill);
								this.refreshSkillList();
							}
						} else if (choice.equals(StringTable.get(52))) {
							this.unequipSkill(skill);
						}
					}
				}
				break;
			case Canvas.KEY_NUM8:
				this.entryList.moveDown();
				this.updateDetail();
				break;
			default:
				break;
			}
		}

		return false;
	}

	/**
	 * Rebuilds one PetSkillRow per learned skill in learned order. A row is marked equipped when
	 * the very same object, compared by reference, appears in the equipped list.
	 */
	private void refreshSkillList() {
		this.entryList.clear();
		int skillCount = this.pet.getSkills().size();
		int itemCount = this.pet.getEquippedSkills().size();

		for (int i = 0; i < skillCount; i++) {
			boolean equipped = false;
			Skill skill = (Skill) this.pet.getSkills().elementAt(i);

			for (int j = 0; j < itemCount; j++) {
				Skill item = (Skill) this.pet.getEquippedSkills().elementAt(j);
				if (skill == item) {
					equipped = true;
					break;
				}
			}

			PetSkillRow entry;
			if (equipped) {
				entry = new PetSkillRow(skill, true);
			} else {
				entry = new PetSkillRow(skill, false);
			}

			this.entryList.addItem(entry);
		}

	}

	/**
	 * Only calls the pet's unequipSkill when the object is found in the equipped list, but the
	 * rows are rebuilt either way.
	 */
	private void unequipSkill(Skill skill) {
		int itemCount = this.pet.getEquippedSkills().size();

		for (int i = 0; i < itemCount; i++) {
			Skill item = (Skill) this.pet.getEquippedSkills().elementAt(i);
			if (skill == item) {
				this.pet.unequipSkill(skill);
				break;
			}
		}

		this.refreshSkillList();
	}

	/**
	 * Returns null on an empty list so callers can clear the detail panel.
	 */
	private Object selectedSkill() {
		return this.entryList.size() == 0 ? null : this.entryList.getSelected();
	}

	private void updateDetail() {
		Object selected;
		Item item = null;
		if ((selected = this.selectedSkill()) == null) {
			this.detailPanel.setItem(null);
			this.detailPanel.setText(null);
		} else {
			if (selected instanceof PetSkillRow) {
				item = ((PetSkillRow) selected).skill;
			} else if (selected instanceof Item) {
				item = (Item) selected;
			}

			// Item id 1499 gets a fixed text instead of item details. An entry that is neither
			// PetSkillRow nor Item leaves item null and throws here.
			if (item.getItemId() == 1499) {
				this.detailPanel.setItem(null);
				this.detailPanel.setText(StringTable.get(153));
			} else {
				this.detailPanel.setItem(selected);
			}
		}

	}

	/**
	 * Detail text for each button; any other index gives null.
	 */
	private static String getActionText(int index) {
		switch (index) {
		case 0:
			return StringTable.get(170);
		case 1:
			return StringTable.get(171);
		default:
			return null;
		}
	}

	public final void onShow() {
		this.pet = WorldScreen.instance.pet;
		this.petView = new Mover(this.pet.getSpriteName());
		this.petView.init();
		// The sprite view starts on action 0.
		this.petView.setAction(0, 0, -1);
		// The header is fixed at 70 pixels. The list fills the rest, minus 51 pixels and one
		// spacing kept for the detail panel below it.
		this.headerHeight = 70;
		this.addDivider(70);
		int listTop = 70 + PageLayout.spacing;
		if (this.entryList == null) {
			this.entryList = new ListPanel();
		}

		this.entryList.x = 0;
		this.entryList.y = listTop;
		this.entryList.width = this.width;
		this.entryList.height = this.height - listTop - 51 - PageLayout.spacing;
		this.entryList.noWrap = true;
		this.refreshSkillList();
		this.addWidget(this.entryList);
		int cursorY = listTop + this.entryList.height;
		this.addDivider(cursorY);
		int barTop = cursorY + PageLayout.spacing;
		if (this.detailPanel == null) {
			this.detailPanel = new ItemDetailPanel();
		}

		this.detailPanel.initLayout(3, barTop, this.width - 6, 51);
		this.detailPanel.visible = true;
		this.addWidget(this.detailPanel);
		this.updateDetail();
		// A pet with no skills forces the screen to open in menu mode.
		if (this.pet.hasNoSkills()) {
			this.inMenu = true;
			this.detailPanel.setText(getActionText(this.menuIndex));
		}

		// Images are read from pet.pak on every entry; onExit nulls the button images, so they are
		// loaded again each time.
		PakFile pak = PakFile.open("/pet.pak");
		if (this.buttonImages == null) {
			this.buttonImages = new Image[3];

			for (int i = 0; i < this.buttonImages.length; i++) {
				this.buttonImages[i] = pak.getImage(new StringBuffer().append("petbutton_")
						.append(i).append(".png").toString());
			}
		}

		if (this.buttonImages != null && this.buttonImages[0] != null) {
			// Puts the buttons so they end gap pixels left of the centre line where the info
			// column begins. With width 176, a 40-pixel image and gap 2, the start is 88 - 40 - 2
			// = 46.
			this.buttonStartX = (this.width >> 1) - this.buttonImages[0].getWidth() - this.gap;
		}

		if (this.pet != null) {
			// Name images are indexed from zero by pet id, like the sprites: pet 1 loads petname_0.png.
			this.nameImage = pak.getImage(new StringBuffer().append("petname_").append(this.pet.id - 1)
					.append(".png").toString());
		}

		this.levelImage = pak.getImage("level.png");
		this.expImage = pak.getImage("exp.png");
		this.mpImage = pak.getImage("mp.png");
	}

	public final void onExit() {
		this.buttonImages = null;
		this.nameImage = null;
		this.levelImage = null;
		this.expImage = null;
		this.mpImage = null;
		this.pet = null;
		this.petView = null;
		// The panels are released and nulled here; onShow's null checks rebuild them on re-entry.
		this.detailPanel.release();
		this.detailPanel = null;
		this.entryList.dispose();
		this.entryList = null;
	}
}
