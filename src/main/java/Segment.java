/**
 * Horizontal run with an index, a line, a start and a width; endX caches start plus width, and
 * next chains runs together.
 */
final class Segment {
	int startX;
	int width;
	int endX;
	int index;
	int line;
	Segment next;

	public Segment(GameMap map, int index, int line, int startX, int width) {
		this.index = index;
		this.line = line;
		this.startX = startX;
		this.width = width;
		this.endX = this.startX + this.width;
	}
}
