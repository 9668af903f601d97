/*
 * Drives MainForm as a user would. fill and format type into its controls, and click presses a
 * button on the event thread while a watcher thread answers any modal window that opens. WAV and
 * CSV inputs are written into a temporary folder, and outputs are read back through AudioSystem
 * and samples. Parameters is shared, so setUp resets it before building each new form, and tests
 * compare results with the field texts and dialog messages.
 */
package zendetro.wavcsvwav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job from the main window as a user does, under a display (Xvfb); modal dialogs are
 * answered from a second thread.
 */
public class MainFormTest {

    /**
     * JUnit deletes the folder and its files after each test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private MainForm form;

    @Before
    public void setUp() {
        // Clears values a previous test left in the shared Parameters. An empty Rectangle serves
        // as the bounds.
        new Parameters(new Rectangle()).resetAll();
        form = new MainForm();
    }

    @After
    public void tearDown() {
        // dispose fires no window-closing event, so EXIT_ON_CLOSE does not end the test run.
        form.dispose();
    }

    @Test
    public void createCsvWritesTheFramesOfTheTimeRange() throws Exception {
        // 8 Hz stereo, frame i holds (100 i, -i)
        byte[] data = new byte[16 * 4];
        for (int i = 0; i < 16; i++) {
            data[4 * i] = (byte) (100 * i);
            data[4 * i + 1] = (byte) (100 * i >> 8);
            data[4 * i + 2] = (byte) -i;
            data[4 * i + 3] = (byte) (i == 0 ? 0 : -1);
        }
        // 8 Hz, 16 bits, 2 channels, signed, little endian: 16 frames of 4 bytes, 2 s in all.
        File wav = wav("in.wav", new AudioFormat(8, 16, 2, true, false), data);
        File csv = new File(dir.getRoot(), "out.csv");
        fill(Parameters.CreateCsv, wav.getPath(), csv.getPath(), "", "0.5", "1.0");

        assertNull(click(form.jButton8));
        // From 0.5 s to 1.0 s at 8 Hz the rows are frames 4 to 7 (4/8 = 0.5 … 7/8 = 0.875), as
        // time,left,right. Frame 8 at 1.0 s is not expected.
        assertEquals(Arrays.asList("0.5,400,-4", "0.625,500,-5", "0.75,600,-6", "0.875,700,-7"),
                Files.readAllLines(csv.toPath(), Charset.forName("MS932")));
    }

    @Test
    public void createWavWritesTheChosenFormatAndHoldsSparseRows() throws Exception {
        File csv = csv("0,10", "0.25,200");
        File target = new File(dir.getRoot(), "new.wav");
        fill(Parameters.CreateWav, "", csv.getPath(), target.getPath(), "0", "0.25");
        format("8", "8", "1", false, false);

        assertNull(click(form.jButton8));
        AudioInputStream in = AudioSystem.getAudioInputStream(target);
        assertEquals(AudioFormat.Encoding.PCM_UNSIGNED, in.getFormat().getEncoding());
        assertEquals(8, in.getFormat().getSampleRate(), 0);
        assertEquals(1, in.getFormat().getChannels());
        // Rows at 0 s and 0.25 s land on frames 0 and 2 at 8 Hz. Frame 1, with no row, is expected
        // as 0, and 200 reads back as unsigned 8-bit.
        assertArrayEquals(new int[] {10, 0, 200}, samples(in));
    }

    @Test
    public void imprintReplacesAddsAndSubtractsInTheTimeRange() throws Exception {
        byte[] data = new byte[16];
        // Eight mono 16-bit frames of value 100: low byte 100, high byte 0.
        for (int i = 0; i < 8; i++) {
            data[2 * i] = 100;
        }
        File wav = wav("in.wav", new AudioFormat(8, 16, 1, true, false), data);
        File csv = csv("0.125,5", "0.25,7", "0.5,9", "0.75,11");
        File target = new File(dir.getRoot(), "out.wav");
        // Over 0.25 s to 0.5 s (frames 2 to 4), the rows at 0.25 s (7) and 0.5 s (9) apply. The
        // rows at 0.125 s and 0.75 s fall outside and change nothing, and frame 3 keeps 100.
        // Replace gives 7 and 9, add 107 and 109, subtract 93 and 91.
        int[][] expected = {{100, 100, 7, 100, 9}, {100, 100, 107, 100, 109}, {100, 100, 93, 100, 91}};
        int[] modes = {Parameters.ImprintReplace, Parameters.ImprintAdd, Parameters.ImprintSub};
        for (int m = 0; m < modes.length; m++) {
            fill(modes[m], wav.getPath(), csv.getPath(), target.getPath(), "0.25", "0.5");
            assertNull(click(form.jButton8));
            assertArrayEquals(expected[m], samples(AudioSystem.getAudioInputStream(target)));
            // The "$" file must be gone, moved over the target by Execute.
            assertFalse(new File(target.getPath() + "$").exists());
        }

        // a wider target sample scales the input by 2^8 before the CSV value is added
        format("8", "24", "1", true, false);
        fill(Parameters.ImprintAdd, wav.getPath(), csv.getPath(), target.getPath(), "0.25", "0.5");
        assertNull(click(form.jButton8));
        // 100 × 2^8 = 25600, so the rows give 25600 + 7 = 25607 and 25600 + 9 = 25609.
        assertArrayEquals(new int[] {25600, 25600, 25607, 25600, 25609}, samples(AudioSystem.getAudioInputStream(target)));
    }

    @Test
    public void resetRestoresTheDefaultFormatAndTimes() throws Exception {
        format("8000", "8", "1", false, false);
        // Set straight in Parameters, so that Reset has a changed stop time to undo.
        new Parameters(new Rectangle()).setStopSec(2);

        assertNull(click(form.jButton7));
        assertEquals("44100.0", form.jTextField4.getText());
        assertEquals("16", form.jTextField5.getText());
        assertEquals("2", form.jTextField6.getText());
        // Both Signed and Big endian are ticked by default.
        assertTrue(form.jCheckBox1.isSelected() && form.jCheckBox2.isSelected());
        assertEquals(String.format("%f", 0.0), form.jTextField7.getText());
        assertEquals(String.format("%f", 0.0), form.jTextField8.getText());
        assertFalse(new Parameters(new Rectangle()).isModified());
    }

    @Test
    public void badInputShowsTheErrorDialogAndRunsNothing() throws Exception {
        File csv = new File(dir.getRoot(), "out.csv");
        File text = dir.newFile("text.wav");
        // Plain ASCII text under a .wav name, so it cannot be read as audio.
        Files.write(text.toPath(), "not a wave file".getBytes("US-ASCII"));

        fill(Parameters.CreateCsv, "", csv.getPath(), "", "0", "1");
        // With no input WAV, CreateCsv fails the field check.
        assertTrue(click(form.jButton8).contains("Fill in"));
        fill(Parameters.CreateCsv, text.getPath(), csv.getPath(), "", "0", "1");
        // The unreadable WAV gives a dialog whose text holds "Warnning".
        assertTrue(click(form.jButton8).contains("Warnning"));
        fill(Parameters.CreateCsv, text.getPath(), csv.getPath(), "", "0", "one");
        // A bad stop text is reported before the file is read.
        assertTrue(click(form.jButton8).contains("Start / stop"));
        // None of the three attempts may write the CSV.
        assertFalse(csv.exists());

        fill(Parameters.CreateCsv, "", "", "", "0", "1");
        // Empty paths fail isFile, so both view buttons stop before opening the viewer.
        assertTrue(click(form.jButton5).contains("Input WAV file not found"));
        assertTrue(click(form.jButton6).contains("CSV file not found"));
        // a header whose rate is too large to buffer a second of it
        File damaged = wav("damaged.wav", new AudioFormat(1e9f, 16, 2, true, false), new byte[400]);
        fill(Parameters.CreateCsv, damaged.getPath(), "", "", "0", "1");
        assertTrue(click(form.jButton5).contains("Error: "));
        // The main window must still be open after the error.
        assertTrue(form.isDisplayable());
    }

    @Test
    public void viewWavSetsTheBeginTimeAtTheCursor() throws Exception {
        byte[] data = new byte[16 * 4];
        // Bytes 1 to 64 give 16 stereo 16-bit frames, 2 s at 8 Hz.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }
        File wav = wav("in.wav", new AudioFormat(8, 16, 2, true, false), data);
        fill(Parameters.CreateCsv, wav.getPath(), "", "", "0", "2");

        click(form.jButton5, ViewDataForm.class, w -> {
            // at first the zoomed panel shows the span of the cursor at x = 0
            BufferedImage first = image(panel(w, true));
            // A press and release at x = 0 on the whole-data panel leaves the cursor where it was,
            // so the zoomed image must not change.
            mouse(panel(w, false), MouseEvent.MOUSE_PRESSED, 0);
            mouse(panel(w, false), MouseEvent.MOUSE_RELEASED, 0);
            BufferedImage zoomed = image(panel(w, true));
            assertArrayEquals(first.getRGB(0, 0, first.getWidth(), first.getHeight(), null, 0, first.getWidth()),
                    zoomed.getRGB(0, 0, zoomed.getWidth(), zoomed.getHeight(), null, 0, zoomed.getWidth()));
            // frame 14 of 16 at 8 Hz
            cursorAtLastTenth(w, "Set Begin Time");
        });
        // Frame 14 at 8 Hz is 14 / 8 = 1.75 s. The begin time reaches the start field through
        // showTimes after the modal viewer closes.
        assertEquals(String.format("%f", 1.75), form.jTextField7.getText());
    }

    @Test
    public void viewCsvCountsRowsInFramesAndSetsTheEndTime() throws Exception {
        String[] rows = new String[11];
        for (int i = 0; i < rows.length; i++) {
            // Row i is at i × 0.5 s with values i and -i, so the 11 rows end at 5.0 s.
            rows[i] = (i * 0.5) + "," + i + "," + -i;
        }
        File csv = csv(rows);
        fill(Parameters.CreateCsv, "", csv.getPath(), "", "0", "0");
        format("4", "16", "2", true, false);

        // a row every 0.5 s up to 5 s is 21 frames at 4 Hz: the last tenth starts at frame 18, 4.5 s
        click(form.jButton6, ViewDataForm.class, w -> cursorAtLastTenth(w, "Set End Time"));
        assertEquals(String.format("%f", 4.5), form.jTextField8.getText());
    }

    @Test
    public void viewCsvDrawsTheLastRowOfALongCsv() throws Exception {
        // so many rows that the row index times the image width passes the int range
        int rows = (int) (1.5 * Integer.MAX_VALUE / Toolkit.getDefaultToolkit().getScreenSize().width);
        // Only two lines, but at 8000 Hz the second lands on frame index rows, so the data spans
        // that many frames.
        File csv = csv("0,1", (rows / 8000.0) + ",-1");
        fill(Parameters.CreateCsv, "", csv.getPath(), "", "0", "0");
        format("8000", "16", "1", true, false);

        click(form.jButton6, ViewDataForm.class, w -> {
            BufferedImage whole = image(panel(w, false));
            // the last row is a line up from the center line at the right edge
            assertEquals(Color.BLACK.getRGB(), whole.getRGB(whole.getWidth() - 1, whole.getHeight() * 3 / 10));
            // This click overload does not close the viewer itself, so the action must press
            // Close.
            find(w, JButton.class, "Close").doClick();
        });
    }

    // the viewer's zoomed panel, or the panel of the whole data below it
    private static Component panel(Window viewer, boolean zoomed) {
        // With a null text, find returns the first split pane in depth-first order.
        JSplitPane split = find(viewer, JSplitPane.class, null);
        // The top component holds the zoomed view and the bottom one the whole data, each inside a
        // scroll pane.
        return ((JScrollPane) (zoomed ? split.getTopComponent() : split.getBottomComponent())).getViewport().getView();
    }

    private static BufferedImage image(Component c) {
        // BufferedImage rejects a width or height of 0, so the component must already be laid out.
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.paint(image.getGraphics());
        return image;
    }

    // zooms the viewer onto its last tenth, puts the cursor at its left edge and sets the time
    private static void cursorAtLastTenth(Window viewer, String setButton) {
        Component child = panel(viewer, true);
        Component parent = panel(viewer, false);
        // An x beyond any panel width presses past the right edge.
        mouse(parent, MouseEvent.MOUSE_PRESSED, Integer.MAX_VALUE);
        mouse(parent, MouseEvent.MOUSE_RELEASED, Integer.MAX_VALUE);
        // Pressing at x = 0 on the zoomed panel puts the cursor at the zoomed view's left edge.
        mouse(child, MouseEvent.MOUSE_PRESSED, 0);
        find(viewer, JButton.class, setButton).doClick();
        find(viewer, JButton.class, "Close").doClick();
    }

    private static void mouse(Component c, int id, int x) {
        // The arguments are: no time stamp, no modifiers, y = 1, one click and no popup.
        // dispatchEvent delivers the event to the listeners at once on the calling thread.
        c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, 1, 1, false));
    }

    private void fill(int mode, String inWav, String csv, String target, String start, String stop) {
        // Index and mode constant match, as in the combo box.
        form.jComboBox1.setSelectedIndex(mode);
        form.jTextField1.setText(inWav);
        form.jTextField2.setText(csv);
        form.jTextField3.setText(target);
        form.jTextField7.setText(start);
        form.jTextField8.setText(stop);
    }

    private void format(String rate, String bits, String channels, boolean signed, boolean bigEndian) throws Exception {
        form.jTextField4.setText(rate);
        form.jTextField5.setText(bits);
        form.jTextField6.setText(channels);
        form.jCheckBox1.setSelected(signed);
        form.jCheckBox2.setSelected(bigEndian);
        // Pressing Set Format must show no error dialog.
        assertNull(click(form.jButton4));
    }

    private File wav(String name, AudioFormat fmt, byte[] data) throws Exception {
        File f = new File(dir.getRoot(), name);
        // The frame count is bytes / frame size, e.g. 64 / 4 = 16.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), fmt, data.length / fmt.getFrameSize()),
                AudioFileFormat.Type.WAVE, f);
        return f;
    }

    private File csv(String... rows) throws Exception {
        File f = dir.newFile();
        // Written in the same charset in which the CSV test reads its output.
        Files.write(f.toPath(), Arrays.asList(rows), Charset.forName("MS932"));
        return f;
    }

    // the samples of a little-endian WAV stream, 8 bits unsigned, wider ones signed
    private static int[] samples(AudioInputStream in) throws Exception {
        int size = in.getFormat().getSampleSizeInBits() / 8;
        byte[] b = new byte[(int) in.getFrameLength() * in.getFormat().getFrameSize()];
        new DataInputStream(in).readFully(b);
        in.close();
        int[] s = new int[b.length / size];
        for (int i = 0; i < s.length; i++) {
            // The top byte stays signed, which sign-extends wider samples. Example: 0xFD, 0xFF
            // give -1, then -1 << 8 | 0xFD = -3. For 24 bits, 07 64 00 give 0, then 100, then
            // 25607.
            s[i] = size == 1 ? b[i] & 0xff : b[i * size + size - 1];
            for (int k = size - 2; k >= 0 && size > 1; k--) {
                s[i] = s[i] << 8 | b[i * size + k] & 0xff;
            }
        }
        return s;
    }

    // clicks the button; returns the text of an error dialog that it showed, after pressing OK,
    // and closes a viewer that it opened
    private static String click(JButton button) throws Exception {
        // Stays null unless an error dialog appears, so assertNull(click(...)) means no error
        // occurred.
        AtomicReference<String> text = new AtomicReference<>();
        click(button, Window.class, w -> {
            if (w instanceof ErrorMessageDialog) {
                text.set(find(w, JTextArea.class, null).getText());
                find(w, JButton.class, "OK").doClick();
            } else if (w instanceof ViewDataForm) {
                find(w, JButton.class, "Close").doClick();
            }
        });
        return text.get();
    }

    // clicks the button on the event thread; a window of the type that it shows gets the action
    private static void click(JButton button, Class<? extends Window> type, Consumer<Window> action) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The watcher polls every 20 ms for a showing window of the given type. While the modal
        // window's own event loop runs, invokeAndWait can still run the action on the event
        // thread.
        Thread watcher = new Thread(() -> {
            while (!done.get()) {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing()) {
                        try {
                            SwingUtilities.invokeAndWait(() -> action.accept(w));
                        } catch (Exception e) {
                            // invokeAndWait wraps the action's failure, so its cause is kept, and
                            // only the first one. Disposing the window ends the modal wait, so the
                            // click can return.
                            failure.compareAndSet(null, e.getCause());
                            SwingUtilities.invokeLater(w::dispose);
                        }
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watcher.start();
        // This blocks until the button's action returns, including any modal window it opened,
        // which only the watcher can close.
        SwingUtilities.invokeAndWait(button::doClick);
        // The watcher is stopped only after the click has finished, so no window opened by the
        // click is missed.
        done.set(true);
        watcher.join();
        if (failure.get() != null) {
            // A failed assertion inside the action fails the test on the test thread.
            throw new AssertionError(failure.get());
        }
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component each : c.getComponents()) {
            // A non-null text is read through AbstractButton, so it may only be given for button
            // types.
            if (type.isInstance(each) && (text == null || text.equals(((AbstractButton) each).getText()))) {
                return type.cast(each);
            }
            if (each instanceof Container) {
                T found = find((Container) each, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when no component in the tree matches.
        return null;
    }
}
