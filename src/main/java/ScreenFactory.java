/**
 * Turns a scene id into the Screen that shows that scene.
 */
public interface ScreenFactory {
	Screen createScreen(byte sceneId);
}
