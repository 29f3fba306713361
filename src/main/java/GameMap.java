/*
 * Holds a tile map as a grid of bytes plus tile images, draws the visible part with the actors on
 * it, animates tile slots and finds four-direction paths. The path constructor reads the map
 * resource through loadMap, which fills the sizes, tile images, animation tables and grid; the
 * constructor then caches each image height so draw can bottom-align tiles. draw renders from the
 * first tile and the sub-tile pixel offset last set by setCamera. A tile byte's low seven bits
 * select an image, and its sign bit marks a tile that findPath treats as blocked.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
    String name = "";

    int width;

    int height;

    /**
     * Indexed [row][column]. A value of 127 in the low seven bits means no image, and a negative
     * value means not walkable.
     */
    byte[][] tiles;

    private Image[] tileImages;

    /**
     * One frame list per animation, taken from consecutive tileImages slots starting at the
     * animated slot.
     */
    private Image[][] animFrames;

    private byte[][] animState;

    private GameScreen canvas;

    private int tileX;

    private int tileY;

    private int viewCols = 8;

    private int viewRows = 8;

    private int viewWidth;

    private int viewHeight;

    int pixelWidth;

    int pixelHeight;

    private DataInputStream reader;

    int lastImageIndex = -1;

    Image background;

    /**
     * Pixel height of each tile image, used by draw so that taller images extend upward from the
     * bottom of their row.
     */
    private byte[] tileHeights;

    public boolean shaking = false;

    public boolean redFlash = false;

    public boolean whiteFlash = false;

    public boolean darkened = false;

    /**
     * Pixel shift of the first visible tile from the view's top edge; it is zero or negative for a
     * non-negative camera position.
     */
    private int offsetY;

    private int offsetX;

    private long lastAnimTime;

    /**
     * Builds a blank map for the given background: 15 columns, rows from the screen height less
     * four, and a grid of zero bytes. The canvas argument is only read here for the screen height.
     */
    GameMap(byte id, GameScreen canvas) {
        super();
        background = GameCanvas.loadImage(new StringBuffer("/").append(id).append(".png")
                .toString());
        width = 15;
        height = (canvas.screenHeight / 16 - 4);
        viewCols = this.width;
        viewRows = height;
        tiles = new byte[height][width];
        pixelWidth = width << 4;
        pixelHeight = height << 4;
    }

    GameMap(String path, GameScreen canvas) {
        super();
        try {
            this.canvas = canvas;
            viewWidth = canvas.screenWidth;
            viewHeight = canvas.screenHeight;
            // Map resources live at /map/<path>.me; loadMap consumes and closes this stream.
            reader = new DataInputStream(canvas.getClass().getResourceAsStream(new StringBuffer("/map/").append(path).append(".me").toString()));
            loadMap();
            Image img = GameCanvas.loadImage("/map/92.png");
            // loadMap sizes tileImages one slot past the sheet tiles, so the last slot is free and
            // receives /map/92.png.
            int lastIndex = tileImages.length - 1;
            if ((tileImages != null) && (lastIndex < tileImages.length)) {
                tileImages[lastIndex] = img;
            }
            lastImageIndex = (tileImages.length - 1);
            pixelWidth = width << 4;
            pixelHeight = height << 4;
            tileHeights = new byte[tileImages.length];
            for (int i = 0; i < tileHeights.length; i++) {
                tileHeights[i] = (byte) tileImages[i].getHeight();
            }
            System.out.println(new StringBuffer("地图加载完毕:").append(width).append(" x ").append(height).toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void setTile(int x, int y, int id) {
        if ((x < 0) || (x >= width)) {
            return;
        }
        if ((y < 0) || (y >= height)) {
            return;
        }
        tiles[y][x] = (byte) id;
    }

    public final void setViewSize(int width, int height) {
        // One extra column and two extra rows cover partial tiles at the edges once the camera
        // offset is non-zero; for example, a 240-pixel width gives 16 columns.
        viewCols = (width / 16 + 1);
        viewRows = (height / 16 + 2);
    }

    /**
     * Drops the images and grids and asks for collection. The map cannot be drawn or searched
     * after this call.
     */
    public final void release() {
        background = null;
        tileImages = null;
        tiles = null;
        animFrames = null;
        animState = null;
        System.gc();
    }

    public final void setCamera(int posX, int posY) {
        canvas.offsetX = posX;
        canvas.offsetY = posY;
        // Worked example: posX 37 gives tileX 2 and offsetX 32 - 37 = -5, so drawing starts five
        // pixels left of the view. The raw position is also copied to the screen's offsetX and
        // offsetY.
        tileX = (posX / 16);
        tileY = (posY / 16);

        offsetX = ((tileX << 4) - posX);
        offsetY = ((tileY << 4) - posY);
    }

    public final boolean isInsideX(int x) {
        // True when a view of viewWidth pixels starting at x lies wholly inside the map's pixel
        // width.
        return (x >= 0) && (x + viewWidth <= pixelWidth);
    }

    public final boolean isInsideY(int y) {
        return (y >= 0) && (y + viewHeight <= pixelHeight);
    }

    public final void draw(Graphics g) {
        // The end is clamped to the map but the start is not. Rows or columns below zero are
        // skipped inside the loops, while px and py still advance.
        int endY = tileY + viewRows;
        if (endY > height) {
            endY = height;
        }
        int endX = tileX + viewCols;
        if (endX > width) {
            endX = width;
        }
        // py tracks the bottom edge of the current row, hence the extra 16.
        int py = offsetY + 16;
        for (int y = tileY; y < endY; y++) {
            if (y >= 0) {
                int px = offsetX;
                for (int x = tileX; x < endX; x++) {
                    if (x >= 0) {
                        byte tileIdx = tiles[y][x];
                        tileIdx = (byte) (tileIdx & 127);
                        // 127 marks an empty cell; tiles are drawn bottom-aligned to the row
                        if (tileIdx != 127) {
                            g.drawImage(tileImages[tileIdx], px, py - tileHeights[tileIdx], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    px += 16;
                }
                // A row's actors are drawn after that row's tiles and before the next row, so
                // lower rows overlap them. The clip is reset to the full view after each actor.
                for (int x = tileX; x < endX; x++) {
                    if (x >= 0) {
                        Actor sprite = Actor.grid[y][x];
                        if ((sprite != null) && (sprite.enabled)) {
                            sprite.draw(g);
                            g.setClip(0, 0, viewWidth, viewHeight);
                        }
                    }
                }
            }
            py += 16;
        }
        if (animFrames != null) {
            // All animations advance at most once per 80 ms. Each animation copies its current
            // frame into its tile slot, then steps the frame, wrapping to 0 at the frame count.
            long framePeriodMs = 80;
            long now = System.currentTimeMillis();
            if (now - lastAnimTime >= framePeriodMs) {
                int count = animFrames.length;
                for (int i = 0; i < count; i++) {
                    byte frame = animState[i][0];
                    tileImages[animState[i][2]] = animFrames[i][frame];
                    byte step = (byte) (frame + 1);
                    if (step >= animState[i][1]) {
                        step = 0;
                    }
                    animState[i][0] = step;
                }
                lastAnimTime = now;
            }
        }
    }

    // A* search over walkable tiles (non-negative tile bytes), four directions
    public final Vector findPath(int startX, int startY, int targetX, int targetY) {
        int x = 0;
        int y = 0;
        // Open and closed sets are keyed by (x << 16) + y. Segment is used with index as column,
        // line as row, startX as cost so far and width as estimate; endX is ranked as the total
        // and recomputed as startX + width on an improvement. Each step costs 10, and the estimate
        // is ten times the Manhattan distance.
        Hashtable open = new Hashtable();
        Hashtable closed = new Hashtable();
        Vector path = new Vector();

        Segment root = new Segment(this, startX, startY, 0, (Math.abs(targetX - startX) + Math.abs(targetY - startY)) * 10);
        addNode(root, open);

        boolean found = false;
        // pairs of (dy, dx): left, up, down, right
        byte[] neighbors = new byte[8];
        neighbors[1] = -1;
        neighbors[2] = -1;
        neighbors[3] = 0;
        neighbors[4] = 1;
        neighbors[6] = 0;
        neighbors[7] = 1;
        while (open.size() > 0) {
            Segment parent = lowestCostNode(open);
            open.remove(new Integer((parent.index << 16) + parent.line));
            addNode(parent, closed);
            // The search stops once the target has moved to closed. If open empties first, found
            // stays false and an empty path is returned.
            if ((parent.index == targetX) && (parent.line == targetY)) {
                found = true;
                break;
            }
            for (int i = 0; i < 8; i += 2) {
                y = parent.line + neighbors[i];
                if ((y >= 0) && (y < height)) {
                    x = parent.index + neighbors[(i + 1)];
                    if (((x == parent.index) && (y == parent.line))
                            || (x < 0) || (x >= width)) {
                        continue;
                    }
                    // Blocked tiles have the sign bit set.
                    if (tiles[y][x] < 0) {
                        continue;
                    }
                    if (getNode(x, y, closed) != null) {
                        continue;
                    }
                    Segment child = getNode(x, y, open);
                    if (child == null) {
                        int hCost = (Math.abs(targetX - x) + Math.abs(targetY - y)) * 10;
                        Segment newNode;
                        if ((x != parent.index) && (y != parent.line)) {
                            newNode = new Segment(this, x, y, parent.startX + 14, hCost);
                        } else {
                            newNode = new Segment(this, x, y, parent.startX + 10, hCost);
                        }
                        newNode.next = parent;
                        addNode(newNode, open);
                        continue;
                    }
                    // A neighbour that is already open is re-parented when reaching it through
                    // this node costs less.
                    int g = (child.index == parent.index) || (child.line == parent.line)
                            ? parent.startX + 10
                            : parent.startX + 14;
                    if (child.startX > g) {
                        child.startX = g;
                        child.next = parent;
                        child.endX = child.startX + child.width;
                    }
                }
            }
        }
        Vector result = new Vector();
        if (found) {
            // Walks the next links from the target back to the start; the copy loop below then
            // reverses them. The path therefore runs from start to target, both included, as
            // {column, row} byte pairs, and a start equal to the target gives one entry.
            Segment cur = getNode(targetX, targetY, closed);
            while (cur != null) {
                result.addElement(new byte[]{(byte) cur.index, (byte) cur.line});
                System.out.println(new StringBuffer(String.valueOf(cur.index)).append(",").append(cur.line).toString());
                cur = cur.next;
            }
        }
        for (int i = result.size() - 1; i >= 0; i--) {
            path.addElement(result.elementAt(i));
        }
        return path;
    }

    private static void addNode(Segment node, Hashtable table) {
        // The key stays unique for rows below 65536.
        Integer key = new Integer((node.index << 16) + node.line);
        table.put(key, node);
    }

    private static Segment getNode(int x, int y, Hashtable table) {
        Integer key = new Integer((x << 16) + y);
        return (Segment) table.get(key);
    }

    private static Segment lowestCostNode(Hashtable table) {
        // Linear scan for the lowest endX; on ties the node enumerated last wins because of the >=
        // test.
        Segment best = null;
        Enumeration values = table.elements();
        while (values.hasMoreElements()) {
            Segment node = (Segment) values.nextElement();
            if (best == null) {
                best = node;
            } else if (best.endX >= node.endX) {
                best = node;
            }
        }
        return best;
    }

    private void loadMap() throws IOException {
        // Header layout: one skipped byte, then width and height each stored minus one, two more
        // skipped bytes, then the sheet count and the total tile count, each passed through
        // ByteCodec.decode.
        reader.readByte();
        width = (ByteCodec.decode(reader.readByte()) + 1);
        height = (ByteCodec.decode(reader.readByte()) + 1);
        reader.readByte();
        reader.readByte();

        int segmentCount = ByteCodec.decode(reader.readByte());
        int totalTiles = ByteCodec.decode(reader.readByte());
        int writeOffset = 0;

        tileImages = new Image[totalTiles + 1];
        // Each sheet gives its tile size and an image name. Its slices are appended after the
        // previous sheet's, so tile ids run across sheets in file order.
        for (int i = 0; i < segmentCount; i++) {
            int tileW = ByteCodec.decode(reader.readByte());
            int tileH = ByteCodec.decode(reader.readByte());
            String fileName = reader.readUTF();
            Image sheet = GameCanvas.loadImage(new StringBuffer("/map/").append(fileName).append(".png").toString());
            Image[] tiles = GameCanvas.sliceImage(sheet, tileW, tileH);
            System.arraycopy(tiles, 0, tileImages, writeOffset, tiles.length);
            writeOffset += tiles.length;
        }
        // Animation entries are read as raw bytes rather than through ByteCodec.decode: a base
        // slot and a frame count, whose frames are the consecutive slots from the base.
        byte animationCount = reader.readByte();
        System.out.println(new StringBuffer("动态图数       ").append(animationCount).toString());
        if (animationCount > 0) {
            animFrames = new Image[animationCount][];
            animState = new byte[animationCount][3];
            for (int i = 0; i < animationCount; i++) {
                byte baseIndex = reader.readByte();
                byte frameCount = reader.readByte();
                // state: current frame, frame count, tile slot to update
                animState[i][0] = 0;
                animState[i][1] = frameCount;
                animState[i][2] = baseIndex;
                animFrames[i] = new Image[frameCount];
                for (int j = 0; j < frameCount; j++) {
                    animFrames[i][j] = tileImages[baseIndex + j];
                }
            }
        }
        // The grid follows as height rows of width raw bytes.
        tiles = new byte[height][width];
        for (int i = 0; i < height; i++) {
            reader.readFully(tiles[i]);
        }
        reader.close();
        reader = null;
    }
}
