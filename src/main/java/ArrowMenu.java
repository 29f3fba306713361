/*
 * Shows a centred five-arrow direction picker and blocks until the player chooses. The constructor
 * loads a background and five arrow sprites. onKey moves the selection between the centre (0) and
 * left, up, right and down (1 to 4, matching where onPaint draws each arrow). onPaint draws the
 * selected arrow and advances the animations. pollChoice pushes the menu onto the canvas, polls
 * keys in a loop and returns the byte from codes at the chosen index, or -3 for the right soft
 * key, so codes must cover indices 0 to 4.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArrowMenu extends Widget{

/**
 * When true, onPaint also animates the centre arrow; the four side arrows are animated in every
 * case.
 */
public boolean blinking;
  private Image background;
  private Sprite[] arrows;
  private String[] labels;
  private int selected;
  private boolean arrowVisible;
 /**
  * Return values indexed by selection: 0 centre, 1 left, 2 up, 3 right, 4 down.
  */
 private byte[] codes;
  private long lastFrameTime;

  /**
   * 方向按键处理
   * @param key int 按键值
   */
  public final void onKey(int key){
	// Key 1 selects up, 2 down, 4 left and 8 right. Pressing the direction opposite to the current
	// one returns to the centre, and pressing the current one again changes nothing. For example,
	// from down (4), key 1 gives the centre 0, and a second key 1 gives up 2. Other keys leave the
	// selection alone.
	if(this.checkKeyRepeat(key))return;
    if (key == 1) {
      this.arrowVisible = true;
      if (this.selected == 1 || this.selected == 0 || this.selected == 3) {
        this.selected = 2;
      }
      else  if (this.selected == 4) {
        this.selected = 0;
      }
	}else
    if (key== 2) {
       this.arrowVisible = true;
      if (this.selected == 1 || this.selected == 0 || this.selected == 3) {
        this.selected = 4;
      }
      else  if (this.selected == 2) {
        this.selected = 0;
      }
      }
	  else
    if (key== 4) {
     this.arrowVisible = true;
      if (this.selected == 2 || this.selected == 0 || this.selected == 4) {
        this.selected = 1;
      }
      else if (this.selected == 3) {
        this.selected = 0;
      }
      }
	  else
    if (key == 8 ) {
       this.arrowVisible = true;
      if (this.selected == 2 || this.selected == 0 || this.selected == 4) {
        this.selected = 3;
      }
      else  if (this.selected == 1) {
        this.selected = 0;
      }
      }
	  else
    return;

  }

  /**
   *  创建方向菜单
   */
  public ArrowMenu(String title, String[] items, byte[] codes, GameCanvas host) {
    background = null;
    selected = 0;
    arrowVisible = true;
    blinking = false;
    try {
      // The arrow sprites image0 to image4 are fetched before "warmenu" is removed from both
      // sprite caches, so the menu keeps only its own references.
      Sprite.loadSprite("warmenu", null, false);
      this.background = Sprite.getSprite("warmenu", false).toImage();
      this.arrows = new Sprite[5];
        for (int i=0;i<=4;i++ ) {
          arrows[i]=Sprite.getSprite("image"+i,false);
        }
        Sprite.spriteCache.remove("warmenu");
        Sprite.sprites.remove("warmenu");
      // If loading throws, the size is never set, and the menu is still centred below with
      // whatever width and height it already had.
      this.setSize(background.getWidth(),background.getHeight());
    }
    catch (Exception ex2) {
      ex2.printStackTrace();
    }

    // Centres the menu; for a 240-wide screen and a 176-wide background, posX is (240 - 176) >> 1
    // = 32.
    this.setPosition( (GameCanvas.getScreenWidth() - this.width) >> 1,
                     (GameCanvas.getScreenHeight() - this.height) >> 1);
    String title_Input = null;
    if (title_Input != null) {
      Vector tempVec = new Vector();

      GameCanvas.wrapText(tempVec, title_Input,
                          this.width - Widget.paddingX - 2);
      labels = new String[tempVec.size()];
      tempVec.copyInto(labels);

    }
    else {
      labels = new String[0];
    }

    this.codes = codes;


  }

