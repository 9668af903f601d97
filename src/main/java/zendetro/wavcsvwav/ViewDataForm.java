/*
 * Shows a waveform viewer dialog for either the input WAV file or the input CSV file, taking the
 * audio format and file names from Parameters. The constructor sizes and centers the dialog,
 * builds the controls, then drawWav or drawCsv reads every kept frame into waveData as one Double
 * per channel and paints two off-screen images. The parent panel shows the whole signal and the
 * child panel a slice 1/magnification as long. Pressing or dragging moves an XOR cursor; releasing
 * on the parent redraws the child from the selected slice. The child's cursor turns its pixel into
 * seconds, kept in sec for the Set Begin and Set End buttons.
 */
package zendetro.wavcsvwav;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputListener;

/**
 * Dialog that owns the state both graph panels share: the decoded samples, the image geometry and
 * the magnification. The panel classes are inner classes, so they read and write these fields
 * directly.
 */
public class ViewDataForm extends JDialog {

    /**
     * Size of both off-screen images. It is null until drawWav or drawCsv sets it, and
     * initCustomComponents reads it, so it must be set before that call.
     */
    private Dimension imageDim = null;
    /**
     * Screen size, read once at construction. The image width equals its width, and the image
     * height is capped by its height.
     */
    private Dimension imageMaxDim = Toolkit.getDefaultToolkit().getScreenSize();
    private int width;
    private int height;
    private int channelHeight;

    /**
     * Divisor that turns the screen width into the height of each channel band, before the screen
     * cap is applied.
     */
    private int aspectRatio = 20;
    /**
     * Zoom factor passed to the parent panel, whose constructor copies it into magnification.
     */
    private int initialMag = 10;
    /**
     * One Double[] per kept frame, indexed by channel. The raw list means each read casts back to
     * Double[]. Both panels index it by position, so entries must stay in time order.
     */
    private List waveData = new LinkedList();
    /**
     * Set only by the JGraphPanelParentForm constructor and 0 until then, so every division by it
     * assumes that constructor has already run.
     */
    private int magnification;
    private int numOfChannels;
    private double sampleRate;
    /**
     * Time in seconds under the child cursor. The child putAxis writes it and the two Set buttons
     * read it; it stays 0 until the child panel is clicked.
     */
    private double sec;

    /**
     * Kept so that error dialogs raised while reading can be placed relative to the parent window.
     */
    private Rectangle parentBounds;

    /**
     * Number of source frames each waveData entry stands for: 1 for CSV, and at least 1 for WAV
     * once readWavData has run.
     */
    private long viewRate = 0;

    /**
     * Creates new form ViewDataForm
     */
    public ViewDataForm(java.awt.Frame parent, boolean modal, boolean wavToCsv) {
        // initComponents must run before getSize, because its pack gives the dialog its width.
        // Only the height is then overridden, to 5/12 of the screen, for example 450 px on a
        // 1080-tall screen.
        super(parent, modal);
        initComponents();
        // align form center and resize
        parentBounds = parent.getBounds();
        Dimension size = getSize();
        size.height = (int) (imageMaxDim.height * 5.0 / 12);
        setSize(size);
        // Centers the dialog over the parent and clamps the result at 0, so a parent near the
        // top-left corner cannot push the dialog to a negative coordinate.
        int x = Math.max(0, parentBounds.x + (parentBounds.width - size.width) / 2);
        int y = Math.max(0, parentBounds.y + (parentBounds.height - size.height) / 2);
        setBounds(x, y, size.width, size.height);

        // image has to be created after components are initialized
        if (wavToCsv) {
            // wavToCsv chooses the source: true views the WAV input file, false the CSV file.
            drawWav();
        } else {
            drawCsv();
        }
    }

