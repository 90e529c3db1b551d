/*
 * Lists the player's skills below a fixed shortcut entry and shows the selected entry in a detail
 * panel under the list. onShow rebuilds the list and the layout each time, and onExit releases and
 * nulls both widgets, which onShow then recreates. Up and down move the selection and refresh the
 * detail. The confirm key opens a purchase menu for the shortcut entry, or offers to bind the
 * selected skill to a keypad key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 技能界面屏幕类。
 */
public final class SkillScreen extends Page {

	// 技能描述组件
	private ItemDetailPanel detailPanel = new ItemDetailPanel();
	// 技能列表组件
	private ListPanel skillList = new ListPanel();

	public SkillScreen() {
		// 调用Page的构造函数，设置背景图片为"/m_skill.png"
		super(DrawUtil.loadImage("/m_skill.png"));
	}

	// 进入界面时的回调方法，这里为空实现
	public final void layout() {
	}

	// 显示界面时的回调方法
	public final void onShow() {
		// 如果detailPanel为空，则创建新的ItemDetailPanel对象
		if (detailPanel == null) {
			detailPanel = new ItemDetailPanel();
		}
		// 如果skillList为空，则创建新的ListPanel对象
		if (skillList == null) {
			skillList = new ListPanel();
		}

		// 设置skillList的位置和大小
		skillList.x = 0;
		skillList.y = 0;
		skillList.width = width;
		// The list takes the whole height except the 51-pixel detail panel and one spacing gap,
		// which are laid out below it.
		skillList.height = height - 51 - PageLayout.spacing;
		// Clearing first keeps a repeated onShow from listing the skills again.
		skillList.clear();

		// 创建ID为1499的特殊条目，放在skillList的第一个位置
		Skill shortcut = AssetLoader.createSkill(1499, 1);
		if (shortcut != null) {
			skillList.addItem(shortcut);
		}

		// 将玩家拥有的技能添加到skillList中
		PlayerState player = WorldScreen.instance.player;
		Vector skills = player.getSkills();
		for (int i = 0; i < skills.size(); i++) {
			Skill skill = (Skill)skills.elementAt(i);
			skillList.addItem(skill);
		}

		// 将skillList添加到当前界面
		addWidget(skillList);

		// 计算内容区域的起始y坐标
		int contentY = (0 + skillList.height);
		addDivider(contentY);
		// 计算详情面板的起始y坐标
		int detailY = contentY + PageLayout.spacing;
		// 初始化详情面板的位置和大小
		detailPanel.initLayout(3, detailY, width - 6, 51);
		detailPanel.visible = true;
		// 将详情面板添加到当前界面
		this.addWidget(detailPanel);

		// 更新详情面板的内容
		this.updateDetail();
	}

	// 退出界面时的回调方法
	public final void onExit() {
		// 释放detailPanel和skillList
		detailPanel.release();
		detailPanel = null;
		skillList.dispose();
		skillList = null;
	}

	// 绘制界面的回调方法
	public final void paint(Graphics g, int x, int y) {
		// 绘制渐变背景
		Panel.drawGradient(g, Colors.gradientColors[0], Colors.gradientColors[1], x, y, width, height);
		// 绘制小部件
		super.paintChildren(g, x, y);
		// 绘制叠加层
		paintOverlay(g, x, y);
	}

	// 获取当前选中的技能对象
	private Skill selectedItem() {
		if (skillList.size() == 0) {
			return null;
		}
		return (Skill)skillList.getSelected();
	}

	// 更新详情面板的内容
	private void updateDetail() {
		Skill item = selectedItem();
		if (item == null) {
			detailPanel.setItem(null);
			detailPanel.setText(null);
			return;
		}

		// Entry 1499 is matched by id, not by position, and gets text 161 in place of item
		// details.
		if (item.getItemId() == 1499) {
			// ID为1499的条目只显示固定文本
			detailPanel.setItem(null);
			detailPanel.setText(StringTable.get(161));
			return;
		}

		detailPanel.setItem(item);
	}

	// 处理按键事件
	public final boolean handleKey(int key, int held) {
		switch (key) {
			case Canvas.KEY_NUM2: // 上键
				skillList.moveUp();
				updateDetail();
				break;
			case Canvas.KEY_NUM8: // 下键
				skillList.moveDown();
				updateDetail();
				break;
			case Canvas.KEY_NUM5: // 确认键
				if (skillList.size() == 0) {
					break;
				}
				// 获取当前选中的技能对象
				Skill item = selectedItem();
				if (item == null) {
					break;
				}

				// 如果是ID为1499的条目，打开购买菜单
				if (item.getItemId() == 1499) {
					PurchaseMenu.purchaseItem(3, false);
				} else {
					// 否则，弹出操作菜单
					String[] options = {StringTable.get(53), StringTable.get(58)};
					// runLoop shows the box and its result is read only after it returns; in this
					// block only result 0 with option 53 chosen leads anywhere.
					TextChoiceBox textChoiceBox = new TextChoiceBox(options, 4, 1, true);
					textChoiceBox.runLoop();
					// 处理菜单的选择
					switch (textChoiceBox.getResult()) {
						case 0: {
							String text = textChoiceBox.getSelectedText();
							if (text.equals(StringTable.get(53))) {
								// Only a Usable can be bound to a key; other skills reach this
								// branch and do nothing.
								if (item != null && item instanceof Usable) {
									String[] keyOptions = {StringTable.get(0), "1", "3", "7", "9", "*", "#"};
									TextChoiceBox keyChoiceBox = new TextChoiceBox(keyOptions, 4, 1, true);
									keyChoiceBox.runLoop();
									switch (keyChoiceBox.getResult()) {
										case 0: {
											String keyText = keyChoiceBox.getSelectedText();
											if (keyText.equals(StringTable.get(0))) {
												WorldScreen.unbindObject(item);
											} else {
												// Index 0 is the unbind option, so key choices 1 to
												// 6 map to binding slots 0 to 5; picking "7" at
												// index 3 binds slot 2.
												WorldScreen.bindObject(keyChoiceBox.getSelected() - 1, item);
											}
											break;
										}
									}
								}
							}
							break;
						}
					}
				}
				break;
		}
		// Every key path returns false, including confirm.
		return false;
	}

}
