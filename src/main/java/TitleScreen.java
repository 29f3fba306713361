/*
 * Runs the title scene: a title picture with a list box that slides open and then offers five
 * options. enter loads images, sprites and music and sets state 0, and each paint call narrows
 * scrollOffset until the box is fully open, then sets state 2. onKey acts only in state 2, moving
 * the cursor and running the chosen option: new game, load a save slot, a system options popup, an
 * information text, or exit. The options popup reports back through onSelect or onCancel, which
 * close it and restore the soft keys. pause and resume pause and restore sound.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen implements ActionListener, Screen {
	private GameCanvas host;
	/**
	 * 列表选项图片
	 */
	private Image[] listFrames;
	/**
	 * 图片相关成员变量
	 */
	private Image titleImage;
	private Image listLeft;
	private Image listRight;
	private Image listCenter;
	private int scrollOffset; //用于实现开始时的展开效果
	/**
	 * Pixels the box opens per paint, so a 200-wide list image takes 100 paints to open fully.
	 */
	private int scrollStep=2; //展开的步长
	private Sprite arrowUpSprite;
	private Sprite arrowDownSprite;


	private int screenWidth; //当前手机屏幕宽度
	private int screenHeight; 
	/**
	 * The open system options popup, or null; onSelect and onCancel compare the sender with it.
	 */
	private ItemMenu popup; //选择菜单
	private Graphics graphics; 

	/**
	 * 动画效果
	 */
	private int animTick1;
	private int animTick2;

	private String copyright = "© 星海游戏 2009 ";

	/**
	 * Cycles 0 to 16 in onKey, and paint shows the arrows while it is below 8.
	 */
	private int blink; 
	private int pulse; 
	/**
	 * 0：列表展开中 2：列表已展开
	 */
	private byte state;

	/**
	 * 选项取值数组
	 */
	private byte[] codes;

	/**
	 * 选项数量
	 */
	private int optionCount;
	/**
	 * 界面是否暂停
	 */
	private boolean paused;

	public final void resume() {
		 if (!paused) {
			 return;
		 }
		 // The graphics context is fetched again on resume.
		 graphics = host.getGraphics();
		 // Sound resumes only when bit 0 of profile[0] is set, whereas pause stops it without
		 // checking.
		 if ((GameScreen.profile[0] & 1) != 0) {
			 SoundPlayer.resume();
		 }
		 paused = false;
	}
	public final void pause() {
		 if (paused) {
			 return;
		 }
		 SoundPlayer.pause();
		 paused = true;
	}

  /**
   * 列表框中选择的菜单项
   */
  private static int cursor;

	public final void enter(GameCanvas host) {
		this.host = host;
		graphics = host.getGraphics();
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		host.resetBuffer();
		
		try {
			Sprite.loadSprite("title", null, false);
			listFrames = new Image[5];
			for (int i=0;i<=4;i++) {
				listFrames[i]=Sprite.getSprite("list"+i,false).toImage();
			}
			listLeft = Sprite.getSprite("listleft", false).toImage();
		    listRight = Sprite.getSprite("listright", false).toImage();
		    listCenter = Sprite.getSprite("list", false).toImage();
		    // The box starts fully closed, and paint subtracts scrollStep from this width until it
		    // reaches 0.
		    scrollOffset = listCenter.getWidth();//调整动画效果实现列表框的动画
		    Sprite.loadSprite("arrowup", null, false);
		    this.arrowUpSprite = Sprite.getSprite("arrowup", false);
		    Sprite.loadSprite("arrowdown", null, false);
		    this.arrowDownSprite = Sprite.getSprite("arrowdown", false);
			// Option values equal their positions, so codes[cursor] is just cursor here.
			byte[] optionCodes = {0,1,2,3,4};
			codes = optionCodes;
			optionCount = codes.length;
			// cursor is static and outlives each screen. If any of the three slot names is not the
			// "无" literal (compared by reference), the cursor starts on option 1, the load entry.
			if (GameScreen.slotNames[0]!="无"||GameScreen.slotNames[1]!="无"||GameScreen.slotNames[2]!="无") cursor=1;
			titleImage = GameCanvas.loadImage( "/title.png" );
			state=0;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Title music is started after the try, so it is requested even if loading failed.
		GameScreen.setMusic((byte)0, (byte)-1);
		int listFrameWidth=listFrames[0].getWidth();
	}
	public final void activate() {
    //设置软键
    host.setSoftKeys((byte) 0,
                     (byte) -1);
	}
	public final void exit() {
		//Do clean up here
		titleImage = null;
		arrowUpSprite = null;
		arrowDownSprite = null;
		GameScreen.stopMusic( (byte)100);
		System.gc();
		try {
			Thread.sleep(20);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	public final boolean onPointer(int x, int y) {

		return false;
	}
	/**
	 * 键盘事件处理
	 * @param keyCode
	 */
	public final void onKey(int keyCode) {
      // Before the box is open, keys are ignored, but the counters below still advance and the
      // screen is repainted.
      if(state==2){

 	 if (keyCode == 1)
	 { //向上翻
            // Up and down wrap around: up from 0 goes to 4, and down from 4 goes to 0.
            if(--cursor < 0) cursor = optionCount - 1;
 	 }
 	 else if (keyCode == 2)
 	 { //向下翻
            if(++cursor >= optionCount) cursor = 0;
 	 }
 	 else if (keyCode == 16 || keyCode == 32)
 	 {
            byte keyValue = codes[cursor];
            switch(keyValue){
 		case 0://开始
                    // currentSlot -1 is set before switching to scene 4, as the load path also
                    // does when no save exists.
                    GameScreen.currentSlot =-1;
                    host.setScene((byte)4);
                break;
 		case 1:{//进度选择
                    // Flags for the three save slots are held in profile[1] to profile[3].
                    byte[]slotFlags={
                                          GameScreen.profile[1],
                                          GameScreen.profile[2],
                                          GameScreen.profile[3]
                    };
                    String[] slotNames=null;
                    //判断是否有已开启的进度，并设置对应的文字
                    for(int i=0;i<slotFlags.length;i++){
                         // The load menu opens only when at least one of the flags 1 to 3 is
                         // nonzero; otherwise a new game starts with currentSlot -1.
                         if(slotFlags[i]!=0){
                             slotNames =new String[]{
                            GameScreen.slotNames[0],
                            GameScreen.slotNames[1],
                            GameScreen.slotNames[2]};
                            break;
                         }
                     }
                     if(slotNames!=null){
                         ItemMenu menu = new ItemMenu(
                         this.screenWidth,
                            slotNames.length+1,
                                       "江湖进度",
                                       slotNames, //弹出项文本
                                       null, //弹出项提示
                                       null, //弹出项对应的按键值 null则用默认值
                                       this.host//GameCanvas
                        );
                         menu.setPosition(ItemMenu.originX,
                                (this.screenHeight >> 1) -
                                (menu.getHeight() >> 1));
                         menu.setSize(ItemMenu.menuWidth, menu.getHeight());
                         menu.setSoftKeys((byte)0,(byte)1);
                         // selectItem returns -1 on cancel, otherwise the row 0 to 2. A slot is
                         // loaded only when its flag is exactly 1, so picking row 1 needs
                         // profile[2] == 1; otherwise the title stays.
                         byte select = ItemMenu.selectItem(false, menu,host);
                         //判断所选进度是否已开启
                         if(select!=-1&&GameScreen.profile[select+1]==1){
                              GameScreen.currentSlot =select;
                              host.setScene((byte)4);
                         }
                    }else{
                       GameScreen.currentSlot =-1;
                       host.setScene((byte)4);
                    }
                break;}
 		case 2://系统选项弹层
                    byte[] flagGroup={0,1};
                    String[] names= new String[]{
                                    GameScreen.isSoundOn() ? "声音-已开" : "声音-已关"
                                    };
                    // The popup is pushed with this screen as its listener, so its result is
                    // handled later in onSelect or onCancel rather than here.
                    popup =new ItemMenu
                        (this.screenWidth,
                           flagGroup.length+1,
                           "系统选项",
                           names, //弹出项文本
                           null, //弹出项提示
                           flagGroup, //弹出项对应的按键值 null则用默认值
                           this.host//GameCanvas
                        );
                    popup.setPosition(ItemMenu.originX,
                                  (this.screenHeight >> 1) -
                                  (popup.getHeight() >> 1));
                    popup.setSize(ItemMenu.menuWidth,
                                  popup.getHeight());
                    popup.setListener(this);
                    popup.setSoftKeys((byte)0,(byte)1);
                    host.pushWidget(popup);
 		break;
 		case 3://显示游戏信息
                    //先清除弹出框
 		    host.clearDialogs();
 		    host.resetBuffer();
 		    host.showText("《蜀山心剑传》\n \n程序设计：阿明\n \n美术设计：小林\n \n游戏策划：老周\n \n© 星海游戏 2009\n \n云帆科技  \n客服电话：000-00000000 \n", 60L);
 		    host.setSoftKeys((byte)0,(byte)-1);
 		 break;
 		case 4://退出游戏
             // The app exits only when the confirmation popup returns true.
             if(StartupConfig.showPopupAt("你确定要退出游戏吗？", 3, (byte)0,(byte)1,(byte)0,host,true,ItemMenu.menuWidth,ItemMenu.menuHeight)){
                          try {
                             ( (GameMIDlet) host.getMidlet()).exitApp();
                             }
                           catch (Exception ex) {
                             ex.printStackTrace();
                         }
             }
 		break;
            }
 	 	}
         // Runs after every key handled while the box is open.
         host.clearDialogs();
      }
		this.animTick1--; //动画
		// Both tick counters count down and jump back to screenWidth once they reach -screenWidth.
		if (this.animTick1 <= -screenWidth) {
		    this.animTick1 = screenWidth;
                }
		  this.animTick2--; //动画
		if (this.animTick2 <= -screenWidth) {
		    this.animTick2 = screenWidth;
		}
		if (++blink > 16) {
		    blink = 0;
		}
		if (++pulse > 32) { //脉冲
		    pulse = 0;
		}

		// Every key press ends with a repaint, which is also where the opening animation moves.
		this.paint(graphics);
	}
	/**
	 * Only the options popup is handled, and events from other widgets are ignored.
	 */
	public final void onSelect(Widget sender) {
                // Menu was closed; check what was selected
                if (sender == popup)
                {
                    //处理系统选项
                    if (popup.getValue() == 0)
                    { //声音开关

                        // The current row is relabelled to the new sound setting.
                        if (GameScreen.isSoundOn())
                        {
                            GameScreen.applyAudio((byte)0, false);
                            popup.setItemName( "声音-已关", popup.getCursor());
                        }
                        else
                        {
                            GameScreen.applyAudio((byte)1, false);
                            popup.setItemName( "声音-已开", popup.getCursor());
                        }
                    }
                    else if (popup.getValue() == 1)
                    { //移动速度开关
                        // Fast is switched to mode 4 and slow to mode 8, and the row is relabelled
                        // to match.
                        if (GameScreen.isFastSpeed())
                        {
                            GameScreen.setSpeedMode((byte)4);
                            popup.setItemName( "移动速度-慢", popup.getCursor());
                        }
                        else
                        {
                            GameScreen.setSpeedMode((byte)8);
                            popup.setItemName( "移动速度-快", popup.getCursor());
                        }
                    }
                    // The popup closes after any choice, so each toggle takes one selection.
                    popup = null;
                    host.dismiss();
                    //先清除弹出框
                    host.clearDialogs();
                    host.setSoftKeys((byte)0, (byte) -1);
               }
	}
	public final void onCancel(Widget sender) {
	          if (sender == popup)
	         {
	             popup = null;
	             host.dismiss();
	             //先清除弹出框
	             host.clearDialogs();
	             host.setSoftKeys((byte)0, (byte) -1);
	          }
	}
	public final void onMenu(Widget sender) {
		// The menu key acts like a selection.
		this.onSelect(sender);
	}

  public final void paint(Graphics g) {
          // The passed Graphics is replaced by the host's, and the screen size is read again each
          // frame so the layout follows size changes.
          g = host.getGraphics();
          GameCanvas.screenWidth = ((Canvas)host).getWidth();
          GameCanvas.screenHeight = ((Canvas)host).getHeight();
          this.screenWidth = GameCanvas.screenWidth;
          this.screenHeight = GameCanvas.screenHeight;
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		          if (copyright != null){
      		         GameCanvas.drawText(this.copyright,
   		                             this.screenWidth >> 1,
                                             this.screenHeight -
                                             GameCanvas.fontHeight -
                                             2,
                                             0xffffff,
                                             0,
                                             Graphics.HCENTER | Graphics.TOP, g);
                    }

            boolean finished=true;
            // Each paint opens the box by scrollStep, and an odd width would step past zero, which
            // the clamp below turns into 0.
            if(scrollOffset != 0){
                scrollOffset -= this.scrollStep; //步长调整
            }
            if(scrollOffset <= 0) {
            	scrollOffset = 0;
            	// Once the box is fully open, the clip covers the whole screen again.
            	g.setClip(0, 0, this.screenWidth, this.screenHeight);
            } else {
               finished = false;
            }
            //如果正在伸展
            if(!finished){
                // The clip and the two edge images sit at the centre plus or minus (W/2 -
                // offset/2), where W is the width of listCenter. With a 240-wide screen, W 200 and
                // offset 100, the clip runs from x 70 for 100 pixels, and the edges are at 70 and
                // 170.
                g.setClip((this.screenWidth>>1)-((this.listCenter.getWidth()>>1)-(this.scrollOffset>>1)),
                screenHeight - this.listFrames[0].getHeight()-56, this.listCenter.getWidth()-this.scrollOffset,this.listCenter.getHeight());
                // Anchor 17 is HCENTER | TOP, so the image is centred horizontally on the screen.
                g.drawImage(this.listCenter,
                this.screenWidth>>1,
                screenHeight - this.listFrames[0].getHeight()-56,
                  17);
                g.drawImage(this.listLeft, (this.screenWidth>>1)-((this.listCenter.getWidth()>>1)-(this.scrollOffset>>1)), screenHeight - this.listFrames[0].getHeight()-56,
                        Graphics.LEFT | Graphics.TOP);
                g.drawImage(this.listRight, (this.screenWidth>>1)+((this.listCenter.getWidth()>>1)-(this.scrollOffset>>1)), screenHeight - this.listFrames[0].getHeight()-56,
                        Graphics.RIGHT | Graphics.TOP);

            }else{

    		 // These run on every paint once the box is open, not only the first time.
    		 state=2;
    		     host.clearDialogs();
    	  	   host.setSoftKeys((byte)0, (byte) -1);
            }
     // The open list is redrawn on each paint, and the frame for the current option is chosen by
     // cursor, which must stay within the five images.
     if(state==2){
         //绘制背景 并使用基准点进行定位
         g.drawImage(this.listCenter,
                this.screenWidth>>1,
                screenHeight - this.listFrames[0].getHeight()-56,
                  17);

               g.drawImage(this.listLeft, (this.screenWidth>>1)-(this.listCenter.getWidth()>>1), screenHeight - this.listFrames[0].getHeight()-56,
                        17);
                g.drawImage(this.listRight, (this.screenWidth>>1)+(this.listCenter.getWidth()>>1), screenHeight - this.listFrames[0].getHeight()-56,
                        17);
                g.drawImage(listFrames[cursor],
                this.screenWidth>>1,
                screenHeight - this.listFrames[0].getHeight()-50,//伸展后底边空出6像素
                  17);
               //在边框和背景中间绘制
               if(blink<8){
               // The arrows show in 8 of every 17 blink steps.
               this.arrowUpSprite.paint(this.screenWidth>>1, screenHeight - this.listFrames[0].getHeight()-56, g);
               this.arrowDownSprite.paint(this.screenWidth>>1, screenHeight - 48+this.listFrames[0].getHeight(), g);
                }
     }

	}
}