    /**
     * Takes the format from the WAV input settings, sizes the images, builds the panels, decodes
     * the file with decimation and paints both panels.
     */
    private void drawWav() {
        Parameters parm = new Parameters();

        AudioFormat af = parm.getInWavFmt();

        sampleRate = af.getSampleRate();
        numOfChannels = af.getChannels();

        width = imageMaxDim.width;
        // The image height is numOfChannels times width/aspectRatio. For a 1920-wide screen and
        // stereo audio that is 2 * 1920 / 20 = 192. If the result is taller than the screen, the
        // height is shrunk, and each channel gets an equal horizontal band.
        height = numOfChannels * imageMaxDim.width / aspectRatio;
        if (height > imageMaxDim.height) {
            height = imageMaxDim.height / numOfChannels;
        }
        // This is integer division, so any rows left over fall below the last band. For example, a
        // height of 191 with 2 channels gives 95 px bands and leaves 1 spare row.
        channelHeight = height / numOfChannels;
        imageDim = new Dimension(width, height);

        // The custom components must exist before reading, because readWavData uses
        // magnification, and magnification is set when the parent panel is constructed here.
        initCustomComponents();

        readWavData(parm);

        // The parent panel shows the whole data set. The child panel starts by showing the first
        // 1/magnification of it, the span of the parent cursor at x = 0.
        drawWaveForm(0, waveData.size(), jGraphPanelParent.image.getGraphics());
        // drawWaveForm fills the whole image with white, which erases the cursor that init drew,
        // so the cursor rectangle is drawn again at x = 0.
        jGraphPanelParent.xAxis(0, jGraphPanelParent.image.getGraphics());
        drawWaveForm(0, (int) ((double)waveData.size() / magnification), jGraphPanelChild.image.getGraphics());

    }

    /**
     * Follows the same sizing and drawing sequence as drawWav, but the format comes from
     * getTargetFmt and the samples from the CSV file.
     */
    private void drawCsv() {
        Parameters parm = new Parameters();

        AudioFormat af = parm.getTargetFmt();

        sampleRate = af.getSampleRate();
        numOfChannels = af.getChannels();

        width = imageMaxDim.width;
        height = numOfChannels * imageMaxDim.width / aspectRatio;
        if (height > imageMaxDim.height) {
            height = imageMaxDim.height / numOfChannels;
        }
        channelHeight = height / numOfChannels;
        imageDim = new Dimension(width, height);

        initCustomComponents();

        // every CSV row is one frame, so the cursor time needs no decimation step
        viewRate = 1;
        // viewRate must be set before the child cursor is used, and readCsvData never changes it.
        readCsvData(parm);

        drawWaveForm(0, waveData.size(), jGraphPanelParent.image.getGraphics());
        jGraphPanelParent.xAxis(0, jGraphPanelParent.image.getGraphics());
        drawWaveForm(0, (int) ((double)waveData.size() / magnification), jGraphPanelChild.image.getGraphics());

    }

    /**
     * Repaints the image behind g with the entries in [start, stop) of waveData stretched across
     * the full width, one band per channel. It makes two passes over the list: one for per-channel
     * peaks, one for drawing. The x scale always uses stop - start, so a window that runs past the
     * end of the list leaves the right side of the image blank.
     */
    private void drawWaveForm(int start, int stop, Graphics g) {

        // This white fill erases any earlier waveform and cursor, so callers draw the cursor again
        // afterwards.
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);

        for (int ch = 0; ch < numOfChannels; ch++) {
            Color c = new Color(230, 230, 255);
            g.setColor(c);
            // Each band is inset 2 px at the top and bottom, so neighbouring channels are
            // separated by a 4 px white gap.
            g.fillRect(0, channelHeight * ch + 2, width, channelHeight - 4);
        }

        for (int ch = 0; ch < numOfChannels; ch++) {
            g.setColor(Color.black);
            // Center line of each band at channelHeight * (ch + 0.5). With 96 px bands this gives
            // y = 48 and y = 144.
            g.drawLine(0, (int)(channelHeight * (ch + 0.5)), width, (int)(channelHeight * (ch + 0.5)));
        }

        ListIterator li = waveData.listIterator(start);
        Double[] maxVal = new Double[numOfChannels];
        for (int i = 0; i < numOfChannels; i++) {
            maxVal[i] = 0.0;
        }
        // The first pass finds the peak absolute value per channel within [start, stop), so each
        // band can be scaled to use 0.4 of its height above and below the center line. A channel
        // that is all zero keeps maxVal 0 and is drawn on its center line.
        for (int current = start; li.hasNext() && (current < stop); current++) {
            Double[] val = (Double[]) li.next();
            for (int ch = 0; ch < numOfChannels; ch++) {
                maxVal[ch] = Math.max(maxVal[ch], Math.abs(val[ch]));
            }
        }

