/**
 * Maps a byte code to a Screen.
 */
public interface Layout {
	Screen getSprite(byte paramByte);
}
