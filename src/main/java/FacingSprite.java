/*
 * An actor that can turn to a given direction and later go back to what it was doing. faceToward
 * saves the direction, animation position, active flag and state before turning, and resetState
 * restores them, so the calls must come in that order. Both do nothing while enabled is false.
 */
import java.io.DataInputStream;

public final class FacingSprite extends Actor {

  public FacingSprite(final String uid, final int x, final byte y, final byte z,
                  final byte dir, final byte steps, final boolean type, final boolean block) {
    super(x, uid, y, z, dir, steps, (byte)1, true);
    active = type;
    moveSpeed = 2;
  }

  public final void readExtra(final DataInputStream dataInputStream) {
  }

    public final void faceToward(final int direction) {
      if (enabled) {
        int dataType = 0;
        // Directions are swapped in pairs: 0 gives 1, 1 gives 0, 2 gives 3 and 3 gives 2; any
        // other value gives 0.
        switch (direction) {
          case 0:
            dataType = 1;
            break;
          case 1:
            dataType = 0;
            break;
          case 2:
            dataType = 3;
            break;
          case 3:
            dataType = 2;
            break;
        }
        savedFacing = this.currentDir;
        savedCounter = currentAnim.getFrame();
        savedPhase = currentAnim.frameIndex;
        savedFlipped = active;
        savedFrame = state;
        setDirection(dataType);
        active = false;
        state = 0;
      }
  }

  public final void resetState() {
    if (enabled) {
      setDirection(savedFacing);
      currentAnim.setFrame( (byte)savedCounter);
      currentAnim.frameIndex = (byte)savedPhase;
      active = savedFlipped;
      state = savedFrame;
    }
  }


  private int savedFacing;
  private int savedCounter;
  private int savedPhase;
  private boolean savedFlipped;
  private byte savedFrame;
}