/**
 * 触屏处理，不做响应
 */
  public final boolean onPointer(int x,int y){

	  if( x >= this.posX && x <= this.posX+this.width ){

	  }
	  return false;
  }
  /**
 * 绘制方法，把所有对象加载到手机屏幕上
 */
  public final void onPaint(Graphics g) {
    // VCENTER anchoring makes posY the background's vertical middle, so the arrow offsets below
    // are measured from that line.
    g.drawImage(background, posX, posY, Graphics.VCENTER | Graphics.LEFT);
    // One arrow height minus one is the grid step. Left sits at posX; centre, up and down are one
    // step right; right is two steps right. Up and down sit one step above and below the centre
    // row.
    int width=arrows[0].toImage().getHeight()-1;

    if (arrowVisible) {
      switch (selected) {
        case 0:
          arrows[0].paint(posX+width,posY-14,g);
          break;
        case 1:
          arrows[1].paint(posX,posY-14,g);
          break;
        case 2:
          arrows[2].paint(posX+width,posY-14-width,g);
          break;
        case 3:
          arrows[3].paint(posX+width+width,posY-14,g);
          break;
        case 4:
          arrows[4].paint(posX+width,posY-14+width,g);
          break;
      }
    }
    long currentTime;
    // Frames advance at most once per 80 ms, however often paint runs.
    if ( ( (currentTime = System.currentTimeMillis()) - lastFrameTime) >= 80L) {
      lastFrameTime = currentTime;
      if (blinking) {
        arrows[0].nextFrame();
      }
      arrows[1].nextFrame();
      arrows[2].nextFrame();
      arrows[3].nextFrame();
      arrows[4].nextFrame();
    }
  }
  /**
   * 显示菜单并循环等待按键选择
   * @return  选中项对应的值，右软键返回-3
   */
  public final static byte pollChoice(ArrowMenu menu, GameCanvas gc) {
            int  keyCode;
            gc.pushWidget(menu);
            Graphics g=gc.getGraphics();
            // Soft key settings are read once; -1 disables the matching key in the checks below.
            byte softLeft=menu.getSoftKeyLeft();
            byte softRight=menu.getSoftKeyRight();
            gc.getScene().paint(g);
                while (true) {
                    keyCode = gc.pollKey();
                    // Number keys 1, 3, 9 and 7 choose left, up, right and down directly without
                    // moving the selection, and each of these paths dismisses the menu first.
                    if (keyCode == Canvas.KEY_NUM1) {
                        gc.dismiss();
                        return menu.codes[1];
                    }
                    if (keyCode == Canvas.KEY_NUM3) {
                        gc.dismiss();
                        return menu.codes[2];
                    }
                    if (keyCode == Canvas.KEY_NUM7) {
                        gc.dismiss();
                        return menu.codes[4];
                    }
                    if (keyCode == Canvas.KEY_NUM9) {
                        gc.dismiss();
                        return menu.codes[3];
                    }
                    if (softLeft != -1 && (keyCode == 32 || keyCode == 16)) {
                        // 确定
                        gc.dismiss();
                        // Confirm returns the code for the highlighted arrow, or -1 when no codes
                        // were given.
                        return (menu.codes!=null && menu.codes.length > 0)? menu.codes[menu.selected] : -1;
                    }
                    if (softRight != -1 && keyCode == 64) {
                        gc.dismiss();
                        return -3;
                    }
                    // Any other key is treated as a direction; the frame is then flushed and the
                    // loop pauses 30 ms before polling again.
                    menu.onKey(keyCode);
                            gc.flushFrame();
                            try {
                                Thread.sleep(30);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                }
   }

}
