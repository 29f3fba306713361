/*
 * Holds one skill's parameters and a static table of loaded skills keyed by id. loadSkills reads a
 * field list from the skill file for every positive id in an actor's skill array. addSkill parses
 * that list into a record and keeps the first record for each id. find, nameOf and damageOf look
 * records up in that table, and loadSprite and tick load and animate a record's effect sprite.
 */
import java.util.Hashtable;

public final class SkillData //技能数据类
{
   byte id;//当前技能id
   byte animType;//帧数
   byte cost; //消耗
   String title;//标题
   byte cooldown; //cd
   long durationMs; //持续时间
   short damage; //攻击力
   byte hitType; //攻击类型
   short range;//范围
   byte rangeType;//范围攻击的类型
   byte targetSide; // 0 the other side, 1 own side
   byte level; //级别
   byte flags; //标记
   byte lastFrame; //动作播放到第几帧算结束
   String imagePath; //图片路径
   Sprite sprite; //动作图
  private static Hashtable skills;
  private long lastTick;
  private static Hashtable spriteCache;

   /**
    * infos must hold at least 14 fields in this fixed order; a bad number makes the constructor
    * throw, and addSkill then stores nothing.
    */
   private SkillData(byte id,String[]infos)
  {
    this.id = id;
    this.title = infos[0];
    this.imagePath = infos[1];
    this.animType=Byte.parseByte(infos[2]);
    this.cooldown=Byte.parseByte(infos[3]);
    this.cost=Byte.parseByte(infos[4]);
    this.damage=Short.parseShort(infos[5]);
    this.hitType=Byte.parseByte(infos[6]);
    this.lastFrame=Byte.parseByte(infos[7]);
    this.level=Byte.parseByte(infos[8]);//级别
    this.targetSide=Byte.parseByte(infos[9]);
    this.range=Short.parseShort(infos[10]);
    this.rangeType=Byte.parseByte(infos[11]);
    // The field holds whole seconds, so "3" gives 3000 ms.
    this.durationMs=Byte.parseByte(infos[12])*1000;
    this.flags=Byte.parseByte(infos[13]);
  }

  final void tick() {
         long now = System.currentTimeMillis();
         // The first call only starts the clock, and frames then advance at most once every 80 ms;
         // a sprite must already be loaded.
         if (this.lastTick == 0) {
                    this.lastTick = now;
         }
         if ( (now - this.lastTick) >= 80) {
                    this.lastTick = now;
                    this.sprite.advanceFrame();
          }
  }
/**
 * 加载技能动画
 */
   final void loadSprite() {
      if (spriteCache == null) {
                    spriteCache = new Hashtable();
      }
      // For id 5 the pack is "ef5" and the sprite taken from it is "ef5_0"; only skills with
      // hitType 1 or a nonzero rangeType get one.
      String imagePath = "ef" + this.id;
      //满足条件时才加载图片
      if(this.hitType==1||this.rangeType!=0){
          Sprite.loadSprite(imagePath, spriteCache, false);
          this.sprite =(Sprite)this.spriteCache.get(imagePath+"_0");
      }
      // lastFrame -1 means "end at the last animation frame"; with no animation loaded it stays -1.
      if (this.lastFrame == -1 && sprite != null) {
               this.lastFrame = (byte) (sprite.animCount - 1);
      }
      System.out.println("get sprite: " + imagePath +
                         (this.sprite != null ? " ok!" : " false!"));
      // The shared cache is emptied after each load, and the sprite stays reachable through this
      // record's field.
      spriteCache.clear();
   }

   /**
    * 清除技能数据
    */
   static void clearSkills() {
          if (skills != null) {
                    skills.clear();
                    skills = null;
          }
   }

   /**
    * Returns null when the file cannot be opened.
    */
   static ByteCodec openSkillFile() {
         try {
                    //打开技能文件
                  return new ByteCodec("/s.dat");
          }
         catch (Exception ex) {
                    ex.printStackTrace();
         }
      return null;
   }

   static void loadSkills(Actor sprite,ByteCodec codec) {
      byte[] skills = sprite.skills;
      for (int i = 0; i < skills.length; i++) {
          if (skills[i] > 0) { //加载技能
                 // Ids are looked up by their decimal text, so id 12 reads the fields keyed "12";
                 // ids of zero or below are skipped.
                 String[] infos = codec.readFields(skills[i] + "");
                 addSkill(skills[i], infos);
          }
       }
   }

  static void addSkill(byte id, final String[] infoList) {
    try {
      if (skills == null) {
        skills = new Hashtable();
      }
      Byte skillId = new Byte(id);
      // A repeated id keeps the record that is already stored.
      if (!skills.containsKey(skillId)) {
        SkillData data = new SkillData(id, infoList);
        skills.put(skillId, data);
      }
      else {
        System.out.println("skill " + id + " is in memory,not to load!");
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

   static SkillData find(byte skillId) {
       // Id 0 means no skill. The table is created only by addSkill, so lookups need at least one
       // skill added first.
       if (skillId == 0) {
            return null;
        }
      SkillData data = (SkillData) skills.get(new Byte(skillId));
      return data;

   }
   /**
    * 取得名字
    * @param id byte
    * @return String
    */
   static String nameOf(byte id)
   {
       // The id must already be loaded, because the lookup result is used directly.
       return ((SkillData)SkillData.skills.get(new Byte(id))).title;
   }
   /**
    * 取得攻击力
    * @param id byte
    * @return String
    */
      static String damageOf(byte id)
      {
        SkillData data=((SkillData)SkillData.skills.get(new Byte(id)));
          return data.damage+"";
      }
}
