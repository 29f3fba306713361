/*
 * Shows the inventory as a row of three tab icons, an item list for the active tab and a wrapped
 * description of the highlighted item. Changing tab rebuilds the list from the owner's items: the
 * first icon lists category 0, the second categories 1 to 3, and the third categories 4 and 5. Up
 * and down move through the list and refresh the description, while left and right switch tabs.
 * useSelected asks which party member should use or equip the highlighted item, applies it and
 * rebuilds the list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BagPanel extends Widget { //背包类
   /**
    * 栏目图标
    */
    private Image[] tabIcons ;
    /**
     * 物品描述文本
     */
    private String[] lines;
   /**
    * 成员变量
    */
    private GameScreen owner;
    private ItemMenu menu;
    /**
     * 画布
     */
    private GameCanvas host;
    /**
     * Pixel height of the tab strip, and the item list starts this far below the panel origin;
     * with 35-pixel icons and paddingY 3 it is 35 + 2 + 1 + 6 = 44.
     */
    private int menuTop;
    /**
     * Highlighted icon, 0 to 2, while tab holds the value last passed to setTab, which is 4 when
     * the third icon is highlighted.
     */
    private int tabIndex;
    private int tab;
    public BagPanel(GameScreen owner, GameCanvas host, int width, int height) {
         tabIcons=GameCanvas.loadImages("/ie.png", 36, 35);//加载宽 36像素 高35像素的类型图片
         this.owner = owner;
         this.host = host;
         this.setSize(width, height);
         //计算栏目项菜单的开始高度
         //tabIcons[0].getHeight()图标高度 + 2像素边间距 ＋ 1像素的分隔线 ＋ 2边框宽度(高))
         this.menuTop = tabIcons[0].getHeight() + 2 + 1 +
                 (Widget.paddingY << 1);
        // tab is still 0 here, so the panel opens on category 0.
        setTab(tab);
    }


   /**
    * 处理栏目按钮发生变化时执行的方法 -- 将会呈现包裹和装备栏目，供玩家查看和使用物品
    * @param tabIndex int 节点角标
    */
    private void setTab(final int tabIndex) {//加载tab相应下的道具
        tab=tabIndex;
        Vector vecData = null;
        // Each collectItems call is handed the vector returned by the previous one, so several
        // categories end up in one list.
        if (tabIndex != 0&&tabIndex!=4) {
            vecData = this.owner.collectItems(vecData, (byte)1);
            vecData = this.owner.collectItems(vecData, (byte)2);
            vecData = this.owner.collectItems(vecData, (byte)3);
        }
        else if(tabIndex==4){
            vecData=this.owner.collectItems(vecData,(byte)4);
            vecData = this.owner.collectItems(vecData, (byte)5);
        }
        else
            vecData = this.owner.collectItems(vecData, (byte)0);
        // An empty list leaves menu null, which onKey, useSelected and onPaint check before using
        // it.
        if (vecData.size() > 0) {
            String[] names = this.owner.itemLabels(vecData);
            byte[] values = GameScreen.itemIds(vecData);
            menu=null;
            menu =new ItemMenu(this.width,4,null,names,null,values,this.host);//宽度，行数，标题，字符串数组，说明，选项对应的值
            // The list sits directly under the tab strip.
            menu.setPosition(ItemMenu.originX, ItemMenu.originY + menuTop);
            menu.hideFrame(false);
            // The description starts on the item the new menu highlights.
            this.loadItems(menu.getValue());//加载menu.getValue()的值相应的描述信息
        }
        else {
            menu = null;
        }
    }
    /**
     * 指针触屏
     * @param x 指针X坐标
     * @param y 指针Y坐标
     * @return 是否处理的布尔值
     */
    public final boolean onPointer(int x, int y) {
        return false;
    }
    /**
     * 读取相关项的描述
     * @param Value int
     */
    private void loadItems(int Value) {//动态加载道具的描述文本
    ItemData data=null;
             // An unknown id clears lines so onPaint draws no text; a known one is wrapped to the
             // panel width minus both paddings and 6 more pixels.
             if( (data=ItemData.get((byte)Value))!=null){
              Vector words = new Vector();
              GameCanvas.wrapText(words, data.description,
                                  width - (Widget.paddingX << 1) - 6);
              lines = null;
              lines = new String[words.size()];
              words.copyInto(lines);
            }
            else{
              lines=null;
            }
      }
    /**
     * 按键处理
     * @param key int
     */
    public final void onKey(int key) {//切换栏目或移动选项
        if (this.checkKeyRepeat(key))
            return;
         // Keys 3 and 9 are consumed without effect.
         if(key==Canvas.KEY_NUM3||key==Canvas.KEY_NUM9){
               return;
        }
        else if(key==1){//menu当前选项上移
             if(menu!=null){

              menu.onKey(key);

                // With a single item the highlight cannot move, so the description loaded by
                // setTab is kept.
                if(menu.getItemCount()>1){
                  loadItems(menu.getValue());//描述相应选项值的道具描述

                }

             }
        }
        else if(key==2){//menu当前选项下移
            if(menu!=null){
               menu.onKey(key);
               if(menu.getItemCount()>1){
                  loadItems(menu.getValue());//描述相应选项值的道具描述
               }
            }
        }
        else if(key==4){//往左移
           // Left stops at the first icon; moving from the third icon back to the second reloads
           // categories 1 to 3 through setTab(1).
           if (this.tabIndex <= 0) return;
           this.tabIndex--;
           setTab(this.tabIndex);
        }
        else if(key==8){//往右移
           if (this.tabIndex >= 2) return;
           this.tabIndex++;
           // The third icon maps to setTab(4), so tab becomes 4 while tabIndex is 2.
           if(this.tabIndex==2){
               setTab(4);
               return;
           }
           setTab(this.tabIndex);
        }
    }
    /**
     * 装备或使用
     */
    final void useSelected() {
        // Items on the third tab cannot be used or equipped here.
        if(tab==4)return;
        if( this.menu==null||this.menu.getItemCount()==0)return;
        String[] names = this.owner.getMemberNames();
        byte[] values = this.owner.getMemberIds();
        // Member names get a verb appended, use for tab 0 and equip for tabs 1 to 3; any other tab
        // returns without a popup.
        if (this.tab == 0) {
            for (int i = 0; i < this.owner.memberCount; i++)
                names[i] += "使用";
        }
        else if (this.tab == 1||this.tab == 3||this.tab == 2) {
            for (int i = 0; i < this.owner.memberCount; i++)
                names[i] += "装备";
        }
        else{
            return;
        }
        // This local menu shadows the field; this.menu still holds the item list whose value is
        // applied below.
        ItemMenu menu = new ItemMenu(this.width >> 1,3,null,names,null,values, this.host);
        menu.setSoftKeys((byte)0,(byte)1);
        byte choice = ItemMenu.selectItem(true, menu, this.host);
        // -1 means no member was picked; otherwise choice is a member id that slotOf turns into
        // the slot passed to equipItemTo.
        if (choice != -1) {
          owner.equipItemTo(owner.slotOf((byte)choice), (byte)this.menu.getValue());
        }
        // The list is rebuilt because using or equipping can change what the owner holds.
        setTab(this.tab);
    }

  /**
   * 绘图
   * @param g Graphics
   */
  public final void onPaint(Graphics g) {
      //绘制视图背景
      g.setColor(0);
      // The background fill leaves out posX and posY, while the frames and icons below add them.
      g.fillRect(ItemMenu.originX, ItemMenu.originY, this.width, this.height);
       //绘制视图边框
      Widget.drawFrame(ItemMenu.originX + this.posX,
                       ItemMenu.originY + this.posY,
                       this.width, this.menuTop, g);
      int posX,posY;
      //绘制当前选中的标签
      for (int i = 0; i < 3; i++) {
        // Icons are spaced by their width plus 2, so with 36-pixel icons the second starts 38 and
        // the third 76 pixels after the first.
        posX = ( (ItemMenu.originX + this.posX + Widget.paddingX) + 2 +
                i * (this.tabIcons[i].getWidth() + 2));
        posY = (ItemMenu.originY + this.posY + Widget.paddingY) + 2;
        if (this.tabIndex == i) {
          g.setColor(0xcccccc);
          g.fillRect(posX, posY, this.tabIcons[i].getWidth(),
                     this.tabIcons[i].getHeight());
        }
        g.drawImage(this.tabIcons[i], posX, posY, Graphics.TOP | Graphics.LEFT);

      }
      //绘制当前的菜单项
      if (this.menu != null) {
        menu.onPaint(g);
        posX = ItemMenu.originX + this.posX;
        // The description frame fills the space left below the tab strip and the list.
        posY = ItemMenu.originY + this.menuTop + menu.getHeight();
        Widget.drawFrame(posX,
                         posY,
                         this.width,
                         this.height - this.menuTop - menu.getHeight(),
                         g);
        if (lines != null && lines.length > 0) { //说明lines的循环长度由制定一个物品时的说明决定
          g.setColor(0);
          for (int i = 0; i < lines.length; i++) {
            // Description lines are spaced fontHeight + 1 apart.
            g.drawString(lines[i],
                         posX + Widget.paddingX + 1,
                         posY + i * (GameCanvas.fontHeight + 1) +
                         Widget.paddingY + 1,
                         Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      else {
        // With no items, a single empty frame covers everything below the tab strip.
        Widget.drawFrame(this.posX + ItemMenu.originX, ItemMenu.originY + this.menuTop,
                         this.width, this.height - this.menuTop, g);

      }
  }
}
