/*
 * Runs the startup sequence in one tick: it loads the control and panel images, shows the splash
 * images, then loads strings, animations, UI images and game data while drawing a progress bar
 * from 5 to 100. It then clears the loading tip, repaints the screen stack and blocks in
 * showSelectMenu until a language is confirmed. Images and sizes set here, such as greenNumbers
 * and Panel.borderOffsetX, are read later by pages like BuyDialog.
 */
package unnamed;

import game.GameCore;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Screen {
    public LoadingScreen() {
        super(4);
    }

    
    /**
     * Shown in this order, each for 2 s on a white screen; a path whose image fails to load is
     * skipped.
     */
    private static String []splashImages = new String[] {
    	"/startup.png",
    	"/logo0.png",
	};
    
    /**
     * Nothing to paint: tick draws straight into GameCore.frameGraphics and flushes it itself.
     */
    public final void paint(Graphics graphics, int x, int y) {
    }

    public final boolean tick() {
        PakFile pakFile;
        
        
        //加图片
        if(GameCore.doubleBuffered)
        	GameCore.captureImage =  DrawUtil.loadImage ("/capture.png");
        
        // These control and panel images go into GameCore statics before the splash is shown.
        GameCore.stickImage =  DrawUtil.loadImage ("/botton_0.png");
        GameCore.fireButtonImage =  DrawUtil.loadImage ("/botton_1.png");
        GameCore.rightSoftKeyImage =  DrawUtil.loadImage ("/botton_2.png");
        GameCore.emptySlotImage =  DrawUtil.loadImage ("/botton_3.png");
        GameCore.leftSoftKeyImage =  DrawUtil.loadImage ("/botton_4.png");
        GameCore.leftPanelImage =  DrawUtil.loadImage ("/leftbg.png");
        GameCore.rightPanelImage =  DrawUtil.loadImage ("/rightbg.png");
        
        GameCore.overlayVisible = true;// 加载过一次纹理
        long startTime = System.currentTimeMillis();
        //显示logo
        Image image;
        for (int i = 0;i < splashImages.length; i++) {
			if((image =  DrawUtil.loadImage (splashImages[i])) != null){
				GameCore.frameGraphics.setColor(0xFFFFFF);
				GameCore.frameGraphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
				GameCore.frameGraphics.drawImage(image,GameCore.centerX, GameCore.centerY,Graphics.HCENTER | Graphics.VCENTER);
				
				// The capture image sits just below the first splash image, left-aligned with it
				// and 4 pixels below it.
				if(GameCore.doubleBuffered && i == 0 && GameCore.captureImage != null)
					GameCore.frameGraphics.drawImage(GameCore.captureImage, GameCore.centerX - (image.getWidth() >> 1), GameCore.centerY + (image.getHeight() >> 1)+4,Graphics.TOP | Graphics.LEFT);
				
				GameCore.instance.flushGraphics();
				DrawUtil.sleep(2000L);
			}
		}
        StringTable.load();
        
        // drawLoading takes the percentage to show, which rises from 5 to 100 across the steps
        // below.
        GameCore.drawLoading(5);
        AssetLoader.initialize();
        
        GameCore.loadTips();
        GameCore.drawLoading(10);
        
        AssetLoader.registerAnimation(Animation.load("f_1"));
        AssetLoader.registerAnimation(Animation.load("r_talk"));
        
        AssetLoader.registerAnimation(Animation.load("f_0"));
        AssetLoader.registerAnimation(Animation.load("f_2"));
        AssetLoader.registerAnimation(Animation.load("f_3"));
        AssetLoader.registerAnimation(Animation.load("f_4"));
        AssetLoader.registerAnimation(Animation.load("r_hit0"));
        AssetLoader.registerAnimation(Animation.load("r_debuffer"));

        GameCore.drawLoading(30);
        Panel.frameImage =  DrawUtil.loadImage ("/ui_bg.png");
       
        pakFile = PakFile.open ("/cache.pak");
        Panel.cornerImage = pakFile.getImage ("border.png");
        AssetLoader.arrowImage = pakFile.getImage ("arrow.png");
        AssetLoader.overlayImage = pakFile.getImage ("me.png");
        AssetLoader.shadowImage = pakFile.getImage ("in.png");
        AssetLoader.skinImage = pakFile.getImage ("r.png");
        AssetLoader.buttonImage = pakFile.getImage ("o.png");
        AssetLoader.comboImage = pakFile.getImage ("lian.png");
        AssetLoader.damageNumbers = pakFile.getImage ("num_damage.png");
        AssetLoader.critNumbers = pakFile.getImage ("num_crit.png");
        AssetLoader.fontImage = pakFile.getImage ("num57white.png");
        AssetLoader.whiteNumbers = pakFile.getImage ("num911white.png");
        AssetLoader.greenNumbers = pakFile.getImage ("num911green.png");
        AssetLoader.redNumbers = pakFile.getImage ("num911red.png");
        // The corner image's size becomes the border offset that pages such as BuyDialog add to
        // their drawing position.
        Panel.borderOffsetX = Panel.cornerImage.getWidth();
        Panel.borderOffsetY = Panel.cornerImage.getHeight();
        // Derives per-glyph widths from the sheet widths: the damage and crit sheets hold 10
        // glyphs, the font 20, and the white and green number sheets 21, so a 210 px green sheet
        // gives 10 px digits.
        AssetLoader.damageNumberWidth = AssetLoader.damageNumbers.getWidth() / 10;
        AssetLoader.critNumberWidth = AssetLoader.critNumbers.getWidth() / 10;
        AssetLoader.fontSize = AssetLoader.fontImage.getWidth() / 20;
        AssetLoader.whiteNumberWidth = AssetLoader.whiteNumbers.getWidth() / 21;
        AssetLoader.greenNumberWidth = AssetLoader.greenNumbers.getWidth() / 21;
        GameCore.drawLoading(40);
        

        AssetLoader.loadLocalData();
        GameCore.drawLoading(50);
        
        AssetLoader.loadFixedData();
        GameCore.drawLoading(60);
        AssetLoader.loadExtraData();
        GameCore.drawLoading(100);
        
        DrawUtil.sleep(1000L);
        long now = System.currentTimeMillis();
        // Sleeps for whatever remains of 2 s counted from startTime, which was taken before the
        // splash images were shown.
        DrawUtil.sleep(startTime + 2000L -  now);
        
        // Clearing the tip before the repaint takes the loading view off the screen before the
        // menu loop begins.
        GameCore.tip = null;
        Screen.paintStack(GameCore.frameGraphics);
        GameCore.instance.flushGraphics();
        // Returns only after the language menu has been confirmed with key 5.
        showSelectMenu();
        return true;
    }
    
    
    /**
     * This blocks in its own loop until key 5 confirms a language. Keys 4 and 6 step backward
     * and forward, wrapping at both ends.
     */
    public static void showSelectMenu(){
    	GameCore.touchActive = true;
    	GameCore.overlayVisible = true;
    	int w =100;
    	// Two rows of lineHeight+2 plus 6 px; with lineHeight 12 the box is 100 by 34, centred on
    	// screen.
    	int h = (DrawUtil.lineHeight + 2 ) * 2 + 6;
    	int x = (GameCore.screenWidth -w)/2;
    	int y = (GameCore.screenHeight -h)/2;
    	
    	int frame = 0;
    	int lang = AssetLoader.currentLanguage;
    	String title = AssetLoader.getLanguageName(lang);

    	Graphics g = GameCore.frameGraphics;

    	while(true){
    		frame = (frame + 1)%20;
    		
    		long t = System.currentTimeMillis();
    		int key = GameCore.takeKey();
    		switch(key){
			case Canvas.KEY_NUM4:
				// Adding the length before subtracting keeps the index non-negative: with 3
				// languages, key 4 steps 0 back to 2, and key 6 takes 2 forward to 0.
				lang = (lang + AssetLoader.languages.length -1)%AssetLoader.languages.length;
				title = AssetLoader.getLanguageName(lang);
				break;
			case Canvas.KEY_NUM6:
				lang = (lang + 1 + AssetLoader.languages.length)%AssetLoader.languages.length;
				title = AssetLoader.getLanguageName(lang);
				break;
			case Canvas.KEY_NUM5:
				AssetLoader.currentLanguage = lang;
				AssetLoader.applyLanguage(lang);
				GameCore.shareEnabled = true;
				return ;
    		}

    		// Draws the title row, then the gradient row with the language name, then the two
    		// arrows, and last the outer frame over both rows.
    		Panel.drawFramedBorder(g,Colors.titleColors,x,y + 3,w,DrawUtil.lineHeight * 2 + 4);
			TextDraw.drawText(g, Colors.textColor, Colors.outlineColor, StringTable.get(118), x+w/2, y + 3, Graphics.TOP | Graphics.HCENTER);
			Panel.drawGradient(g, Colors.fieldColors[0], Colors.fieldColors[1], x, y + 3+ DrawUtil.lineHeight + 2, w,  DrawUtil.lineHeight + 2);
			TextDraw.drawText(g, Colors.textColor, Colors.outlineColor, title, x+w/2, y + 3+ DrawUtil.lineHeight + 2, Graphics.TOP | Graphics.HCENTER);
			
			int textH = DrawUtil.lineHeight;
			int ly = y + 3+ textH + 2 + (textH  >> 1) + 1;
			int range = 5;
			
			// frame cycles through 0..19, so frame/4 moves each arrow outward by 0..4 px from its
			// rest position 5 px inside the edge.
			DrawUtil.drawWholeImage(g, AssetLoader.arrowImage, 0, x + 3 + range - frame / 4, ly, Graphics.VCENTER | Graphics.LEFT);
			DrawUtil.drawWholeImage(g, AssetLoader.arrowImage, 2, x+ w - 3- range + frame / 4, ly, Graphics.VCENTER | Graphics.RIGHT);

			Panel.drawFramedBorder(g, Colors.frameColors, x, y, w, h);
			
			GameCore.instance.flushGraphics();
			
			t = System.currentTimeMillis() -t;
			// Aims at 55 ms per frame with at least 5 ms of sleep: a 20 ms frame sleeps 35 ms, and
			// a 60 ms frame sleeps 5 ms.
			t = Math.max(5L, 50+5-t);
			DrawUtil.sleep(t);
    	}
    }
}
