/*
 * Runs the title menu, which shows one entry at a time in a gradient band. Left and right keys
 * cycle through a static list of entries whose labels come from StringTable. Each tick consumes
 * one key; confirm runs the chosen entry's screen or panel in its own blocking loop, and the tick
 * then paints and flushes a frame. push loads purchase state, the title image and the version
 * string, and starts music before the first tick. tick returns true only after the entry that
 * calls Launcher with mode 1.
 */
package unnamed;

import game.GameCore;
import game.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TitleScreen extends Screen
{


	public TitleScreen()
	{
		super(2);
	}

	public final void paint( Graphics g, int x, int y )
	{
		int textY;
		int deltaB;
		int deltaG;
		int deltaR;
		int previousClipX;
		int previousClipY;
		int previousClipWidth;
		int previousClipHeight;

		// The caller's clip is saved here and restored at the end, so clipping to the full screen
		// does not carry over.
		previousClipX = g.getClipX();
		previousClipY = g.getClipY();
		previousClipWidth = g.getClipWidth();
		previousClipHeight = g.getClipHeight();
		g.setClip(x, y, GameCore.screenWidth, GameCore.screenHeight);
		DrawUtil.fillRectColor( g, 0x0, 0, 0, GameCore.screenWidth, GameCore.screenHeight );

		if (titleImage != null)
		{
			g.drawImage( titleImage, GameCore.centerX, GameCore.centerY, Graphics.HCENTER | Graphics.VCENTER );
		}


		// Gradient band behind the selected menu item
		int bandY = menuY - lineHeight / 2;
		int bandWidth = GameCore.screenWidth;
		int bandHeight = lineHeight;
		int bandX = 0;
		int endColor = 0x120906;
		int startColor = 0x4C0807;
		if (bandHeight != 0)
		{


			// Per-row steps are in hundredths of a colour unit. Across the band, red falls 58,
			// green rises 1 and blue falls 1, taking 0x4C0807 to 0x120906; e.g. height 14 gives
			// deltaR -414.
			deltaR = -5800 / bandHeight;
			deltaG = 100 / bandHeight;
			deltaB = -100 / bandHeight;
			int color = startColor;

			// Draws bandHeight + 1 lines. Each new colour is computed from the row just drawn, so
			// rows 0 and 1 both use startColor. Division truncates: height 14 at row 7 gives red
			// 76 - 28 = 48.
			for (int row = 0; row <= bandHeight; row++)
			{
				g.setColor(color);
				g.drawLine(bandX, bandY + row, bandX + bandWidth, bandY + row);
				// Once the colour equals endColor it is no longer recomputed. Each channel is
				// clamped to 0..255 before repacking.
				if (color != endColor)
				{
					int red;
					int green;
					int blue;

					if ((red = 0x4C + row * deltaR / 100) > 0xFF)
					{
						red = 0xFF;
					}
					else if (red < 0)
					{
						red = 0;
					}

					if ((green = 0x08 + row * deltaG / 100) > 0xFF)
					{
						green = 0xFF;
					}
					else if (green < 0)
					{
						green = 0;
					}

					if ((blue = 0x07 + row * deltaB / 100) > 0xFF)
					{
						blue = 0xFF;
					}
					else if (blue < 0)
					{
						blue = 0;
					}

					color = red << 16 | green << 8 | blue;
				}
			}
		}


		g.setColor( 0xFDECC1 );
		// The entry's top sits half a line above menuY, inside the band.
		g.drawString( menuItems[selectedIndex], GameCore.centerX, menuY - lineHeight / 2, Graphics.HCENTER | Graphics.TOP );

		if (AssetLoader.arrowImage != null)
		{
			// animTick cycles 0..19; divided by 5 it pushes each arrow 0..3 pixels outward from 60
			// pixels either side of centre.
			animTick = (animTick + 1) % 20;
			DrawUtil.drawWholeImage( g, AssetLoader.arrowImage, Sprite.TRANS_NONE, GameCore.centerX - 60 - animTick / 5, menuY, Graphics.HCENTER | Graphics.VCENTER );
			DrawUtil.drawWholeImage( g, AssetLoader.arrowImage, Sprite.TRANS_MIRROR, GameCore.centerX + 60 + animTick / 5, menuY, Graphics.HCENTER | Graphics.VCENTER );
		}

		textY = GameCore.screenHeight;
		TextDraw.drawText( g, 0x1D0709, 0xFFFFFF, "© 2010 示例游戏", GameCore.centerX, textY, Graphics.BOTTOM | Graphics.HCENTER );


// Draw title version
		TextDraw.drawText( g, 0x0, 0xFF0000, appVersion, 0, 0, Graphics.LEFT | Graphics.TOP );


		g.setClip( previousClipX, previousClipY, previousClipWidth, previousClipHeight );
	}

	public final void push()
	{
		super.push();

		PurchaseMenu.loadState();
		// loadState runs first so the flag read here reflects stored purchases.
		WorldScreen.highRes = PurchaseMenu.itemFourBought;

		GameCore.shareEnabled = true;
		GameCore.overlayVisible = true;
		GameCore.touchActive = true;
		titleImage = DrawUtil.loadImage( "/title.png" );
		// Replaces the initial version text with the MIDlet-Version property of the application
		// descriptor.
		appVersion = MainMIDlet.instance.getAppProperty( "MIDlet-Version" );
		AssetLoader.playMusic( 0, -1, AssetLoader.currentVolumeIndex );
	}

	public final boolean tick()
	{
		String selected;
		Screen world;
		int key;
		boolean closed;

		key = GameCore.takeKey();
		closed = false;
		switch (key)
		{
			case Canvas.KEY_NUM4: // 左
				// Wraps modulo the entry count: with seven entries, left from 0 gives 6 and right
				// from 6 gives 0.
				selectedIndex = (selectedIndex - 1 + menuItems.length) % menuItems.length;
				break;
			case Canvas.KEY_NUM6: // 右
				selectedIndex = (selectedIndex + 1 + menuItems.length) % menuItems.length;
				break;
			case Canvas.KEY_NUM5: // 确定
			case -6: // 确定
			{

				GameCore.overlayVisible = true;
				GameCore.touchActive = true;

				selected = menuItems[selectedIndex];
				// Entries are told apart by comparing labels with StringTable strings, so
				// menuItems and these lookups must come from the same table state.
				if (selected.equals(StringTable.get(125)))
				{
					world = new WorldScreen(2, 0, 24 );

					((WorldScreen)world).loadPlayer();
					// The title image is dropped while the world runs. reloadTitleImage then
					// reloads it, restarts music and rebuilds the menu.
					titleImage = null;
					world.runLoop();
					reloadTitleImage();
					break;
				}

				if (selected.equals(StringTable.get(126)))
				{
					world = new WorldScreen(1, 1, 1 );
					SaveState data;
					// With no save data, a popup is shown and the title stays up; the new world
					// object is discarded.
					if ((data = AssetLoader.loadGame()) == null)
					{
						StringBuffer sb;
						(sb = new StringBuffer()).append( StringTable.get( 0 ) );
						sb.append( StringTable.get( 0x74 ) );
						sb.append("! ");

						new MessagePopup(sb.toString(), 2000L).runLoop();
						break;
					}

					titleImage = null;
					((WorldScreen)world).restoreState( data );
					world.runLoop();
					reloadTitleImage();
					break;
				}

				if (selected.equals(StringTable.get(0x85)))
				{
					Launcher.mode = 1;
					Launcher.setPlatform( (byte) 2 );
					Launcher.launch( MainMIDlet.instance, GameCore.instance, "0125", GameCore.screenWidth, GameCore.screenHeight, -6, -7, "file://q.lk" );
					// This is the only entry that ends the title loop by returning true.
					closed = true;
					break;
				}

				if (selected.equals(StringTable.get(0x83)))
				{
					new LabelPanel( new TextBlock(StringTable.get(131), "武神传 \n示例游戏出品\n© 2010 示例游戏\n邮箱:\nsupport@mail.example\n电话:\n4000000000\n\n制作群:\n示例工作室\n项目负责:张三\n主引擎:李四,王五\n游戏策划:张三\n程序:王五,赵六\n人物动画:钱七,孙八,周九\n地图制作:周九,吴十\n技能效果:钱七,郑一\n游戏界面:冯二,周九\n游戏CG:冯二\n游戏音乐:陈甲(示例音乐工作室)\n质量监控:褚乙,卫丙\n"
					), 0, 0, GameCore.screenWidth, GameCore.screenHeight ).runLoop();
					break;
				}

				if (selected.equals(StringTable.get(0x82)))
				{
					String helpText = DrawUtil.readStringResource( "/help.dat" );
					// String.valueOf turns a null resource read into the text "null" before two
					// line breaks are appended.
					helpText = new StringBuffer(String.valueOf(helpText)).append( "\n\n" ).toString();

					new LabelPanel( new TextBlock(StringTable.get(0x82), helpText ), 0, 0, GameCore.screenWidth, GameCore.screenHeight ).runLoop();
					break;
				}

				if (selected.equals(StringTable.get(0x84)))
				{
					new LabelPanel( new OptionMenu(), 0, 0, GameCore.screenWidth, GameCore.screenHeight ).runLoop();
					buildMenu();
					break;
				}

				if( selected.equals( StringTable.get(129)) )
				{
					Launcher.setPlatform( (byte) 0 );
					// Unlike the Launcher entry above, this launch leaves closed false, so the
					// title keeps running.
					Launcher.launch( MainMIDlet.instance, GameCore.instance, "0125", appTitle, "10", GameCore.screenWidth, GameCore.screenHeight, -6, -7 );
				}

				break;

			}

		} // switch


		// A frame is painted and flushed on every tick, even when no key was pressed.
		paint( GameCore.frameGraphics, 0, 0 );
		GameCore.instance.flushGraphics();
		return closed;

	}

	private void reloadTitleImage()
	{
		titleImage = DrawUtil.loadImage( "/title.png" );
		AssetLoader.playMusic( 0, -1, AssetLoader.currentVolumeIndex );
		// The language may have changed in the game's system menu.
		buildMenu();
	}

// ------ FIELD ------

	private String appVersion;

	public static String appTitle;
	private Image titleImage;
	/**
	 * Index into menuItems; starts at 0, the first entry.
	 */
	private int selectedIndex;

	private int animTick;

	/**
	 * Centre line of the band; the initializer puts it at four fifths of the screen height, e.g.
	 * 256 on a 320-pixel screen.
	 */
	private int menuY;
	private int lineHeight;

	/**
	 * Static and shared by all instances; replaced whole by buildMenu.
	 */
	private static String[] menuItems;


	static
	{
		// appTitle is handed to Launcher by one of the menu entries in tick.
		appTitle = "武神传-洪荒战记";
		buildMenu();
	}

	/**
	 * The entries in the current language; the menu is rebuilt after the options page, where the
	 * language may change.
	 */
	private static void buildMenu()
	{
		menuItems = new String[]
			{
				StringTable.get( 126 ),
				StringTable.get( 125 ),
				StringTable.get( 132 ),
				StringTable.get( 129 ),
				StringTable.get( 130 ),
				StringTable.get( 131 ),
				StringTable.get( 0x85 ),
			};


	}

{
// The literal text "null" is shown as the version until push replaces it.
appVersion = "null";
titleImage = null;
selectedIndex = 0;
animTick = 0;

menuY=( GameCore.screenHeight << 2 ) / 5;
// Band height: the font's line height plus 2 pixels.
lineHeight = DrawUtil.lineHeight + 2;

}

}
