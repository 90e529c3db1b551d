/*
 * Draws a scrolling map of square level nodes and portal bars, and lets the keypad move a
 * selection between neighbouring nodes. The constructor picks the start node from the level key
 * and snaps the view onto it. Each later move sets a new target through computeTarget, and
 * handleKey then steps the view toward that target on each call. paint reads the shared map tables
 * in AssetLoader, colours the start node on its own, and gives the selected node a raised look
 * whose depth is pressCount.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameCore;

/**
 * 
 * 表示一个节点网格界面，显示节点和它们之间的连接。
 */
public final class NodeGrid extends Panel {

	/**
	 * viewX/viewY is the map position, in pixels, of the panel's top-left corner, and
	 * targetX/targetY is where it is heading; they differ only while a move is animating.
	 */
	private int viewX = 0, viewY = 0;
	private int targetX = 0, targetY = 0;
	private int currentNode = 0;
	private int startNode = 0;
	private TextRenderer textRenderer = new TextRenderer(12);
	/**
	 * Grows by one for each settled key press, up to 2, and computeTarget resets it to 0; paint
	 * shifts the selected node by this many pixels.
	 */
	private int pressCount = 0;

	public NodeGrid(int levelKey, int x, int y, int width, int height) {
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
		currentNode = AssetLoader.getLevelForKey(levelKey);
		startNode = currentNode;
		// With no level for the key, the view stays at 0,0 and no font is set; computeTarget is
		// skipped because it would index mapNodes with -1.
		if (currentNode == -1) {
			return;
		}

		computeTarget();
		viewX = targetX;
		viewY = targetY;

		textRenderer.setFont(DrawUtil.defaultFont);
	}

	/**
	 * 计算新的目标节点。
	 */
	private void computeTarget() {
		int[] node = AssetLoader.mapNodes[currentNode];
		// Centres the view on the node's middle; map units are 11 pixels. width and height act as the
		// viewport size here.
		targetX = ((node[0] + node[2] / 2) * 11) - width / 2;
		// For node {4, 2, 3} and a 100 by 80 panel, node[2]/2 is 1, so targetX = 5*11 - 50 = 5 and
		// targetY = 3*11 - 40 = -7.
		targetY = ((node[1] + node[2] / 2) * 11) - height / 2;
		pressCount = 0;
	}

	/**
	 * 处理按键事件。
	 */
	public final boolean handleKey(int key, int held) {
		// The key itself is dropped here, so input waits until the view reaches its target.
		if (targetX != viewX || targetY != viewY) {
			// 如果正在移动，更新视图位置
			viewX = DrawUtil.approachStep(viewX, targetX, 1, 2);
			viewY = DrawUtil.approachStep(viewY, targetY, 1, 2);
			return false;
		}

		if (pressCount < 2) {
			pressCount++; // 选中节点的偏移随按键增加，最多为2
		}

		int prevNode = currentNode;

		// 移动当前节点根据按下的键
		int pos = -1;
		switch (key) {
			case Canvas.KEY_NUM2: // Up
				pos = 0;
				break;
			case Canvas.KEY_NUM8: // Down
				pos = 1;
				break;
			case Canvas.KEY_NUM4: // Left
				pos = 2;
				break;
			case Canvas.KEY_NUM6: // Right
				pos = 3;
				break;
			// Key code -7 is the only path that returns true.
			case -7: // Back
				return true;
		}

		// Each mapNeighbours row gives the neighbour node for up, down, left and right; -1 means
		// there is none. A grid with no level (-1) has no row, so arrows leave it as it is.
		if (pos != -1 && currentNode != -1 && AssetLoader.mapNeighbours[currentNode][pos] != -1) {
			currentNode = AssetLoader.mapNeighbours[currentNode][pos];
		}

		if (currentNode != prevNode) {
			computeTarget();
		}

		return false;
	}

	/**
	 * 绘制界面。
	 */
	public final void paint(Graphics g, int x, int y) {

		if (textRenderer == null) {
			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, this.width, height);
		int translateX = g.getTranslateX();
		int translateY = g.getTranslateY();
		// Translating by the negative of the current offset makes drawing use absolute
		// coordinates, which is why x and y are added to every position below.
		g.translate(-translateX, -translateY);

		g.setColor(Colors.cellColors[0]);
		g.fillRect(x, y, this.width, height);

		// 绘制门户
		int[][] nodes = AssetLoader.mapNodes;
		int[][] portals = AssetLoader.mapPortals;
		g.setColor(Colors.cellColors[1]);
		final int thickness = 3;
		for (int i = 0; i < portals.length; i++) {
			int portalX = (portals[i][0] * 11) - viewX + x;
			int portalY = (portals[i][1] * 11) - viewY + y;
			switch (portals[i][2]) {
				case 1:
					// Type 1 is a horizontal bar two cells plus 2 pixels long, centred on its cell
					// row with its top 11/2 - 3/2 = 4 pixels in; type 2 is the same bar turned
					// vertical, and other types draw nothing.
					g.fillRect(portalX - 1, portalY + (11 >> 1) - (thickness >> 1), 22 + 2, thickness);
					break;
				case 2:
					g.fillRect(portalX + (11 >> 1) - (thickness >> 1), portalY - 1, thickness, 22 + 2);
					break;
			}
		}

		// 绘制节点矩形
		for (int i = 0; i < nodes.length; i++) {
			// 计算第i个节点的左上角坐标
			int rectX = (nodes[i][0] * 11) - viewX + x;
			int rectY = (nodes[i][1] * 11) - viewY + y;
			// 计算第i个节点的宽度和高度
			int rectWidth = nodes[i][2] * 11;
			int rectHeight = rectWidth;

			// 如果当前节点是第i个节点，则使用不同的颜色填充矩形
			if (currentNode == i) {
				g.setColor(Colors.cellColors[2]);
				// The highlight is mostly covered by the shifted node drawn next, leaving a
				// pressCount-pixel strip on its top and left; at pressCount 0 it is hidden.
				g.fillRect(rectX, rectY, rectWidth, rectHeight);

				// 如果当前节点是第i个节点，则将矩形位置向右下角移动
				rectX += pressCount;
				rectY += pressCount;
			}

			// 如果开始节点是第i个节点，则使用不同的颜色填充矩形
			if (startNode == i) {
				g.setColor(Colors.cellColors[3]);
			} else {
				g.setColor(Colors.cellColors[4]);
			}

			// 填充矩形
			g.fillRect(rectX, rectY, rectWidth, rectHeight);

			// 绘制节点的名称
			String name = AssetLoader.mapNames[i];
			textRenderer.drawText(name, rectX + rectWidth / 2, rectY + rectHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		// The caller's clip is restored before the border and icon, so they are not cut to the
		// panel rectangle.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		Panel.drawFramedBorder(g, Colors.borderColors, x, y, this.width, height);
		Screen.drawIcon(g, 1, x + this.width, y + height, 40);
	}

	/**
	 * 清空渲染器。
	 */
	public final void pop() {
		// With the renderer gone, paint returns at once.
		textRenderer = null;
		super.pop();
	}

}
