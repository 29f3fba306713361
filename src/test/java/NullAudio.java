/*
 * Offers one mixer, described by INFO, whose objects are dynamic proxies made by device():
 * getMixer returns one for any info asked for, and its getLine returns another for SourceDataLine.
 * One handler class answers both by method name, each proxy with its own format and open and
 * running flags. write sleeps for the time the bytes would take to play at the current format and
 * then reports them all taken, so code feeding a line is paced as by real hardware while nothing
 * is heard.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none: a mixer whose lines take the audio at
 * the pace it would play and drop it. With it the JDK's MIDI synthesizer opens, so the game's
 * music players really start, pause and stop in the tests.
 */
public class NullAudio extends MixerProvider {
	/**
	 * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
	 */
	static final Mixer.Info INFO = new Mixer.Info("null", "tests", "plays nothing", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) device(Mixer.class);
	}

	static Object device(final Class<?> type) {
		return Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			// Default format: 44100 Hz, 16-bit, two channels, signed, little-endian, so 4 bytes
			// per frame.
			AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
			boolean open, running;

			public Object invoke(Object self, Method m, Object[] args) throws Throwable {
				switch (m.getName()) {
				case "getMixerInfo":
					return INFO;
				case "getLineInfo":
					return new Line.Info(type);
				case "getSourceLineInfo":
					return new Line.Info[] { new DataLine.Info(SourceDataLine.class, format) };
				case "getTargetLineInfo":
					return new Line.Info[0];
				case "getSourceLines":
				case "getTargetLines":
					return new Line[0];
				case "getControls":
					return new Control[0];
				case "isLineSupported":
					// Only SourceDataLine is supported; target lines and clips are refused.
					return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
				case "getLine":
					return device(SourceDataLine.class);
				case "open":
					// open may be called with no arguments or other ones; only an AudioFormat
					// first argument replaces the format.
					if (args != null && args.length > 0 && args[0] instanceof AudioFormat) {
						format = (AudioFormat) args[0];
					}
					open = true;
					return null;
				case "close":
					open = false;
					return null;
				case "isOpen":
					return open;
				case "start":
					running = true;
					return null;
				case "stop":
					running = false;
					return null;
				case "isRunning":
				case "isActive":
					return running;
				case "getFormat":
					return format;
				case "getBufferSize":
				case "available":
					return 4096;
				case "write":
					int length = (Integer) args[2];
					// write(byte[], off, len) takes the length third; at the default format 4096
					// bytes are 1024 frames, and 1000 * 4096 / 4 / 44100 is about 23.2, so it
					// sleeps 23 ms.
					Thread.sleep((long) (1000 * length / format.getFrameSize() / format.getFrameRate()));
					return length;
				case "getMaxLines":
					// -1 is AudioSystem.NOT_SPECIFIED, meaning no limit on lines.
					return -1;
				case "getFramePosition":
					return 0;
				case "getLongFramePosition":
				case "getMicrosecondPosition":
					return 0L;
				case "getLevel":
					return -1f;
				case "isControlSupported":
				case "isSynchronizationSupported":
					return false;
				case "getControl":
					// Unsupported control types raise IllegalArgumentException, as the Line
					// contract asks.
					throw new IllegalArgumentException("no controls");
				case "hashCode":
					// Identity hashCode and equals keep each proxy distinct in collections.
					return System.identityHashCode(self);
				case "equals":
					return self == args[0];
				case "toString":
					return "null " + type.getSimpleName();
				default:
					// Void methods such as drain and flush end here.
					return null;
				}
			}
		});
	}
}
