/*
 * Writes a WAV file whose samples come from a CSV file, optionally merged with the frames of an
 * input WAV, using the shared Parameters settings captured when the object is built. doit opens
 * the streams, turns start and stop seconds into byte offsets, and hands a custom AudioInputStream
 * to AudioSystem.write. The writer pulls bytes through CsvWavInputStream, whose readOneFrame
 * builds one target frame per call. It takes the next input frame rescaled to the target bit
 * depth, then applies the current CSV row by replacing, adding, subtracting or zeroing, once the
 * row's time is reached and lies in range. Positions are tracked in bytes, so frame sizes and rate
 * stay fixed for the run.
 */
package zendetro.wavcsvwav;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class TransferCsvToWav {
    /**
     * Every field below is captured once from the shared settings when this object is built, so
     * Parameters must be filled in before constructing it.
     */
    private Parameters param = new Parameters();
    private AudioInputStream inWavStream;
    private InputStream csvStream;
    private InputStreamReader csvStreamReader;
    private BufferedReader csvBufferedReader;
    private File inWavFile = param.getInWavFile();
    private File targetFile = null;
    private AudioFormat inWavAudioFmt = param.getInWavFmt();
    private AudioFormat targetAudioFmt = param.getTargetFmt();
    private int inWavFrameSize = inWavAudioFmt.getFrameSize();
    private int targetFrameSize = targetAudioFmt.getFrameSize();
    private int inWavChannels = inWavAudioFmt.getChannels();
    private int targetChannels = targetAudioFmt.getChannels();
    private Double inWavFrameRate = (double) inWavAudioFmt.getFrameRate();
    private Double targetFrameRate = (double) targetAudioFmt.getFrameRate();
    /**
     * Holds one second of input: 4-byte frames at 44100 fps give a 176400-byte buffer.
     */
    private int inWavBufferSize = inWavFrameSize * inWavFrameRate.intValue();

    private byte[] inWavBuffer = new byte[inWavBufferSize];
    private byte[] targetFrame = new byte[targetFrameSize];
    /**
     * Target byte offsets for startSec and stopSec, set by doit before any frame is built.
     */
    private long startBytes;
    private long stopBytes;
    private int transferMode = param.getTransferMode();

    /**
     * Input byte offsets of the buffer's first byte, its one-past-last byte, and the next input
     * frame to use; all become -1 once the input ends.
     */
    private long currentBytesOfInWavBufferTop = 0;
    private long currentBytesOfInWavBufferEnd = 0;
    private long currentBytesOfInWav = 0;
    /**
     * Target byte offset at which the current CSV row applies.
     */
    private long currentBytesOfCsv = 0;
    // values of the current CSV row, held with currentBytesOfCsv until the target reaches it
    private BigInteger[] csvFrameInBigInt = new BigInteger[targetChannels];
    /**
     * Bytes of target produced so far; compared with the input and CSV offsets to line frames up.
     */
    private long currentBytesOfTarget = 0;
    /**
     * False while a read row still lies ahead of the target, so that row is kept instead of
     * reading the next.
     */
    private boolean csvReadNextLine = true;
    private boolean csvEnd = false;
    private boolean inWavEnd = false;    

    private Rectangle parentBounds;
    public TransferCsvToWav(Rectangle pb) {
        parentBounds =pb;
    }
    /**
     * Output goes straight to targetFilename when no input WAV is used; otherwise it goes to
     * targetFilename with "$" appended. Errors are reported by dialog instead of being thrown, and
     * every stream is closed in finally.
     */
    public void doit(String csvFilename, String targetFilename,double startSec, double stopSec) {
        FileOutputStream targetStream = null;

        try {
            // The input WAV is used only if it is an existing regular file and the mode is not
            // CreateWav; otherwise inWavEnd starts true so readOneFrame never reads it.
            if (inWavFile != null && inWavFile.isFile()==true && transferMode != param.CreateWav) {
                inWavStream = AudioSystem.getAudioInputStream(inWavFile);     
                targetFile = new File(targetFilename + "$");
            } else {
                inWavEnd = true;
                inWavStream = null;
                targetFile = new File(targetFilename);
            }

            targetStream = new FileOutputStream(targetFile);
            csvStream = new FileInputStream(csvFilename);
            csvStreamReader = new InputStreamReader(csvStream, "MS932");
            csvBufferedReader = new BufferedReader(csvStreamReader);
            AudioFormat targetFmt = param.getTargetFmt();

            // Seconds to bytes, rounded: with 4-byte frames at 44100 fps, startSec 1.5 gives
            // 264600.
            startBytes = Math.round(targetFrameSize * targetFrameRate * startSec);
            // The stream is given stopBytes/targetFrameSize+1 frames; stopSec 1.0 with 4-byte
            // frames at 44100 fps yields 44101 frames, the one at stopBytes included.
            stopBytes = Math.round(targetFrameSize * targetFrameRate * stopSec); 

            // バイト型インプットストリームを CsvWav フォーマットのストリームに変換
            AudioInputStream ais
                = new CsvWavAudioInputStream( targetFmt, stopBytes/targetFrameSize + 1);
                
            // CsvWav フォーマットの AudioInputStream を指定されたファイルに WAV で書き出す
            AudioSystem.write( ais, AudioFileFormat.Type.WAVE, targetStream );
            targetStream.flush();
            
        } catch (UnsupportedAudioFileException e) {
            e.printStackTrace();
            System.err.println("Unsupported Audio File Exception error " + e.getMessage());
            Util.displayErrorDialog("Unsupported Audio File Exception error: " + e.getMessage(), e.getStackTrace(), parentBounds);
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("IO error " + e.getMessage());
            Util.displayErrorDialog("IO error: " + e.getMessage(), e.getStackTrace(), parentBounds);
        }
        finally {
            
            // Each close has its own try, so one failure does not skip the others.
            try {
                if(inWavStream != null) {inWavStream.close();}
            } catch (IOException e) {
            }
            try {
                if(targetStream != null) {targetStream.close();}
            } catch (IOException e) {
            }
            try {
                if(csvBufferedReader != null) {csvBufferedReader.close();}
            } catch (IOException e) {
            }
            try {
                if(csvStreamReader != null) {csvStreamReader.close();}
            } catch (IOException e) {
            }
            try {
                if(csvStream != null) {csvStream.close();}
            } catch (IOException e) {
            }
            
        }
    }
    /**
     * The frame count bounds the otherwise endless source, so AudioSystem.write stops just after
     * the stop time.
     */
    private class CsvWavAudioInputStream extends AudioInputStream {
        private CsvWavAudioInputStream( AudioFormat fmt, long frames ) {
            super( new CsvWavInputStream( fmt ), fmt, frames );
        }
    }

    /**
     * Keeps no state of its own; every read continues from the outer object's fields where the
     * previous read stopped.
     */
    private class CsvWavInputStream extends InputStream {
        public CsvWavInputStream( AudioFormat fmt ){
        }
        
        /**
         * Builds the next frame into targetFrame and always returns targetFrameSize, so the data
         * ends only at the frame count given to CsvWavAudioInputStream.
         */
        public int readOneFrame() throws IOException {
            byte[] inWavFrame = new byte[inWavFrameSize];
            BigInteger[] targetFrameInBigInt = new BigInteger[targetChannels];
            // The frame starts silent, so with no input left and no CSV row applying the output
            // frame is zero.
            for(int i=0;i<targetChannels;i++){
                targetFrameInBigInt[i] = BigInteger.ZERO;
            }
            long inWavReadedBytes =0;
        		try {
        	            if (inWavEnd==false && transferMode != param.CreateWav) {
        	                // Refills the one-second buffer once the next input byte is past its
        	                // end; at end of input all offsets are set to -1 and inWavEnd stops
        	                // further refills.
        	                if (currentBytesOfInWavBufferEnd ==0 ||  currentBytesOfInWav >= currentBytesOfInWavBufferEnd) {
                	        	if(inWavStream != null) {
        	                        inWavReadedBytes = inWavStream.read(inWavBuffer);
                	        	}else {
                	        		inWavReadedBytes = -1;
                	        	}
        	                    if(inWavReadedBytes < 0){
        	                        inWavEnd = true;
        	                        currentBytesOfInWav = -1;
        	                        currentBytesOfInWavBufferTop = -1;
        	                        currentBytesOfInWavBufferEnd = -1;
        	                        inWavReadedBytes =0;
        	                    }
        	                    currentBytesOfInWavBufferTop = currentBytesOfInWavBufferEnd;
        	                    currentBytesOfInWavBufferEnd = currentBytesOfInWavBufferTop + inWavReadedBytes;
        	                }
        	
        	                // An input frame is consumed only when its frame index equals the
        	                // target frame index, keeping one input frame per target frame.
        	                if ((currentBytesOfInWav/inWavFrameSize) == (currentBytesOfTarget/targetFrameSize)) {
        	                    for (int len = 0; len < inWavFrameSize; len++) {
        	                        // Buffer index is the input offset minus the offset of the
        	                        // buffer's first byte.
        	                        inWavFrame[len] = inWavBuffer[((int)(currentBytesOfInWav - currentBytesOfInWavBufferTop)) + len];
        	                    }
        	                    targetFrameInBigInt = Util.byteToBigInteger(inWavFrame, inWavAudioFmt, 0);
        	                    // Rescales by a power of two: a 24-bit input for a 16-bit target
        	                    // gives factor -8, dividing each value by 256, while 8-bit to
        	                    // 16-bit multiplies by 256. Only inWavChannels values are scaled.
        	                    int factor = targetAudioFmt.getSampleSizeInBits() - inWavAudioFmt.getSampleSizeInBits();
        	                    if (factor < 0) {
        	                        BigInteger div = BigInteger.valueOf((long)Math.pow(2, -factor));
        	                        for (int i = 0; i < inWavChannels; i++) {
        	                            targetFrameInBigInt[i] = targetFrameInBigInt[i].divide(div);
        	                        }
        	                    } else if (factor > 0) {
        	                        BigInteger mul = BigInteger.valueOf((long)Math.pow(2, factor));
        	                        for (int i = 0; i < inWavChannels; i++) {
        	                            targetFrameInBigInt[i] = targetFrameInBigInt[i].multiply(mul);
        	                        }
        	                    }
        	                    currentBytesOfInWav = currentBytesOfInWav + inWavFrameSize;
        	                }
        	            }
        	
        	            // A new row is read at the start and after the previous row has been
        	            // reached.
        	            if(csvEnd == false && csvReadNextLine == true) {
        	                String csvLine = csvBufferedReader.readLine();
        	                if(csvLine != null){
        	                    String[] csvVal = csvLine.split(",");
        	                    // The first column is a time in seconds turned into a target byte
        	                    // offset: "0.5,100,-200" with 4-byte frames at 44100 fps gives
        	                    // 88200, with channel values 100 and -200. Missing columns become
        	                    // zero.
        	                    currentBytesOfCsv = Math.round((double) targetFrameSize * targetFrameRate.intValue() * Double.parseDouble(csvVal[0]));
        	                    for (int channel = 0;channel<targetChannels; channel++){
        	                        if(((channel+1) < csvVal.length) && csvVal[channel+1] !=null) {
        	                            csvFrameInBigInt[channel] = new BigInteger(csvVal[channel + 1]);
        	                        }else {
        	                            csvFrameInBigInt[channel] = BigInteger.ZERO;
        	                        }
        	                    }
        	                } else {
        	                    csvEnd = true;
        	                }
        	            }
        	
        	            // A row takes effect once the target reaches its offset; until then it is
        	            // held with csvReadNextLine false. Rows outside the start and stop byte
        	            // range are consumed without changing the frame.
        	            if (csvEnd == false && currentBytesOfCsv <= currentBytesOfTarget) {
        	                csvReadNextLine = true;
        	                if (currentBytesOfCsv >= startBytes && currentBytesOfCsv <= stopBytes) {
        	                    // Replace and CreateWav take the CSV values as the whole frame,
        	                    // discarding any input frame.
        	                    if (transferMode == param.ImprintReplace || transferMode == param.CreateWav) {
                                    targetFrameInBigInt = csvFrameInBigInt;
                                } else {
                    	                for (int i = 0; i < targetChannels; i++) {
                    	                    if (transferMode == param.ImprintAdd) {
                    	                        targetFrameInBigInt[i] = targetFrameInBigInt[i].add(csvFrameInBigInt[i]);
                    	                    } else if (transferMode == param.ImprintSub) {
                    	                        targetFrameInBigInt[i] = targetFrameInBigInt[i].subtract(csvFrameInBigInt[i]);
                    	                    } else /* transferMode == CreateCsv */ {
                    	                        targetFrameInBigInt[i] = BigInteger.ZERO;
                    	                    }
                    	                }
                                }
        	                }
        	            } else{
        	                csvReadNextLine = false;
        	            }
        	
        	            // Frames past stopBytes are still emitted but zeroed, and the target
        	            // offset advances either way.
        	            targetFrame = Util.BigIntegerToByte(targetFrameInBigInt, targetAudioFmt);
        	            if (currentBytesOfTarget <= stopBytes) {
        	                currentBytesOfTarget = currentBytesOfTarget + targetFrameSize;
        	            } else {
        	                for (int i = 0; i < targetFrameSize; i++) {
        	                    targetFrame[i] = 0;
        	                }
        	                currentBytesOfTarget = currentBytesOfTarget + targetFrameSize;
        	            }
        		}catch (IOException e) {
                        e.printStackTrace();
                        System.err.println("IO error " + e.getMessage());
                        Util.displayErrorDialog("IO error: " + e.getMessage(), e.getStackTrace(), parentBounds);
                        throw e;
                     }
            return targetFrameSize;
        }

        @Override
        public int read() throws IOException {
            try{
                readOneFrame();
            }catch (IOException e) {
                throw e;
            }
            return targetFrame[0] & 0xff;
        }

        @Override
        public int read( byte[] abBuffer, int nOffset, int nLength ) throws IOException {
            int len=0;
            int ret=0;
            try{
                while ((len < nLength) && (ret=readOneFrame()) > 0 ){
                    System.arraycopy( targetFrame, 0, abBuffer, nOffset + len, targetFrameSize);
                    len = len + ret;
                }
            }catch (IOException e) {
                throw e;
            }  
            // Gives -1 only when nothing was copied and readOneFrame returned a negative size.
            if(ret<0 && len <=0) {
                len=-1; //EOF
            }
            return len;
        }
        /**
         * With 4-byte frames this reports 2147483644 bytes.
         */
        @Override
        public int available() {
            // largest whole number of frames that fits in an int
            return (Integer.MAX_VALUE / targetFrameSize)*targetFrameSize;
        }
    }
}
