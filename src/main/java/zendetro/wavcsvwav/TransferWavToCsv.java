/*
 * Exports a time window of a wav file as CSV text. doit opens the audio stream and reads about one
 * second of frames at a time. It turns the requested seconds into a byte window [start, stop) and
 * writes one line per frame in that window, decoding each frame's channels through
 * Util.byteToBigInteger. Errors go to stderr and to a dialog placed using the stored parent
 * bounds, and the finally block closes every stream that was opened.
 */
package zendetro.wavcsvwav;

import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;


public class TransferWavToCsv {

    /**
     * Bounds of the owning window, used only to position error dialogs.
     */
    private Rectangle parentBounds;
    public TransferWavToCsv(Rectangle pb) {
    parentBounds = pb;
    }
    /**
     * Writes the samples of the wav file between startSec and stopSec to a csv file,
     * one line per frame: time in seconds followed by the value of each channel.
     */
    public void doit( String csvFilename, String wavFilename, double startSec, double stopSec) {

        AudioInputStream inStream = null;

        OutputStream outStream = null;
        OutputStreamWriter outStreamWriter = null;
        BufferedWriter outBufferedWriter = null;
        try {
            File inFile = new File(wavFilename);
            inStream = AudioSystem.getAudioInputStream(inFile);
            AudioFormat audioFmt = inStream.getFormat();
            int frameSize = audioFmt.getFrameSize();
            int frameChannels = audioFmt.getChannels();
            double frameRate = audioFmt.getFrameRate();
            // The buffer holds one second of frames, with the frame rate truncated to an int
            // first; for example, 16-bit stereo at 44100 Hz gives 4 * 44100 = 176400 bytes.
            int bufferSize = frameSize * (int) frameRate;
            byte[] buffer = new byte[bufferSize];

            outStream = new FileOutputStream(csvFilename);
            outStreamWriter = new OutputStreamWriter(outStream, "MS932");
            outBufferedWriter = new BufferedWriter(outStreamWriter);

            // Times become byte positions from the start of the stream; with 4-byte frames at
            // 44100 Hz, a startSec of 0.5 gives 88200.
            long startOutputBytes = Math.round(frameSize *frameRate*startSec);
           long stopOutputBytes = Math.round(frameSize *frameRate*stopSec);

           long currentBytesOfBufferTop = 0;
           long currentBytesOfBufferEnd = 0;
           int bufferBytes = 0;
           BigInteger value[] = new BigInteger[frameChannels];
           long currentBytes = 0;


           // The read runs before the stop test, so one more buffer is read after the window ends;
           // -1 marks the end of the stream.
           while ((bufferBytes = inStream.read(buffer)) != -1
                   && currentBytes < stopOutputBytes) {
                currentBytesOfBufferEnd += bufferBytes;
                // Top and end give the absolute byte range of the buffer just read, and
                // currentBytes restarts at its top.
                currentBytesOfBufferTop = currentBytesOfBufferEnd- bufferBytes;
                currentBytes = currentBytesOfBufferTop;
                // check starttime and stoptime
                if(
                        (currentBytesOfBufferTop <= startOutputBytes) && (startOutputBytes < currentBytesOfBufferEnd)
                        || (currentBytesOfBufferTop > startOutputBytes) && (currentBytesOfBufferEnd <= stopOutputBytes)
                        || (currentBytesOfBufferTop <= stopOutputBytes) && (currentBytesOfBufferEnd > stopOutputBytes)
                        ){
                    // Reached only when the buffer overlaps the window: it holds the start, lies
                    // wholly inside, or holds the stop. The inner test then skips frames outside
                    // [start, stop) one frame at a time.
                    while(currentBytes < currentBytesOfBufferEnd){
                        if((startOutputBytes <= currentBytes) && (currentBytes < stopOutputBytes)){
                            // Integer division gives the frame index, which divided by the rate
                            // gives seconds: 88200 / 4 = 22050, and 22050 / 44100 = 0.5.
                            double currentSec = (currentBytes/frameSize)/frameRate;
                            String exposeString = String.valueOf(currentSec);
                            // The offset is the frame's position inside the buffer; the result has
                            // one value per channel, made negative where needed when the encoding
                            // is PCM_SIGNED.
                            value = Util.byteToBigInteger(buffer, audioFmt, (int)(currentBytes-currentBytesOfBufferTop));
                            for(int i=0;i< frameChannels; i++){
                                exposeString += ","+String.valueOf(value[i]);
                            }
                            exposeString += "\n";
                            outBufferedWriter.write(exposeString);
                        }
                        currentBytes += frameSize;
                    }
                }

            }
        } catch (UnsupportedAudioFileException e) {
            // After reporting, the method returns normally, leaving any lines already written in
            // the file.
            e.printStackTrace();
            System.err.println("UnsupportedAudioFileException error " + e.getMessage());
            
            Util.displayErrorDialog("Unsupported Audio File Exception error: "+ e.getMessage(), e.getStackTrace(),parentBounds); 
            
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("IO error " + e.getMessage());
            
            Util.displayErrorDialog("IO error: "+ e.getMessage(), e.getStackTrace(),parentBounds); 
            
            
        }finally {
            try {
               if (inStream != null) {
                   inStream.close();
               }
            } catch (IOException closeE) {
            }
            try {
                if (outBufferedWriter != null) {
                    // Closing the buffered writer flushes pending lines and closes the streams
                    // beneath it; only this close failure is shown to the user.
                    outBufferedWriter.close();
                }
             } catch (IOException closeE) {
                Util.displayErrorDialog("IO error: "+ closeE.getMessage(), closeE.getStackTrace(),parentBounds);
             }
            try {
                if (outStreamWriter != null) {
                    outStreamWriter.close();
                }
             } catch (IOException closeE) {
             }
            try {
                if (outStream != null) {
                    outStream.close();
                }
             } catch (IOException closeE) {
             }
        }
    }
}
