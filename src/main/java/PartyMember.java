/*
 * A party actor built either from a saved stream or from a byte template. The template constructor
 * starts at level 1, takes tier from data[0] and reserves ten skill slots. It sets slot 0 to id +
 * 0x67 (id 2 gives 105) and slot 1 to 1, adds the skill in the last byte of data, and applies the
 * stat bonus from data.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class PartyMember
    extends Actor {
  public PartyMember(final DataInputStream stream,
                 final boolean flag) throws IOException {
    super(stream, (byte)0, flag);
  }

  public PartyMember(final byte id,
                 final String name,
                 final byte code,
                 final byte[] data,
                 final boolean flag) {
    super(id,
          name,
          code,
          (byte)0,
          (byte)0,
          (byte)0,
          (byte)0,
          flag);
    level = 1;
    tier = (data[0]);
    skills = new byte[10];
    setSkill(0, (byte)(id +
                       0x67));
      setSkill(1, (byte)1);
      addSkill(data[(data.length - 1)]);
      applyStatBonus(data);
  }

  public final void readExtra(final DataInputStream dataInputStream) throws IOException {
      super.read(dataInputStream);
  }
}
