/*
 * Gives Java Sound a mixer with one playback line that takes PCM bytes, counts them as frames and
 * sleeps as long as they would take to play, so callers get real-time pacing with no output.
 * getMixer returns a new Output for any info, and Output.getLine returns a new Sink for any info.
 * Both inherit their open flag and their lack of controls and listeners from Part. A Sink keeps
 * the format from its last open call, and write and the position methods all read that format.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound card in the tests (this machine has none): an audio output whose line
 * takes the samples in real time and discards them, so MicroEmulator's MIDI player can open and
 * play. Registered for the tests only (src/test/audio).
 */
public class SilentLine extends MixerProvider {

    /**
     * 44100 Hz, 16-bit, stereo, signed little-endian gives 4 bytes per frame, so one second of
     * audio is 176400 bytes.
     */
    static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
    /**
     * The empty anonymous body is needed because the Mixer.Info constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "discards the samples", "1") { };
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, FORMAT);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    /**
     * The requested info is ignored, and each call builds a new Output, so mixers share no state.
     */
    public Mixer getMixer(Mixer.Info info) {
        return new Output();
    }

    static class Output extends Part implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        /**
         * Only the line class is checked, not the format, so any SourceDataLine request counts as
         * supported.
         */
        public boolean isLineSupported(Line.Info info) { return info.getLineClass() == SourceDataLine.class; }
        /**
         * Each call returns a new, unopened Sink, whatever info was asked for.
         */
        public Line getLine(Line.Info info) { return new Sink(); }
        public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    }

    static class Sink extends Part implements SourceDataLine {
        AudioFormat format = FORMAT;
        long frames;
        boolean running;
        public void open(AudioFormat f, int bufferSize) { format = f; open = true; }
        public void open(AudioFormat f) { open(f, 0); }
        public int write(byte[] b, int off, int len) {
            // Integer division drops a partial frame: len 4410 with 4-byte frames counts 1102
            // frames.
            frames += len / format.getFrameSize();
            try {
                // The pause is frames × 1000 / frame rate in milliseconds: 1102 frames at 44100 Hz
                // gives 24.99, cast down to 24 ms.
                Thread.sleep((long) (len / format.getFrameSize() * 1000 / format.getFrameRate()));
            } catch (InterruptedException e) {
                // This restores the interrupt flag for the caller, and write still reports every
                // byte as consumed.
                Thread.currentThread().interrupt();
            }
            return len;
        }
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        /**
         * The size is fixed whatever size open was given, and available returns the same value, so
         * a writer never sees a full buffer.
         */
        public int getBufferSize() { return 44100; }
        public int available() { return 44100; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        /**
         * For example, 44100 frames at 44100 Hz gives 1000000 µs.
         */
        public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return LINE; }
    }

    /** What a line and a mixer share. */
    static class Part {
        /**
         * Set by either open method and cleared by close, for both mixers and lines.
         */
        boolean open;
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException(); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