        // The iterator is recreated at start for the drawing pass.
        li = waveData.listIterator(start);
        int current = 0;
        Double[] val1 = null;
        // val1 carries the previous entry, so each step draws a vertical segment from the last
        // value to the new one. When start is 0 there is no earlier entry, and the line begins at
        // zero.
        if (li.hasPrevious()) {
            val1 = (Double[]) li.previous();
        } else {
            val1 = new Double[numOfChannels];
            for (int i = 0; i < numOfChannels; i++) {
                val1[i] = 0.0;
            }
        }
        // current counts from 0, so it runs up to the window length stop - start.
        while (li.hasNext() && (current < stop - start)) {
            // x maps the running sample count onto the image width. Integer division truncates
            // before Math.round, so for example with 1000 samples on width 1920, sample 1 lands at
            // x = 1. The product is a long, as a long CSV gives millions of entries.
            int x = Math.round((long) current * width / (stop - start));
            Double[] val2 = (Double[]) li.next();
            for (int ch = 0; ch < numOfChannels; ch++) {
                // Maps a sample to y = channelHeight * (0.4 * val / max + ch + 0.5). With 96 px
                // bands on channel 1, the peak maps to 96 * 1.9 = 182 and its negative to 96 * 1.1
                // = 105. Positive values are therefore drawn below the center line, because screen
                // y grows downward.
                int v1 = (int)(channelHeight * ((maxVal[ch] == 0 ? 0 : 0.4 * val1[ch] / maxVal[ch]) + ch + 0.5));
                int v2 = (int)(channelHeight * ((maxVal[ch] == 0 ? 0 : 0.4 * val2[ch] / maxVal[ch]) + ch + 0.5));
                g.setColor(Color.black);
                // Several entries can land on the same x, and their segments then overlap in one
                // column.
                g.drawLine(x, v1, x, v2);
            }
            current++;
            val1 = val2;
        }

