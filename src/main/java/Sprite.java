/*
 * Keeps animated sprites as images plus per-image frame tables and animations made of parts, each
 * part naming an image, a frame record, a draw offset and a transform code. Sprites come either
 * from a /sprite .dat file, whose images and frame tables come from .bin files, or from one PNG
 * laid out by a fixed pattern. Static hashtables cache sprites, images and tables so later lookups
 * reuse them. Callers set or step frameIndex, then paint draws the parts of that animation entry
 * or toImage renders them into an image; clearCache empties every cache.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	/**
	 * sprites marks .dat names already read into the shared cache, with an empty string as value;
	 * spriteCache maps sprite names, or name_index for PNG-built sprites, to Sprite objects.
	 */
	public static Hashtable sprites = new Hashtable(), spriteCache = new Hashtable();

	/**
	 * imageCache holds decoded images keyed by PNG base name or .bin file name; pixelCache holds
	 * the frame tables read from those .bin files.
	 */
	static Hashtable imageCache = new Hashtable(), pixelCache = new Hashtable();

	private Image[] images;

	/**
	 * One frame table per image, made of 4-byte records; paint passes the second byte as clip
	 * width and the first as clip height, then reads source x and y as unsigned bytes.
	 */
	private byte[][] frameData;

	/**
	 * animations[a] lists the parts of animation entry a; each part is 6 bytes: image index,
	 * record offset low byte, high byte, x offset, y offset, transform code.
	 */
	private byte[][][] animations;

	/**
	 * frameIndex selects the animation entry to draw; animCount is the entry count that nextFrame
	 * wraps at.
	 */
	public byte frameIndex, animCount;

	private Graphics bufferGraphics = null;

	Sprite() {
	}

	private Sprite(Image image, int i, byte type) {
		this.images = new Image[] { image };

		// Type 0 cuts three cells from row i of a grid with 16-wide, 32-tall cells; for i = 1 the
		// cells start at (0,32), (16,32) and (32,32). The four entries use records at offsets 0,
		// 4, 8, 4, giving a 0-1-2-1 cycle drawn at (-8,-32).
		if (type == 0) {
			this.frameData = new byte[1][12];
			for (int j = 0; j < 3; j++) {
				this.frameData[0][j << 2] = 32;
				this.frameData[0][(j << 2) + 1] = 16;
				this.frameData[0][(j << 2) + 2] = ByteCodec.toByte(16 * ((j + i * 3) % 3));
				this.frameData[0][(j << 2) + 3] = ByteCodec.toByte(32 * ((j + i * 3) / 3));
			}
			this.animations = new byte[][][] { new byte[][] { { 0, 0, 0, -8, -32, -1 } },
					new byte[][] { { 0, 4, 0, -8, -32, -1 } }, new byte[][] { { 0, 8, 0, -8, -32, -1 } },
					new byte[][] { { 0, 4, 0, -8, -32, -1 } } };
		} else if (type == 1) {
			int w = image.getWidth(), h = image.getHeight();
			this.frameData = new byte[][] { { (byte) h, (byte) w, 0, 0 } };
			int hw = w >> 1;

			if (i == 0)
				this.animations = new byte[][][] { new byte[][] { { 0, 0, 0, (byte) -hw, (byte) -h, -1 } },
						new byte[][] { { 0, 0, 0, (byte) -hw, (byte) (-h - 1), -1 } },
						new byte[][] { { 0, 0, 0, (byte) -hw, (byte) (-h - 2), -1 } },
						new byte[][] { { 0, 0, 0, (byte) -hw, (byte) (-h - 1), -1 } } };
			else if (i == 1)
				this.animations = new byte[][][] { new byte[][] { { 0, 0, 0, (byte) (-hw), (byte) -h, -1 } },
						new byte[][] { { 0, 0, 0, (byte) (-hw + 5), (byte) -h, -1 } },
						new byte[][] { { 0, 0, 0, (byte) (-hw + 10), (byte) -h, -1 } },
						new byte[][] { { 0, 0, 0, (byte) (-hw + 5), (byte) -h, -1 } } };
			else
				this.animations = new byte[][][] { new byte[][] { { 0, 0, 0, (byte) -hw, (byte) -h, -1 } },
						new byte[][] { { 0, 0, 0, (byte) (-hw - 5), (byte) -h, -1 } },
						new byte[][] { { 0, 0, 0, (byte) (-hw - 10), (byte) -h, -1 } },
						new byte[][] { { 0, 0, 0, (byte) (-hw - 5), (byte) -h, -1 } } };
		}

		// Both layouts define four entries, so animCount is 4.
		this.animCount = (byte) this.animations.length;
	}

	/**
	 * Used only by readSprites, which fills animations and then assigns images and frameData.
	 */
	private Sprite(String string, byte count) {
		this.animCount = count;
		this.animations = new byte[count][][];
	}

	public static Sprite getSprite(String name, boolean isCopy) {
		Sprite sprite = (Sprite) spriteCache.get(name);

		if (sprite == null) {
			System.out.println(new StringBuffer("sprite: ").append(name).append(" is null").toString());
		}

		// A copy shares the images, frame tables and animation arrays but has its own frameIndex
		// starting at 0, so several users can animate one cached sprite independently; a missing
		// sprite yields null either way.
		if (isCopy) {
			Sprite sp = sprite;
			if (sprite == null) {
				return null;
			}
			sprite = new Sprite();
			sprite.images = sp.images;
			sprite.frameData = sp.frameData;
			sprite.animations = sp.animations;
			sprite.animCount = sp.animCount;
		}
		return sprite;
	}

	public static Sprite createSprite(String name, int idx, byte type) {

		if (spriteCache.contains(name + "_" + idx))
			return (Sprite) spriteCache.get(name + "_" + idx);

		Image image;

		if (imageCache.contains(name))
			image = (Image) imageCache.get(name);
		else {
			image = GameCanvas.loadImage("/sprite/" + name + ".png");

			imageCache.put(name, image);
		}

		// Always built with the single-image layout, with idx choosing the motion.
		Sprite sprite = new Sprite(image, idx, (byte) 1);

		spriteCache.put(name + "_" + idx, sprite);

		return sprite;
	}

	/**
	 * Reads every sprite in /sprite/name.dat. With a null dict they go to the shared cache and
	 * name is marked loaded, so later calls just look it up; with a dict they go there, nothing is
	 * marked and the file is read again next time. The returned sprite is looked up in spriteCache
	 * under name itself, so it is found only if the file defines a sprite of that name; any
	 * exception returns null.
	 */
	public static Sprite loadSprite(String name, Hashtable dict, boolean isCopy) {
		DataInputStream dis;
		try {
			if (sprites.containsKey(name)) {
				System.out.println(name + " is in memory!not to load!");
				return getSprite(name, isCopy);
			}

			dis = new DataInputStream(sprites.getClass().getResourceAsStream("/sprite/" + name + ".dat"));

			readSprites(dis, dict);

			if (dict == null)
				sprites.put(name, "");

			System.out.println("load sprite " + name + " succeful");
			return getSprite(name, isCopy);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Rereads the file into the shared cache without checking or marking it, replacing cached
	 * sprites of the same names, and returns the uncopied sprite.
	 */
	public static Sprite reloadSprite(String name, boolean isCopy) {
		DataInputStream dis;
		try {
			dis = new DataInputStream(sprites.getClass().getResourceAsStream("/sprite/" + name + ".dat"));
			readSprites(dis, null);
			System.out.println("load sprite " + name + " succeful");
			return getSprite(name, false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void clearCache() {
		sprites.clear();
		imageCache.clear();
		pixelCache.clear();

		// Nulling each cached sprite's arrays means a caller still holding an uncopied sprite can
		// no longer paint it, while copies keep their own references to the arrays.
		Enumeration elements = spriteCache.elements();

		while (elements.hasMoreElements()) {
			Sprite sprite = (Sprite) elements.nextElement();
			sprite.frameData = null;
			sprite.images = null;
			sprite.animations = null;
		}
		spriteCache.clear();

		System.gc();
	}

	public final void setFrame(byte index) {
		this.frameIndex = index;
	}

	public final void nextFrame() {
		// With animCount 4 the index runs 0, 1, 2, 3 and then back to 0.
		frameIndex = ((byte) (++frameIndex == animCount ? 0 : frameIndex));
	}

	/** Advances the frame without wrapping around. */
	public final void advanceFrame() {
		frameIndex = ((byte) ++frameIndex);
	}

	public final byte getFrame() {
		return frameIndex;
	}

	/**
	 * Draws every part of the current animation entry at (x + x offset, y + y offset), clipped to
	 * the part's size, through GameCanvas.drawRegion. Codes -1 to -6 pick transform 0, 2, 1, 5, 3
	 * and 6; any other code draws nothing. Exceptions are printed rather than thrown, and the clip
	 * is left at the last part's rectangle.
	 */
	public final void paint(int x, int y, Graphics g) {
		try {
			byte[][] animation;
			for (int i = 0, len = (animation = animations[frameIndex]).length, framei, frameo, W, H, fx, fy, trans, drawX, drawY; i < len; i++) {
				framei = animation[i][0];
				// The two bytes form a 16-bit record offset; low byte 8 and high byte 1 give 264.
				frameo = (unsigned(animation[i][2]) << 8) | unsigned(animation[i][1]);
				
				drawX = x + animation[i][3];
				
				drawY = y + animation[i][4];

				/** W H fx fy --*/
				byte[] frame = frameData[framei];
				W = frame[frameo++];
				H = frame[frameo++];
				fx = unsigned((int) frame[frameo++]);
				fy = unsigned((int) frame[frameo]);
				trans = animation[i][5];

				/*
				 * ----Sprite.TRANS_MIRROR == 2
				 * Sprite.TRANS_MIRROR_ROT90 == 7
				 * Sprite.TRANS_MIRROR_ROT180 == 4
				 * Sprite.TRANS_MIRROR_ROT270 == 5
				 * Sprite.TRANS_NONE == 0
				 * Sprite.TRANS_ROT180 == 3
				 * Sprite.TRANS_ROT270 == 6
				 * Sprite.TRANS_ROT90 == 1
				 * --------------------------*/
				switch (trans) {
				case -1:
					g.setClip(drawX, drawY, H, W);
					GameCanvas.drawRegion(g, this.images[framei], fx, fy, H, W, 0, drawX, drawY,
							0);
					break;
				case -2:
					g.setClip(drawX, drawY, H, W);
					GameCanvas.drawRegion(g, this.images[framei], fx, fy, H, W, 2, drawX, drawY,
							0);
					break;
				case -3:
					g.setClip(drawX, drawY, H, W);
					GameCanvas.drawRegion(g, this.images[framei], fx, fy, H, W, 1, drawX, drawY,
							0);
					break;
				case -4:
					// Transforms 5 and 6 are quarter turns whose output swaps sides, so here the
					// clip is W wide and H tall.
					g.setClip(drawX, drawY, W, H);
					GameCanvas.drawRegion(g, this.images[framei], fx, fy, H, W, 5, drawX, drawY,
							0);
					break;
				case -5:
					g.setClip(drawX, drawY, H, W);
					GameCanvas.drawRegion(g, this.images[framei], fx, fy, H, W, 3, drawX, drawY,
							0);
					break;
				case -6:
					g.setClip(drawX, drawY, W, H);
					GameCanvas.drawRegion(g, this.images[framei], fx, fy, H, W, 6, drawX, drawY,
							0);
					break;
				}

			}
		} catch (Exception e) {
			System.out.print("222222222222222222222222222" + "当前桢   ---  "+ animations[frameIndex][0].length +"---" + "222222222222222222222222222");
			e.printStackTrace();
		}
	}

	/**
	 * Renders the current entry into a new image. Code -1 cuts the region straight from the
	 * source; the other codes draw into a blank image from Nokia's DirectUtils filled with colour
	 * 0. Each part replaces image, so the result of the last part with a known code is returned,
	 * or null if there is none.
	 */
	public final Image toImage() {

		Image image = null;

		for (int i = 0, len = animations[frameIndex].length, x, y, W, H, framei, frameo, trans;i < len; i++) {
			framei = animations[frameIndex][i][0];
			frameo = (unsigned(animations[frameIndex][i][2]) << 8)
					| unsigned(animations[frameIndex][i][1]);

			/** W H fx fy --*/
			byte[] frame = frameData[framei];
			W = frame[frameo++];
			H = frame[frameo++];
			x = unsigned((int) frame[frameo++]);
			y = unsigned((int) frame[frameo]);
			trans = animations[frameIndex][i][5];

			/*
			 * ----Sprite.TRANS_MIRROR == 2
			 * Sprite.TRANS_MIRROR_ROT90 == 7
			 * Sprite.TRANS_MIRROR_ROT180 == 4
			 * Sprite.TRANS_MIRROR_ROT270 == 5
			 * Sprite.TRANS_NONE == 0
			 * Sprite.TRANS_ROT180 == 3
			 * Sprite.TRANS_ROT270 == 6
			 * Sprite.TRANS_ROT90 == 1
			 * --------------------------*/

			bufferGraphics = null;
			try {
				switch (trans) {
				case -1:
					image = Image.createImage(this.images[framei], x, y, H, W,
							0x0);
					continue;
				case -2:
					image = com.nokia.mid.ui.DirectUtils.createImage(H, W, 0x0);
					bufferGraphics = image.getGraphics();
					bufferGraphics.setClip(0, 0, H, W);
					GameCanvas.drawRegion(bufferGraphics, this.images[framei], x, y, H,
							W, 2, 0, 0, 0);
					break;
				case -3:
					image = com.nokia.mid.ui.DirectUtils.createImage(H, W, 0x0);
					bufferGraphics = image.getGraphics();
					bufferGraphics.setClip(0, 0, H, W);
					GameCanvas.drawRegion(bufferGraphics, this.images[framei], x, y, H,
							W, 1, 0, 0, 0);
					break;
				case -4:
					image = com.nokia.mid.ui.DirectUtils.createImage(W, H, 0x0);
					bufferGraphics = image.getGraphics();
					bufferGraphics.setClip(0, 0, W, H);
					GameCanvas.drawRegion(bufferGraphics, this.images[framei], x, y, H,
							W, 5, 0, 0, 0);
					break;
				case -5:
					image = com.nokia.mid.ui.DirectUtils.createImage(H, W, 0x0);
					bufferGraphics = image.getGraphics();
					bufferGraphics.setClip(0, 0, H, W);
					GameCanvas.drawRegion(bufferGraphics, this.images[framei], x, y, H,
							W, 3, 0, 0, 0);
					break;
				case -6:
					image = com.nokia.mid.ui.DirectUtils.createImage(W, H, 0x0);
					bufferGraphics = image.getGraphics();
					bufferGraphics.setClip(0, 0, W, H);
					GameCanvas.drawRegion(bufferGraphics, this.images[framei], x, y, H,
							W, 6, 0, 0, 0);
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return image;
	}

	/**
	 * For example -1 becomes 255 and 100 stays 100.
	 */
	private static int unsigned(int v) { // maps a signed byte value to 0..255
		if (v < 0) {
			return (v + 256);
		}
		return (v);
	}

	/**
	 * Parses a .dat stream: the image list, then the animation entries, then the named sprites.
	 * Every sprite in one file shares the same images and frame-table arrays. Any exception is
	 * printed and ends the parse, leaving only the sprites stored so far.
	 */
	private static void readSprites(DataInputStream dis, Hashtable destTab) {
		try {
			// Counts read with readByte are signed, so this list holds at most 127 images.
			Image[] images = new Image[dis.readByte()];
			byte[][] pixels = new byte[images.length][];
			for (int i = 0; i < images.length; i++) {
				int index = dis.readByte();
				String filename = dis.readUTF();

				if (pixelCache.contains(filename)) {
					pixels[index] = (byte[]) (pixelCache.get(filename));
					images[index] = (Image) (imageCache.get(filename));
				} else {
					DataInputStream is = new DataInputStream(dis.getClass()
							.getResourceAsStream("/sprite/" + filename + ".bin"));

					// Each .bin holds a frame table followed by PNG bytes; available() is taken as
					// the length of the remaining PNG data.
					pixels[index] = readPixels(is);

					byte[] byteArray = new byte[is.available()];
					is.readFully(byteArray);
					is.close();
					images[index] = Image.createImage(byteArray, 0, byteArray.length);

					// Sprites loaded into a caller's table leave the shared image and table caches
					// untouched.
					if (destTab == null) {
						pixelCache.put(filename, pixels[index]);
						if (images[index] != null)
							imageCache.put(filename, images[index]);

					}
				}
			}

			// The entry count is unsigned, so up to 255 entries.
			byte[][][] inframes = new byte[unsigned(dis.readByte())][][];

			for (int i = 0; i < inframes.length; i++) {

				int index = unsigned(dis.readByte());
				dis.readByte();
				dis.readByte();
				dis.readByte();
				dis.readByte();

				int transforms = unsigned(dis.readByte());
				inframes[index] = new byte[transforms][6];

				for (int j = 0; j < transforms; j++) {
					inframes[index][j][0] = dis.readByte();
					// The stored byte is a record number; shifting by 2 makes it the byte offset
					// of its 4-byte record, which is split into low and high bytes for paint.
					// Record 70 gives offset 280, stored as low 24 and high 1.
					short x = (short) (dis.readByte() << 2);
					inframes[index][j][1] = (byte) x;
					inframes[index][j][2] = (byte) (x >> 8);
					inframes[index][j][3] = dis.readByte();
					inframes[index][j][4] = dis.readByte();
					inframes[index][j][5] = dis.readByte();
				}
			}
			int spriteCount = dis.readByte();

			for (int i = 0; i < spriteCount; i++) {

				String spriteName = dis.readUTF();

				int animCount = dis.readByte();

				Sprite sprite = new Sprite(spriteName, (byte) animCount);

				for (int j = 0; j < animCount; j++) {
					// Entry indices are unsigned, so a byte of -1 selects entry 255.
					int animation = dis.readByte();
					if (animation < 0) {
						animation += 256;
					}
					// The sprite references the shared entry array rather than copying it.
					sprite.animations[j] = inframes[animation];
				}

				sprite.images = images;
				sprite.frameData = pixels;

				if (destTab == null)
					spriteCache.put(spriteName, sprite);
				else
					destTab.put(spriteName, sprite);
			}
			dis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a count byte, then for each record one ignored byte and four kept bytes packed back to
	 * back, so record k starts at offset 4k; a count of 3 gives a 12-byte table.
	 */
	private static byte[] readPixels(DataInputStream is) throws IOException {
		int imgC;
		byte[] pixels = new byte[(imgC = is.readByte()) << 2];
		for (int i = 0; i < imgC; i++) {
			int index = i << 2;
			is.readByte(); // skipped byte
			for (int j = index; j < index + 4; j++)
				pixels[j] = is.readByte();
		}
		return pixels;
	}
}
