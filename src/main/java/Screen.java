import javax.microedition.lcdui.Graphics;

//界面接口 该接口的不同实现代表游戏中不同的场景
public interface Screen {
  /**
   * Called on entry to the screen; it loads resources.
   */
  void enter(GameCanvas host);//进入

  /**
   * Sets the soft key labels when the screen becomes active.
   */
  void activate();//激活时软按钮相应文字设置

  void exit();//出界面

  void onKey(int key);//按键

  boolean onPointer(int x,int y);//触屏

  void paint(Graphics g);//绘制

  void pause();//暂停

  void resume();//解除暂停
}
