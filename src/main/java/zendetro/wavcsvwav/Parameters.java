/*
 * Holds the converter's settings in static fields, so every Parameters instance reads and writes
 * the same values. Loading an input WAV through setInWavFilename or setInWavFile reads its header
 * to record the input AudioFormat. Unless setTargetFmt has already been called, loading also makes
 * the target format match the input. Transfer mode, start and stop seconds and the CSV name are
 * plain stored values for the transfer code. resetAll restores the formats, file, flag and times
 * to their defaults.
 */
package zendetro.wavcsvwav;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class Parameters {
    // 各種定義を持つwav用AudioFormat（input/output）
    private static AudioFormat inWavAudioFmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                                                                    44100.0f,
                                                                    16,
                                                                    2,
                                                                    4,
                                                                    44100.0f,
                                                                    true);
    /**
     * Starts equal to the input default; setInWavFile copies each loaded input format here until
     * setTargetFmt marks the target as user-chosen.
     */
    private static AudioFormat targetAudioFmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                                                                    44100.0f,
                                                                    16,
                                                                    2,
                                                                    4,
                                                                    44100.0f,
                                                                    true);
    /**
     * Last file passed to setInWavFile, kept even when reading its header fails; null again after
     * resetAll.
     */
    private static File inWavFile = null;

    private static String inWavFilename = null;
    private static String inCsvFilename = null;
    /**
     * Set only by setTargetFmt and cleared only by resetAll; while true, loading an input WAV
     * leaves targetAudioFmt alone.
     */
    private static boolean isModifiedByUser = false;

    /**
     * Mode codes compared by TransferCsvToWav: CreateWav ignores the input WAV, ImprintReplace
     * replaces its frames with CSV values, ImprintAdd and ImprintSub add or subtract them, and
     * CreateCsv writes zero at frames where a CSV row applies.
     */
    public static final int CreateCsv = 0;
    public static final int CreateWav = 1;
    public static final int ImprintReplace = 2;
    public static final int ImprintAdd = 3;
    public static final int ImprintSub = 4;
    /**
     * Defaults to CreateCsv; resetAll does not change it.
     */
    private static int transferMode = CreateCsv;
    /**
     * Passed to Util.displayErrorDialog when a header read fails; being static, the most recent
     * constructor call sets it for all instances.
     */
    private static Rectangle parentBounds;
    /**
     * Time range in seconds, 0 until set; resetAll returns both to 0.
     */
    private static double startSec = 0;
    private static double stopSec = 0;
    
    /**
     * Clears the shared bounds, so dialogs raised afterwards get null until another constructor
     * call sets them.
     */
    public Parameters(){
        parentBounds =null;
    }
    public Parameters(Rectangle pb) {
        parentBounds =pb;
    }
    // true once the target format has been set by the user
    public boolean isModified() {
        return isModifiedByUser;
    }

    /**
     * Restores both formats to 44.1 kHz, 16-bit, stereo, 4-byte-frame, big-endian signed PCM and
     * clears file, flag and times; file names, transfer mode and bounds keep their values.
     */
    public void resetAll() {
        inWavAudioFmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                44100.0f,
                16,
                2,
                4,
                44100.0f,
                true);
        targetAudioFmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                44100.0f,
                16,
                2,
                4,
                44100.0f,
                true);
         inWavFile = null;
         isModifiedByUser = false;
         startSec = 0;
         stopSec = 0;        
    }
    
    public void setStartSec(double sec) {
        startSec = sec ;
    }
    public void setStopSec(double sec) {
        stopSec = sec ;
    }
    public double getStartSec() {
        return startSec ;
    }
    public double getStopSec() {
        return stopSec ;
    }
    public void setTransferMode(int tm) {
        transferMode = tm;
    }

    public int getTransferMode() {
        return transferMode;
    }

    public AudioFormat getTargetFmt() {
        return targetAudioFmt;
    }
    /**
     * Marking the format as user-chosen stops later input loads from overwriting it.
     */
    public void setTargetFmt(AudioFormat f) {
        targetAudioFmt = f;
        isModifiedByUser = true;
    }
    
    public AudioFormat getInWavFmt() {
        return inWavAudioFmt;
    }
    
    /**
     * The name is stored before loading, so it stays set even when this returns false.
     */
    public boolean setInWavFilename(String fn) {
    	inWavFilename = fn;
        return setInWavFile(new File(fn));
    }
    public String getInWavFilename() {
    	return inWavFilename;
    }

    public void setInCsvFilename(String fn) {
    	inCsvFilename = fn;
    }
    public String getInCsvFilename() {
    	return inCsvFilename;
    }
    
    public File getInWavFile() {
        return inWavFile;
    }
    /**
     * Reads only the header to get the format, then closes the stream. An unreadable file is
     * stored but leaves the formats unchanged and still returns true. An unsupported or failing
     * file shows a warning dialog and returns false.
     */
    public boolean setInWavFile(File f) {
        AudioInputStream inStream=null;
        inWavFile = f;                
        if (inWavFile.canRead()) {
            try {
                inStream = AudioSystem.getAudioInputStream(inWavFile);
                inWavAudioFmt= inStream.getFormat();
                // The input format becomes the target only while the user has not chosen one; for
                // example, a 48 kHz 24-bit input makes the output 48 kHz 24-bit too.
                if(isModifiedByUser==false) {
                    targetAudioFmt=inWavAudioFmt;
                }
            } catch (UnsupportedAudioFileException e) {
                Util.displayErrorDialog("Warnning: "+e.getMessage(), e.getStackTrace(), parentBounds);
                return false;
            } catch (IOException e) {
                Util.displayErrorDialog("Warnning: "+e.getMessage(), e.getStackTrace(), parentBounds);
                return false;
            }finally {
                try {
                    if(inStream != null) {
                        inStream.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return true;
    }
}
