/*
 * Gathers the input WAV, CSV and target paths, the target audio format, the start / stop seconds
 * and a transfer mode, stores them in the shared Parameters, then either opens the modal viewer or
 * runs a transfer. Parameters is the single store: showFormat and showTimes copy it into the
 * fields after any step that can change it, and applyTimes and Set Format copy fields back into
 * it. Execute checks the fields, then stores the times, the input WAV, the mode and the CSV in
 * that order. It passes paths and times to TransferWavToCsv for CreateCsv and to TransferCsvToWav
 * for every other mode. Afterwards a file named as the target plus "$" is moved over the target.
 */
package zendetro.wavcsvwav;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.sound.sampled.AudioFormat;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Main window: sets the shared Parameters from its fields, opens the viewers and runs the
 * transfer of the chosen mode. Every call that may show an error dialog is preceded by
 * new Parameters(getBounds()), since new Parameters() clears the shared parent bounds.
 */
public class MainForm extends JFrame {

    /**
     * Creates new form MainForm
     */
    public MainForm() {
        // initComponents must run first because showFormat and showTimes write into the fields it
        // creates.
        initComponents();
        showFormat();
        showTimes();
        // Centring on the screen needs the size from pack() at the end of initComponents.
        setLocationRelativeTo(null);
    }

    // fills the target format fields from Parameters
    private void showFormat() {
        AudioFormat f = new Parameters(getBounds()).getTargetFmt();
        // The float rate is shown as Java prints it, e.g. 44100 becomes "44100.0".
        jTextField4.setText(String.valueOf(f.getSampleRate()));
        jTextField5.setText(String.valueOf(f.getSampleSizeInBits()));
        jTextField6.setText(String.valueOf(f.getChannels()));
        // Only PCM_SIGNED ticks Signed; PCM_UNSIGNED or any other encoding clears it.
        jCheckBox1.setSelected(f.getEncoding() == AudioFormat.Encoding.PCM_SIGNED);
        jCheckBox2.setSelected(f.isBigEndian());
    }

    // fills the start / stop fields from Parameters
    private void showTimes() {
        Parameters p = new Parameters(getBounds());
        // "%f" prints six decimals, e.g. 1.75 becomes "1.750000".
        jTextField7.setText(String.format("%f", p.getStartSec()));
        jTextField8.setText(String.format("%f", p.getStopSec()));
    }

    // sets the start / stop fields into Parameters; false after an error dialog
    private boolean applyTimes() {
        Parameters p = new Parameters(getBounds());
        try {
            // Start is stored before stop is parsed, so a bad stop text still leaves the new start
            // in Parameters.
            p.setStartSec(Double.parseDouble(jTextField7.getText()));
            p.setStopSec(Double.parseDouble(jTextField8.getText()));
        } catch (NumberFormatException e) {
            // The parser's message names the rejected text, e.g. For input string: "one".
            Util.displayErrorDialog("Start / stop seconds: " + e.getMessage(), getBounds());
            return false;
        }
        return true;
    }

