/*
 * Splits one message into display lines for a scrolling text view. The first line fills the space
 * left on the current line, and the rest wraps at the full inner width. It also records how much
 * room remains after the last line, so assignLineNumbers can let the next message continue on that
 * line. toString needs assignLineNumbers to have run first.
 */
import java.util.Vector;

final class WrappedText {
    String[] lines;

    int indent;

    int height;

    int spare;

    int[] lineNumbers;

    WrappedText(ScrollTextView view, int pixelsPerEntry, String message, int wrapWidth, int paddingX, int viewWidth) {
        super();
        this.indent = pixelsPerEntry;
        Vector wrapped = new Vector();
        String firstLine = null;
        // With less than 12 pixels of room, the whole message starts on a fresh line at the full
        // width: viewWidth minus both paddings minus 2.
        if (wrapWidth < 12) {
            GameCanvas.wrapText(wrapped, message, viewWidth - (ScrollTextView.getPaddingX() << 1) - 2);
        } else {
            GameCanvas.wrapText(wrapped, message, wrapWidth);
            firstLine = (String) wrapped.elementAt(0);
        }
        if (wrapWidth < 12) {
            lines = new String[wrapped.size()];
            wrapped.copyInto(lines);
        } else if (wrapped.size() > 1) {
            // keep the first line at the given width, re-wrap the rest at full width
            message = message.substring(firstLine.length(), message.length());
            wrapped.removeAllElements();
            wrapped.addElement(firstLine);
            GameCanvas.wrapText(wrapped, message, viewWidth - (ScrollTextView.getPaddingX() << 1) - 2);
            lines = new String[wrapped.size()];
            wrapped.copyInto(lines);
        } else {
            lines = new String[1];
            lines[0] = firstLine;
        }
        // height holds the pixel width taken on the last line. After a trailing newline it is the
        // whole view; otherwise it is the last line's text width, plus paddingX when everything
        // fits on one line. In the multi-line case, the newline test sees only the re-wrapped
        // remainder.
        if ((message.length() > 0)
                && (message.charAt(message.length() - 1) == '\n')) {
            height = viewWidth;
        } else {
            if (lines.length == 1) {
                height = GameCanvas.textWidth(lines[lines.length - 1]) + paddingX;
            } else {
                height = GameCanvas.textWidth(lines[lines.length - 1]);
            }
        }
        spare = viewWidth - height - (ScrollTextView.getPaddingX() << 1) - 2;
        // Less than 12 pixels left counts as a full line.
        if (spare < 12) {
            spare = 0;
            height = 0;
        }

    }

    public final String toString() {
        String returnVal = new StringBuffer(String.valueOf(lineNumbers[0])).append(":")
                .append(lines[0]).toString();
        for (int i = 1; i < lines.length; i++) {
            returnVal = new StringBuffer(String.valueOf(returnVal)).append("\n")
                    .append(lineNumbers[i]).append(":").append(lines[i]).toString();
        }
        returnVal = new StringBuffer(String.valueOf(returnVal)).append(" ")
                .toString();

        return returnVal;
    }

    final int assignLineNumbers(int lineIndex) {
        lineNumbers = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            lineNumbers[i] = lineIndex++;
        }
        if (spare == 0) {
            return lineIndex;
        }
        return lineIndex - 1;
    }
}
