/*
 * Draws a full-screen overlay of recent chat lines stacked upward from the bottom edge, with the
 * newest line at the bottom. Each paint first drops entries older than timeoutMs from the front of
 * the parallel messages and times vectors, then draws the rest. A line starting with '【' has its
 * first six characters replaced by prefixes[0], drawn in prefixColors[0].
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatLog extends Widget {
    private long timeoutMs;

    /**
     * Message strings. Element i pairs with the Long timestamp at the same index in times, so both
     * vectors must be added to and removed from together.
     */
    Vector messages;

    private Vector times;

    private int lineHeight;

    private String[] prefixes = {"【系统】: ", "【私聊】: ", "【场景】: ", "【世界】: "};

    private int[] prefixColors = {16711680, 16776960, 65280, 255};

    private int prefixWidth;

    public ChatLog(GameCanvas canvas) {
        super();
        this.timeoutMs = 5000;
        this.messages = new Vector();
        this.times = new Vector();
        this.lineHeight = GameCanvas.fontHeight + 2;
        this.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.setPosition(0, 0);
        this.prefixWidth = GameCanvas.font.stringWidth(prefixes[0]);
    }

    public final boolean onPointer(int x, int y) {
        return false;
    }

    public final void onKey(int keyCode) {
    }

    public final void onPaint(Graphics g) {
        int count = messages.size();
        int checkedCount = 0;
        boolean checking = true;
        for (int i = 0; i < count; ) {
            // drop expired messages from the front until the first one still shown
            if (checking) {
                if (System.currentTimeMillis() - (Long) times.elementAt(i) >= timeoutMs) {
                    messages.removeElementAt(i);
                    times.removeElementAt(i);
                    count--;
                    // i stays put because each removal shifts the next entry into slot i.
                    continue;
                }
                checking = false;
            }
            int lineIndex = checkedCount++;
            String text = (String) messages.elementAt(lineIndex);
            int textX = posX + 1;
            // Lines are bottom-aligned: with count 3, entry 0 sits at height - 3 * lineHeight and
            // the last entry at height - lineHeight.
            int posY = height - lineHeight * (count - lineIndex);
            if (text.charAt(0) == '【') {
                text = text.substring(6);
                GameCanvas.drawText(prefixes[0], textX, posY, 16777215, prefixColors[0], Graphics.TOP | Graphics.LEFT, g);
                textX += prefixWidth;
            }
            GameCanvas.drawText(text, textX, posY, 16777215, 0, Graphics.TOP | Graphics.LEFT, g);
            i++;
        }
    }
}