    /**
     * The one chooser is reused, so each browse opens in the folder of the last one. The field
     * changes only on approve, and the return value tells the caller whether it did.
     */
    private boolean chooseFile(JTextField field, boolean save) {
        int ret = save ? jFileChooser1.showSaveDialog(this) : jFileChooser1.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            field.setText(jFileChooser1.getSelectedFile().getPath());
        }
        return ret == JFileChooser.APPROVE_OPTION;
    }

    // opens the viewer, modal, and shows the begin / end time that it may have set
    private void view(boolean wavToCsv) {
        // The typed times go into Parameters first, so the viewer starts from them. The viewer is
        // modal, so setVisible blocks until it closes. showTimes then reads back any begin or end
        // time set in it.
        if (applyTimes()) {
            new ViewDataForm(this, true, wavToCsv).setVisible(true);
            showTimes();
        }
    }

    private void initComponents() {

        // Starts browsing in the working directory.
        jFileChooser1 = new JFileChooser(new File("."));
        jLabel1 = new JLabel();
        jComboBox1 = new JComboBox<>();
        jLabel2 = new JLabel();
        jTextField1 = new JTextField();
        jButton1 = new JButton();
        jLabel3 = new JLabel();
        jTextField2 = new JTextField();
        jButton2 = new JButton();
        jLabel4 = new JLabel();
        jTextField3 = new JTextField();
        jButton3 = new JButton();
        jLabel5 = new JLabel();
        jTextField4 = new JTextField();
        jLabel6 = new JLabel();
        jTextField5 = new JTextField();
        jLabel7 = new JLabel();
        jTextField6 = new JTextField();
        jCheckBox1 = new JCheckBox();
        jCheckBox2 = new JCheckBox();
        jButton4 = new JButton();
        jLabel8 = new JLabel();
        jTextField7 = new JTextField();
        jLabel9 = new JLabel();
        jTextField8 = new JTextField();
        jButton5 = new JButton();
        jButton6 = new JButton();
        jButton7 = new JButton();
        jButton8 = new JButton();

        // Closing this window ends the whole program.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("WAV CSV WAV");

        jLabel1.setText("Transfer mode");

        // the item index is the Parameters mode constant
        jComboBox1.setModel(new DefaultComboBoxModel<>(new String[] { "CreateCsv", "CreateWav", "ImprintReplace", "ImprintAdd", "ImprintSub" }));

        jLabel2.setText("Input WAV file");

        jButton1.setText("Browse...");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLabel3.setText("CSV file");

        jButton2.setText("Browse...");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jLabel4.setText("Target WAV file");

        jButton3.setText("Browse...");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jLabel5.setText("Target sample rate");

        jLabel6.setText("Bits");

        jLabel7.setText("Channels");

        jCheckBox1.setText("Signed");

        jCheckBox2.setText("Big endian");

        jButton4.setText("Set Format");
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        jLabel8.setText("Start sec");

        jLabel9.setText("Stop sec");

        jButton5.setText("View WAV");
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });

        jButton6.setText("View CSV");
        jButton6.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });

        jButton7.setText("Reset");
        jButton7.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });

        jButton8.setText("Execute");
        jButton8.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton8ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Three columns: labels, then the fields (the first text field is 420 wide and grows),
        // then the Browse buttons. In the button row, a gap of up to Short.MAX_VALUE pushes
        // Execute to the right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel1)
                .addComponent(jLabel2)
                .addComponent(jLabel3)
                .addComponent(jLabel4)
                .addComponent(jLabel5)
                .addComponent(jLabel8))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jTextField1, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                .addComponent(jTextField2)
                .addComponent(jTextField3)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jTextField4, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel6)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextField5, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel7)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextField6, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBox1)
                .addComponent(jCheckBox2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton4))
                .addGroup(layout.createSequentialGroup()
                .addComponent(jTextField7, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel9)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextField8, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createSequentialGroup()
                .addComponent(jButton5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton6)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton7)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButton8)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jButton1)
                .addComponent(jButton2)
                .addComponent(jButton3))
                .addContainerGap())
        );
        // Each row is aligned on the text baseline, and an 18 pixel gap sets the buttons apart.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel1)
                .addComponent(jComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel2)
                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jButton1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel3)
                .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jButton2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel4)
                .addComponent(jTextField3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jButton3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel5)
                .addComponent(jTextField4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel6)
                .addComponent(jTextField5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel7)
                .addComponent(jTextField6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jCheckBox1)
                .addComponent(jCheckBox2)
                .addComponent(jButton4))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel8)
                .addComponent(jTextField7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel9)
                .addComponent(jTextField8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jButton5)
                .addComponent(jButton6)
                .addComponent(jButton7)
                .addComponent(jButton8))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the frame to its preferred layout; the constructor relies on this size when
        // centring.
        pack();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        // reading the input file fills the target format unless the user has set it
        if (chooseFile(jTextField1, false) && new Parameters(getBounds()).setInWavFilename(jTextField1.getText())) {
            // Runs only when a file was approved and Parameters accepted it. A cancelled choice
            // leaves Parameters and the format fields unchanged.
            showFormat();
        }
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        // The CSV path stays in the field only; Parameters receives it on View CSV or Execute.
        chooseFile(jTextField2, false);
    }

    private void jButton3ActionPerformed(ActionEvent evt) {
        // A save dialog, so the user can name a file that does not exist yet.
        chooseFile(jTextField3, true);
    }

    private void jButton4ActionPerformed(ActionEvent evt) {
        try {
            // Parsing runs in the order rate, bits, channels; the first failure jumps to the
            // dialog and nothing is stored.
            float rate = Float.parseFloat(jTextField4.getText());
            int bits = Integer.parseInt(jTextField5.getText());
            int channels = Integer.parseInt(jTextField6.getText());
            // Frame size is channels * bits / 8 with integer division, e.g. 2 × 16 / 8 = 4 bytes
            // or 1 × 24 / 8 = 3. The frame rate equals the sample rate, as for PCM. The fields are
            // not reformatted, so "8" stays as typed.
            new Parameters(getBounds()).setTargetFmt(new AudioFormat(
                    jCheckBox1.isSelected() ? AudioFormat.Encoding.PCM_SIGNED : AudioFormat.Encoding.PCM_UNSIGNED,
                    rate, bits, channels, channels * bits / 8, rate, jCheckBox2.isSelected()));
        } catch (NumberFormatException e) {
            Util.displayErrorDialog("Target format: " + e.getMessage(), getBounds());
        }
    }

    private void jButton5ActionPerformed(ActionEvent evt) {
        // a missing file stops here with its own message
        String name = jTextField1.getText();
        // An empty field or a directory also fails isFile, so either gets this message.
        if (!new File(name).isFile()) {
            Util.displayErrorDialog("Input WAV file not found: " + name, getBounds());
        } else if (new Parameters(getBounds()).setInWavFilename(name)) {
            // The format fields are refreshed before the viewer opens, so they show what reading
            // the file has set.
            showFormat();
            view(true);
        }
    }

    private void jButton6ActionPerformed(ActionEvent evt) {
        String name = jTextField2.getText();
        if (!new File(name).isFile()) {
            Util.displayErrorDialog("CSV file not found: " + name, getBounds());
        } else {
            // Parameters must hold the CSV name before the viewer opens, because view(false) shows
            // CSV data.
            new Parameters(getBounds()).setInCsvFilename(name);
            view(false);
        }
    }

    private void jButton7ActionPerformed(ActionEvent evt) {
        // After the reset, both refreshes put the defaults on screen: 44100 Hz, 16 bits, 2
        // channels, signed, big endian, and times 0.
        new Parameters(getBounds()).resetAll();
        showFormat();
        showTimes();
    }

    private void jButton8ActionPerformed(ActionEvent evt) {
        Parameters p = new Parameters(getBounds());
        // The selected index equals a Parameters mode constant.
        int mode = jComboBox1.getSelectedIndex();
        String inWav = jTextField1.getText();
        String csv = jTextField2.getText();
        String target = jTextField3.getText();
        // The CSV path is always required. The input WAV is required except in CreateWav, and the
        // target except in CreateCsv. Example: CreateCsv with an empty input WAV stops here with
        // "Fill in"; CreateWav with a target and no input WAV passes.
        if (csv.isEmpty() || (mode != Parameters.CreateWav && inWav.isEmpty())
                || (mode != Parameters.CreateCsv && target.isEmpty())) {
            Util.displayErrorDialog("Fill in the CSV file, the input WAV file (all modes but CreateWav)"
                    + " and the target WAV file (all modes but CreateCsv).", getBounds());
            return;
        }
        // Times are checked before the WAV is read, so a bad time text is reported even when the
        // WAV is unreadable. A filled input WAV is loaded even in CreateWav. On either failure
        // nothing runs.
        if (!applyTimes() || (!inWav.isEmpty() && !p.setInWavFilename(inWav))) {
            return;
        }
        // Loading the input WAV may have filled the target format, so the fields are refreshed.
        showFormat();
        // The mode and the CSV name must be stored before a transfer object is created.
        p.setTransferMode(mode);
        p.setInCsvFilename(csv);
        if (mode == Parameters.CreateCsv) {
            // Returns at once, so the "$" step below applies only to CSV-to-WAV modes.
            new TransferWavToCsv(getBounds()).doit(csv, inWav, p.getStartSec(), p.getStopSec());
            return;
        }
        // TransferCsvToWav reads the Parameters when it is created
        new TransferCsvToWav(getBounds()).doit(csv, target, p.getStartSec(), p.getStopSec());
        // an imprint is written beside the target, so that the target may be the input WAV itself
        File made = new File(target + "$");
        // If no such file exists, nothing is moved. Example: for target out.wav, the file out.wav$
        // replaces out.wav, and REPLACE_EXISTING lets it overwrite the old file.
        if (made.isFile()) {
            try {
                Files.move(made.toPath(), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // This overload also passes the stack trace, which the dialog can show below the
                // message.
                Util.displayErrorDialog("IO error: " + e.getMessage(), e.getStackTrace(), getBounds());
            }
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Built on the event dispatch thread, where Swing components must be created.
                new MainForm().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify
    JButton jButton1;
    /**
     * The controls are package-private, which lets MainFormTest in the same package fill the
     * fields and click the buttons directly.
     */
    JButton jButton2;
    JButton jButton3;
    JButton jButton4;
    JButton jButton5;
    JButton jButton6;
    JButton jButton7;
    JButton jButton8;
    JCheckBox jCheckBox1;
    JCheckBox jCheckBox2;
    JComboBox<String> jComboBox1;
    JFileChooser jFileChooser1;
    JLabel jLabel1;
    JLabel jLabel2;
    JLabel jLabel3;
    JLabel jLabel4;
    JLabel jLabel5;
    JLabel jLabel6;
    JLabel jLabel7;
    JLabel jLabel8;
    JLabel jLabel9;
    JTextField jTextField1;
    JTextField jTextField2;
    JTextField jTextField3;
    JTextField jTextField4;
    JTextField jTextField5;
    JTextField jTextField6;
    JTextField jTextField7;
    JTextField jTextField8;
    // End of variables declaration
}