        for (int i = 0; i < numOfChannels; i++) {
            // Labels each band with its peak absolute value, using two decimals in a 10-character
            // field.
            String st = "MAX " + String.format("%10.2f", maxVal[i]);
            int sz = 12;
            java.awt.Font ft = new java.awt.Font("Courier New", java.awt.Font.PLAIN, sz);
            g.setFont(ft);
            g.setXORMode(Color.WHITE);
            g.setColor(Color.red);
            // The baseline sits 1.3 font sizes below the top of each band, which is 15 px for the
            // first band at size 12.
            g.drawString(st, 3, (int)(sz * 1.3 + channelHeight * i));
            g.setXORMode(Color.WHITE);
        }
    }

    /**
     * Parses the CSV file named in Parameters line by line, each line being a time followed by one
     * value per channel. Rows are appended to waveData on the target frame grid. On a parse or I/O
     * error it logs the error and shows a dialog, and the rows appended before the failure stay in
     * waveData.
     */
    public void readCsvData(Parameters parm) {

        String csvFilename = parm.getInCsvFilename();

        InputStream csvStream = null;
        InputStreamReader csvStreamReader = null;
        BufferedReader csvBufferedReader = null;
        AudioFormat targetAudioFmt = parm.getTargetFmt();
        int targetChannels = targetAudioFmt.getChannels();
        // Frame rate of the target format. Only its integer part is used when placing rows.
        Double targetFrameRate = (double)targetAudioFmt.getFrameRate();

        // currentFrameOfTarget counts the entries this method has appended, padding included.
        long currentFrameOfCsv = 0;
        long currentFrameOfTarget = 0;

        try {
            csvStream = new FileInputStream(csvFilename);
            // The bytes are decoded with the MS932 charset, a Japanese code page.
            csvStreamReader = new InputStreamReader(csvStream, "MS932");
            csvBufferedReader = new BufferedReader(csvStreamReader);

            String csvLine = null;

            while ((csvLine = csvBufferedReader.readLine()) != null) {
                // 1度のreadLineで読み込まれたデータをwaveDataに挿入
                Double[] value = new Double[numOfChannels];
                // Splits on bare commas with no handling of quotes. A blank line gives one empty
                // field, which parseDouble rejects with NumberFormatException, and that ends the
                // read.
                String[] csvVal = csvLine.split(",");

                // Column 0 is a time in seconds. It is turned into a target frame position by
                // multiplying by frameRate, and the gap up to that position is filled with zero
                // samples, one list entry per frame, so a time of 0.5 s at 8000 Hz pads the list up
                // to entry 4000.
                currentFrameOfCsv = Math.round(targetFrameRate.intValue() * Double.parseDouble(csvVal[0]));

                // A row whose time is not ahead of the current position adds no padding and is
                // appended directly, so repeated or backward times still add one entry each.
                while (currentFrameOfTarget < currentFrameOfCsv) {
                    Double[] padding = new Double[numOfChannels];
                    for (int i = 0; i < numOfChannels; i++) {
                        padding[i] = 0.0;
                    }
                    waveData.add(padding);
                    currentFrameOfTarget++;
                }
                // Field channel + 1 holds that channel's value. A short row gets 0.0 for each
                // missing channel, and extra fields are ignored.
                for (int channel = 0; channel < targetChannels; channel++) {
                    if (channel + 1 < csvVal.length && csvVal[channel + 1] != null) {
                        value[channel] = Double.parseDouble(csvVal[channel + 1]);
                    } else {
                        // 不足フィールドは強制ゼロ埋め
                        value[channel] = 0.0;
                    }
                }
                waveData.add(value);

                currentFrameOfTarget++;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            System.err.println("Csv number format parse error " + e.getMessage());
            Util.displayErrorDialog("Csv number format parse error: " + e.getMessage(), e.getStackTrace(), parentBounds);
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("IO error " + e.getMessage());
            Util.displayErrorDialog("IO error: " + e.getMessage(), e.getStackTrace(), parentBounds);
        } finally {
            // Each close is tried on its own and its failure ignored, so one failing close does
            // not skip the others.
            try {
                if (csvBufferedReader != null) {
                    csvBufferedReader.close();
                }
            } catch (IOException e) {
            }
            try {
                if (csvStreamReader != null) {
                    csvStreamReader.close();
                }
            } catch (IOException e) {
            }
            try {
                if (csvStream != null) {
                    csvStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Decodes the WAV file named in Parameters into waveData in two passes over freshly opened
     * streams. The first pass only counts the audio bytes, to size the decimation step; the second
     * keeps one frame in every viewRate. Any exception is logged and shown in a dialog, and
     * waveData keeps the frames read so far.
     */
    public void readWavData(Parameters parm) {

        byte[] buffer = null;
        int bufferBytes = 0;
        // open the wave file
        AudioInputStream inStream = null;
        try {
            File inFile = parm.getInWavFile();
            inStream = AudioSystem.getAudioInputStream(inFile);
            AudioFormat audioFmt = inStream.getFormat();

            int frameSize = audioFmt.getFrameSize();
            float frameRate = audioFmt.getFrameRate();
            // The buffer holds one second of audio: for example, 4 bytes * 44100 = 176,400 bytes
            // for 16-bit stereo at 44.1 kHz.
            int bufferSize = frameSize * (int) frameRate;
            buffer = new byte[bufferSize];

            long currentBytesOfBufferTop = 0;
            long currentBytesOfBufferEnd = 0;
            long maxLength = 0;

            long currentBytes = 0;

            // first pass: count the total number of bytes
            while ((bufferBytes = inStream.read(buffer)) != -1) {
                currentBytesOfBufferEnd += bufferBytes;
            }
            // The counting loop uses up the first stream, so that stream is closed and the file
            // opened again to read the samples.
            maxLength = currentBytesOfBufferEnd;
            if (inStream != null) {
                inStream.close();
            }
            currentBytesOfBufferEnd = 0;
            inStream = AudioSystem.getAudioInputStream(inFile);
            // viewRate is the decimation step: total bytes divided by screen width, by
            // magnification and by 5. For example, 10,000,000 bytes on a 1920-wide screen with
            // magnification 10 gives 10,000,000 / 1920 / 10 / 5 = 104, so one frame in every 104
            // is kept. It is clamped to at least 1 so short files keep every frame.
            viewRate = (long)(maxLength / ((double)imageMaxDim.width) / ((double)magnification) / 5);
            if (viewRate < 1) {
                viewRate = 1;
            }
            while ((bufferBytes = inStream.read(buffer)) != -1) {
                // 1度のreadで読み込まれたデータをwaveData格納
                currentBytesOfBufferEnd += bufferBytes;
                // Top and End are the absolute byte offsets of the current buffer, so currentBytes
                // - currentBytesOfBufferTop is the offset inside buffer.
                currentBytesOfBufferTop = currentBytesOfBufferEnd - bufferBytes;
                currentBytes = currentBytesOfBufferTop;
                // keep only one frame out of every viewRate frames
                for (long rate = viewRate; currentBytes < currentBytesOfBufferEnd; currentBytes += frameSize) {
                    if (rate == 1) {
                        // Util.byteToDouble decodes the frame at this buffer offset, and its
                        // entries are indexed by channel below.
                        Double[] value = Util.byteToDouble(buffer, audioFmt, (int) (currentBytes - currentBytesOfBufferTop));
                        // 符号なしのデータは符号付に変換しておく
                        if (audioFmt.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED) {
                            for (int i = 0; i < numOfChannels; i++) {
                                // Centers unsigned samples on zero by subtracting 2^(bits-1). For
                                // 8-bit data, 200 becomes 72 and 128 becomes 0.
                                value[i] -= Math.pow(2, (audioFmt.getSampleSizeInBits() - 1));
                            }
                        }
                        rate = viewRate;

                        waveData.add(value);
                    } else {
                        rate--;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error " + e.getMessage());
            Util.displayErrorDialog("Error: " + e.getMessage(), e.getStackTrace(), parentBounds);
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Base panel that paints an off-screen Image and turns mouse presses and drags into cursor
     * moves. Its xAxis and putAxis do nothing; the parent and child panels override them.
     * Subclasses must assign image before calling init, because init reads the image size and
     * clears it.
     */
    private class JGraphPanelCore extends JPanel
            implements MouseInputListener {

        /**
         * Off-screen buffer. All drawing goes into it, and paintComponent copies it to the screen.
         */
        public Image image;
        public int imageW;
        public int imageH;
        /**
         * Last cursor position. The subclasses XOR-draw at it to erase the old cursor before
         * drawing at the new position.
         */
        public Point axisPoint;

        public JGraphPanelCore() {
            axisPoint = new Point();
        }

        /**
         * Registers the panel for mouse and motion events and prepares the given image at once.
         */
        public JGraphPanelCore(Image im) {
            axisPoint = new Point();
            image = im;
            addMouseMotionListener(this);
            addMouseListener(this);
            init();
        }

        /**
         * Reads the image size, resets the cursor to x = 0, clears the image to white with one
         * band per channel, and draws the cursor at 0 through the overriding xAxis. numOfChannels
         * and channelHeight must already be set, as drawWav and drawCsv do before building the
         * panels.
         */
        public void init() {
            imageW = image.getWidth(rootPane);
            imageH = image.getHeight(rootPane);

            axisPoint.x = 0;
            axisPoint.y = 0;

            Graphics g = image.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, imageW, imageH);

            for (int ch = 0; ch < numOfChannels; ch++) {
                Color c = new Color(240, 240, 255);
                g.setColor(c);
                g.fillRect(0, channelHeight * ch + 2, width, channelHeight - 4);
            }

            g.setColor(Color.black);

            super.repaint();
            xAxis(axisPoint.x, g);
        }

        /**
         * Hook that draws the cursor at x on g; it is empty here.
         */
        public void xAxis(int x, Graphics g) {
        }

        public void putAxis(int x, int y) {
        }

        /**
         * Only requests a repaint, so the updated image reaches the screen.
         */
        public void JGraphPanelProcessMouseEvent(java.awt.event.MouseEvent e) {
            super.repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Copies the off-screen buffer, unscaled, to the top-left corner.
            g.drawImage(image, 0, 0, rootPane);
        }

        @Override
        public void mouseDragged(java.awt.event.MouseEvent e) {
            putAxis(e.getX(), e.getY());
            JGraphPanelProcessMouseEvent(e);
        }

        @Override
        public void mouseMoved(java.awt.event.MouseEvent e) {
        }
        @Override
        public void mouseClicked(java.awt.event.MouseEvent e) {
        }
        @Override
        public void mouseEntered(java.awt.event.MouseEvent e) {
        }
        @Override
        public void mouseExited(java.awt.event.MouseEvent e) {
        }
        /**
         * Press and drag both move the cursor, so a single click is enough to place it.
         */
        @Override
        public void mousePressed(java.awt.event.MouseEvent e) {
            putAxis(e.getX(), e.getY());
            JGraphPanelProcessMouseEvent(e);
        }
        @Override
        public void mouseReleased(java.awt.event.MouseEvent e) {
        }
    }
    /**
     * JGraphPanel for JSplitPane[Parent]
     *
     */
    private class JGraphPanelParentForm extends JGraphPanelCore
            implements MouseInputListener {

        /**
         * Image of the child panel, redrawn here when the mouse is released.
         */
        private Image childImage;
        private JGraphPanelChildForm childForm;

        /**
         * Stores mag into the outer magnification before init runs, because init calls xAxis,
         * which divides imageW by magnification.
         */
        public JGraphPanelParentForm(Image im, Image childIm, JGraphPanelChildForm cf, int mag) {
            super();
            image = im;
            childImage = childIm;
            childForm = cf;
            magnification = mag;
            addMouseMotionListener(this);
            addMouseListener(this);
            init();
        }

        @Override
        public void xAxis(int x, Graphics g) {
            g.setXORMode(Color.WHITE);
            // The parent cursor is a rectangle 1/magnification of the image wide, showing the span
            // that the child panel displays. Because it is drawn in XOR mode, drawing it twice in
            // the same place erases it.
            g.drawRect(x, 0, imageW / magnification, imageH - 1);
            g.setXORMode(Color.WHITE);
        }

        @Override
        public void putAxis(int x, int y) {
            Graphics g = image.getGraphics();
            // The old rectangle is XOR-drawn first to erase it. Then x is clamped so the whole
            // rectangle stays inside the image, for example to between 0 and 1920 - 192 when
            // magnification is 10.
            xAxis(axisPoint.x, g);
            x = Math.max(0, Math.min(x, imageW - imageW / magnification));
            axisPoint.x = x;
            axisPoint.y = y;
            xAxis(axisPoint.x, g);
        }

        @Override
        public void mouseReleased(java.awt.event.MouseEvent e) {
            // init clears the child image and resets its cursor to x = 0 before the new slice is
            // drawn onto it.
            Graphics g = childImage.getGraphics();
            childForm.init();
            // The cursor's pixel position is turned into a data index range of
            // waveData.size()/magnification entries. x1 becomes the child's offset, so cursor
            // times in the child are measured from it.
            int x1 = (int) (waveData.size() * (double) axisPoint.x / imageW);
            // For example, with 96,000 entries, magnification 10 and a cursor at x = 960 on a 1920
            // px image, x1 = 48,000 and x2 = 57,600.
            int x2 = (int) (x1 + (double) waveData.size() / magnification);
            drawWaveForm(x1, x2, g);
            childForm.repaint();
            // The offset is updated after drawing, and the child cursor's times use it from the
            // next press on.
            childForm.setOffset(x1);
            JGraphPanelProcessMouseEvent(e);
        }
    }

    /**
     * JGraphPanel for JSplitPane[Child]s
     *
     */
    private class JGraphPanelChildForm extends JGraphPanelCore
            implements MouseInputListener {

        /**
         * Index in waveData of the child's first shown entry; it is 0 until the parent panel is
         * released.
         */
        private int offset = 0;

        public JGraphPanelChildForm(Image im) {
            super();
            image = im;
            addMouseMotionListener(this);
            addMouseListener(this);
            init();
        }

        public void setOffset(int x) {
            offset = x;
        }

        @Override
        public void xAxis(int x, Graphics g) {
            // Draws a full-height vertical line in XOR mode, so drawing it a second time at the
            // same x erases it.
            g.setXORMode(Color.WHITE);
            // 縦線
            g.drawLine(x, 0, x, imageH - 2);
            g.setXORMode(Color.WHITE);
        }

        @Override
        public void putAxis(int x, int y) {
            Graphics g = image.getGraphics();
            xAxis(axisPoint.x, g);
            // start と stop は使用しない
            x = Math.max(0, Math.min(x, imageW));
            axisPoint.x = x;
            axisPoint.y = y;
            xAxis(axisPoint.x, g);
            // This maps a child pixel back to a data index, offset + size * x /
            // (magnification * imageW), and then to seconds. viewRate puts back the decimation of
            // the WAV view; the CSV view keeps one row per frame, so its step is 1.
            double index = offset + waveData.size() * (double) x / magnification / imageW;
            // For example, offset 48,000, 96,000 entries, magnification 10, x = 960 of 1920,
            // viewRate 1 and 8000 Hz give index = 48,000 + 4,800 = 52,800, so sec = 6.6.
            sec = viewRate * index / sampleRate;
            // %f gives six decimals, the same format as the Begin and End fields.
            String sSec = String.format("%f", sec);
            jTextField1.setText(sSec);
        }
    }

    /**
     * Fills the Begin and End fields from Parameters. It then builds a vertical split with the
     * child view on top and the parent view below, creates both images at imageDim, wraps each
     * panel in a scroll pane capped at that size, and packs. imageDim must already be set.
     */
    private void initCustomComponents() {

        Parameters p = new Parameters();

        String start = String.format("%f", p.getStartSec());
        jTextField2.setText(start);
        String stop = String.format("%f", p.getStopSec());
        jTextField3.setText(stop);
        jScrollPane11 = new JScrollPane();
        jScrollPane22 = new JScrollPane();
        jSplitPane11 = new JSplitPane();
        jSplitPane11.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // A resize weight of 0.5 shares extra height equally between the two views.
        jSplitPane11.setResizeWeight(0.5);
        jSplitPane11.setBottomComponent(jScrollPane11);
        jSplitPane11.setTopComponent(jScrollPane22);
        int divSize = 15;
        jSplitPane11.setDividerSize(divSize);
        jScrollPane22.getHorizontalScrollBar();
        int gapSbh = 20 + 2;
        System.out.println(gapSbh);

        // JSplitPane
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jSplitPane11, GroupLayout.DEFAULT_SIZE, imageDim.width, imageDim.width)
        );

        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jSplitPane11, javax.swing.GroupLayout.DEFAULT_SIZE, (imageDim.height + gapSbh) * 2 + divSize, (imageDim.height + gapSbh) * 2 + divSize)
        );

        Image parentImg = jScrollPane11.createImage(imageDim.width, imageDim.height);
        Image childImg = jScrollPane22.createImage(imageDim.width, imageDim.height);

        // The child panel must exist before the parent panel, whose constructor takes it so that
        // its release handler can redraw it.
        jGraphPanelChild = new JGraphPanelChildForm(childImg);
        jGraphPanelChild.setBackground(new java.awt.Color(255, 255, 255));
        jGraphPanelChild.setForeground(new java.awt.Color(255, 255, 255));

        GroupLayout jGraphPanelChildLayout = new GroupLayout(jGraphPanelChild);
        jGraphPanelChild.setLayout(jGraphPanelChildLayout);
        jGraphPanelChildLayout.setHorizontalGroup(
                jGraphPanelChildLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, imageDim.width, imageDim.width)
        );
        jGraphPanelChildLayout.setVerticalGroup(
                jGraphPanelChildLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, imageDim.height, imageDim.height)
        );

        jScrollPane22.setViewportView(jGraphPanelChild);
        jScrollPane22.setMaximumSize(imageDim);

        // JGraphPanel
        jGraphPanelParent = new JGraphPanelParentForm(parentImg, childImg, jGraphPanelChild, initialMag);
        jGraphPanelParent.setBackground(new java.awt.Color(255, 255, 255));
        jGraphPanelParent.setForeground(new java.awt.Color(255, 255, 255));

        GroupLayout jGraphPanelParentLayout = new GroupLayout(jGraphPanelParent);
        jGraphPanelParent.setLayout(jGraphPanelParentLayout);
        jGraphPanelParentLayout.setHorizontalGroup(
                jGraphPanelParentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, imageDim.width, imageDim.width)
        );
        jGraphPanelParentLayout.setVerticalGroup(
                jGraphPanelParentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, imageDim.height, imageDim.height)
        );

        jScrollPane11.setViewportView(jGraphPanelParent);
        jScrollPane11.setMaximumSize(imageDim);

        // pack recomputes the dialog size from the new layouts.
        this.pack();
    }

    /**
     * Builds the fixed controls: the title, the Begin and End fields with their Set buttons, the
     * Cursor field and Close. jPanel2 gets a placeholder layout here, which initCustomComponents
     * later replaces.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jButton1 = new JButton();
        jLabel2 = new JLabel();
        jTextField1 = new JTextField();
        jLabel1 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jTextField2 = new JTextField();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jTextField3 = new JTextField();
        jPanel2 = new JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jButton1.setText("Close");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLabel2.setText("Cursor");

        jTextField1.setText("0.000000");

        jLabel1.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        jLabel1.setText("View wave form");

        jLabel3.setText("Begin Time");

        jLabel4.setText("End Time");

        jButton2.setText("Set Begin Time");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jButton3.setText("Set End Time");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel1)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 257, Short.MAX_VALUE)
                .addComponent(jButton1))
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel3)
                .addComponent(jLabel4))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton2))
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jTextField3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton3)))
                .addGap(39, 39, 39)))
                .addContainerGap())
        );

        // Both Set buttons share one width, and the three time fields share another.
        jPanel1Layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{jButton2, jButton3});

        jPanel1Layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{jTextField1, jTextField2, jTextField3});

        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel3)
                .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jButton2))
                .addGap(8, 8, 8)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel4)
                .addComponent(jTextField3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jButton3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel2)
                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jButton1))
                .addContainerGap())
        );

        jPanel2.setPreferredSize(new Dimension(320, 320));

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 487, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 269, Short.MAX_VALUE)
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, 487, Short.MAX_VALUE)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, 269, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Stores the current cursor time as the begin time through Parameters, then reads both values
     * back into the fields. The end text is cut to its first 8 characters, so 12.345678 shows as
     * 12.34567.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {
        Parameters p = new Parameters();
        p.setStartSec(sec);
        String start = String.format("%f", p.getStartSec());
        jTextField2.setText(start);
        String stop = String.format("%f", p.getStopSec());
        jTextField3.setText(stop.substring(0, 8));
    }

    /**
     * Works like the begin button but stores sec as the end time, and shows the end text in full.
     */
    private void jButton3ActionPerformed(ActionEvent evt) {
        Parameters p = new Parameters();
        p.setStopSec(sec);
        String start = String.format("%f", p.getStartSec());
        jTextField2.setText(start);
        String stop = String.format("%f", p.getStopSec());
        jTextField3.setText(stop);
    }

    /**
     * Hides and disposes the dialog; DISPOSE_ON_CLOSE gives the window's close button the same
     * effect.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Opens the dialog on the event thread in WAV mode over a new frame that is never
                // shown, and exits the JVM when the window closes.
                ViewDataForm dialog = new ViewDataForm(new javax.swing.JFrame(), true, true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify
    private JScrollPane jScrollPane11;
    /**
     * jScrollPane22 holds the child view in the top half of the split, and jScrollPane11 holds the
     * parent view in the bottom half.
     */
    private JScrollPane jScrollPane22;
    /**
     * Whole-signal overview panel; its release handler redraws jGraphPanelChild.
     */
    private JGraphPanelParentForm jGraphPanelParent;
    private JGraphPanelChildForm jGraphPanelChild;
    private JSplitPane jSplitPane11;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    /**
     * Shows the cursor time from the child panel.
     */
    private JTextField jTextField1;
    /**
     * Begin time, written at startup and by both Set buttons.
     */
    private JTextField jTextField2;
    private JTextField jTextField3;
    // End of variables declaration
}
