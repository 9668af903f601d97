package zendetro.wavcsvwav;

import java.awt.Rectangle;
import java.math.BigInteger;

import javax.sound.sampled.AudioFormat;
import javax.swing.JFrame;

/**
 * utilitites methods
 * 
 * this class has some methods that
 * convert byte[] frame data to long or BigInteger array or Double,  
 * convert long or BigInteger array to byte[] frame data ,
 * and some methods
 */
public class Util {
	
    /**
     * display Error Dialogue
     * 
     * @param mes
     * @param parentBounds
     */
	public static void displayErrorDialog(String mes, Rectangle parentBounds){ 
		JFrame jf = new JFrame();
		// Places the dialog's owner frame at the centre of the parent bounds, clamped to be
		// non-negative.
		int x = Math.max(0, parentBounds.x + parentBounds.width/2);
		int y = Math.max(0, parentBounds.y + parentBounds.height/2);
		jf.setLocation(x, y);
		
	    new ErrorMessageDialog(jf, mes).setVisible(true);
	    
	}
	
	/**
	 * display Error Dialogue with Stack trace
     *
	 * @param mes
	 * @param ste
	 * @param parentBounds
	 */
    public static void displayErrorDialog(String mes, StackTraceElement[] ste, Rectangle parentBounds){ 
        JFrame jf = new JFrame();
        int x = Math.max(0, parentBounds.x + parentBounds.width/2);
        int y = Math.max(0, parentBounds.y + parentBounds.height/2);
        jf.setLocation(x, y);
        
        // The stack trace is shown above the message text.
        String stmes = "Stack trace begin -------->>\n";
        // print stack trace 
        for(int i=0; i<ste.length; i++){
        	stmes += ste[i].toString()+"\n";
        }
        stmes += "<<-------- Stack trace end \n\n";
        
        new ErrorMessageDialog(jf,stmes + mes).setVisible(true);
        
    }
		
	

	
	/**
	 * convert byte pcm frame data to long array
	 * 
     * This method only converts frame data to  long[](數のオーバーフローに注意）
     * The value of bits more than 32bit will be discarded
     *  if the resolution is more than or equal to 32 bits.
     * 
	 * @param frame sampled pcm data. only a frame of data is handled
	 * @param fmt audio format of audio data
	 * @param buffOffset offset value for buffer
	 * 
	 * 
	 * @return: long[] value: value of one sample (corresponding to number of channels)
	 */
	public static long[] byteToLong(byte[] frame,AudioFormat fmt, int buffOffset){
		
		// Any encoding other than PCM_SIGNED, including unsigned and non-PCM ones, is decoded as
		// unsigned.
		boolean isSigned = (fmt.getEncoding() == AudioFormat.Encoding.PCM_SIGNED);
	    // byte order in the buffer.
		boolean isBigEndian  = fmt.isBigEndian();	    
		// Number of channels
		int numOfChannels = fmt.getChannels();
		// bytes of the value
		int sampleSizeInBytes = fmt.getSampleSizeInBits()/8;
		// array of returned value
		long[] value = new long[numOfChannels];
		
		// for each value
		for(int channel = 0; channel< numOfChannels; channel++ ){
			// Bytes are combined most significant first; for little-endian data the index is
			// mirrored so the last byte of each sample is read first.
			for(int pos = 0; pos<sampleSizeInBytes; pos++){
				// Channels are laid out back to back within a frame, each taking sampleSizeInBytes
				// bytes from buffOffset.
				int offset = sampleSizeInBytes*channel+buffOffset;
				// convert byte data to value
			    value[channel] += ((frame[ (isBigEndian?pos: sampleSizeInBytes-1-pos)
			                                      +offset
			                                    ]&0xff)<<(sampleSizeInBytes-1-pos)*8);				
			}
			
			// conversion for sign data
			int sampleSizeinBit = fmt.getSampleSizeInBits(); 
			// Values at or above 2^(bits-1) are wrapped negative only when signed; e.g. 16-bit
			// 0xFFFF becomes 65535 - 65536 = -1. For unsigned data the subtraction is zero.
			if(value[channel]>=(long)Math.pow(2.0,sampleSizeinBit-1)){
				value[channel] -= (long) (isSigned?Math.pow(2.0,sampleSizeinBit):0);
			}			
		}		
		return value;		
	}
	
    /**
     * convert byte pcm frame data to BigInteger array(no overflow).
     * 
     * @param frame
     * @param fmt
     * @param buffOffset offset value for buffer (data position to be converted)
     * 
     * @return
     */
    public static BigInteger[] byteToBigInteger(byte[] frame,AudioFormat fmt, int buffOffset){
        
        // Same decoding as byteToLong, but BigInteger keeps every bit for any sample size.
        boolean isSigned = (fmt.getEncoding() == AudioFormat.Encoding.PCM_SIGNED);
        // byte order in the buffer.
        boolean isBigEndian  = fmt.isBigEndian();        
        // Number of channels
        int numOfChannels = fmt.getChannels();
        // bytes of the value
        int sampleSizeInBytes = fmt.getSampleSizeInBits()/8;
        // array of returned value
        BigInteger[] value = new BigInteger[numOfChannels];
        
        // for each value
        for(int i = 0; i< numOfChannels; i++ ){
        value[i] = BigInteger.ZERO;
        }
        
        for(int channel = 0; channel< numOfChannels; channel++ ){
            for(int pos = 0; pos<sampleSizeInBytes; pos++){
                int offset = sampleSizeInBytes*channel+buffOffset;
                
                // convert byte data to value
                BigInteger f = BigInteger.valueOf(frame[ (isBigEndian?pos: sampleSizeInBytes-1-pos)
                                                  +offset
                                                ]&0xff);
                value[channel] 
                       = value[channel].add(f.shiftLeft((sampleSizeInBytes-1-pos)*8));
            }
            
            // conversion for sign data
            int sampleSizeinBit = fmt.getSampleSizeInBits(); 
            // max is the smallest value whose top bit is set; mkneg is 2^bits, the offset that
            // restores the two's complement value.
            BigInteger max = BigInteger.valueOf(2).pow(sampleSizeinBit-1);
            BigInteger mkneg = BigInteger.valueOf(2).pow(sampleSizeinBit);
            if( (value[channel].compareTo(max) >= 0)
                    &&(isSigned)
            ){
                value[channel] = value[channel].subtract(mkneg);
            } 
        }
        return value;        
    }
	
    /**
     * convert byte pcm frame data to Double array(Overflow may exist.)
     * 
     * @param frame
     * @param fmt
     * @param buffOffset offset value for buffer (data position to be converted)
     * 
     * @return
     */
    public static Double[] byteToDouble(byte[] frame,AudioFormat fmt, int buffOffset){
        
        // Same decoding as byteToLong with doubles, which are exact only while values fit in 53
        // bits.
        boolean isSigned = (fmt.getEncoding() == AudioFormat.Encoding.PCM_SIGNED);
        // byte order in the buffer.
        boolean isBigEndian  = fmt.isBigEndian();        
        // Number of channels
        int numOfChannels = fmt.getChannels();
        // bytes of the value
        int sampleSizeInBytes = fmt.getSampleSizeInBits()/8;
        // array of returned value
        Double[] value = new Double[numOfChannels];
        
        // for each value
        for(int i = 0; i< numOfChannels; i++ ){
        value[i] = 0.0;
        }
        
        // weight of each byte position
        Double mPow[] = new Double[sampleSizeInBytes];
        for(int pos = 0; pos<sampleSizeInBytes; pos++){
        // Weight of each byte, most significant first; e.g. for 3-byte samples the weights are
        // 65536, 256, 1.
        mPow[pos] = Math.pow(2, (sampleSizeInBytes-1-pos)*8);
        }
        
        for(int channel = 0; channel< numOfChannels; channel++ ){
            for(int pos = 0; pos<sampleSizeInBytes; pos++){
                int offset = sampleSizeInBytes*channel+buffOffset;
                
                // convert byte data to value
                double f = frame[ (isBigEndian?pos: sampleSizeInBytes-1-pos)
                                                  +offset
                                                ]&0xff; 
                value[channel] 
                       = value[channel] + f * mPow[pos]; 
            }
            
            // conversion for sign data
            int sampleSizeinBit = fmt.getSampleSizeInBits(); 
            double max = Math.pow(2,sampleSizeinBit-1);
            double mkneg = Math.pow(2,sampleSizeinBit);
            if( (value[channel] >= max)
                    &&(isSigned)
            ){
                value[channel] = value[channel] - mkneg;
            } 
        }
        return value;        
    }
	
	/**
	 * convert long array to byte pcm frame data.
	 * 
	 * @param tfmt: audio format of the audio data
	 * @param value : value of one sample (corresponding to number of channels)
     * @return buffer: sampled pcm data.
	 */
	public static byte[] longToByte(long[] value,AudioFormat tfmt){
		
		// The following information is  based on 
		// audioFmt
		boolean isSigned = (tfmt.getEncoding() == AudioFormat.Encoding.PCM_SIGNED);
		// byte order in the buffer.
		boolean isBigEndian  = tfmt.isBigEndian();
		// Number of channels
		int numOfChannels = tfmt.getChannels();
		// bytes of the value
		int sampleSizeInBytes = tfmt.getSampleSizeInBits()/8;
		// the buffer frame.
		int frameSize = tfmt.getFrameSize();
		// The returned array holds exactly one frame, so the output is a single frame per call.
		byte[] buffer = new byte[frameSize];
				
		for(int channel = 0; channel< numOfChannels; channel++ ){
			if (!isSigned) {
				 // Unsigned formats take the absolute value, so a negative input is mirrored
				 // rather than offset; the caller's array is changed in place.
				 value[channel] = value[channel] < 0? -value[channel]: value[channel];
			}			
			for(int pos = 0; pos<sampleSizeInBytes; pos++){
			    int offset = sampleSizeInBytes*channel;
			    // Bytes are written most significant first, with little-endian order mirrored
			    // within each sample; bits above the sample size are dropped.
			    buffer[ (isBigEndian?pos: sampleSizeInBytes-1-pos) +offset
			                 ] = (byte)((value[channel]>>>(sampleSizeInBytes-1-pos)*8)&0xff);				
			}						
		}
		return buffer;		
	}
	/**
	 * convert BigInteger array to byte pcm frame data.
	 * 
	 * @param tfmt: audio format of the audio data
	 * @param value : value of one sample (corresponding to number of channels)
     * @return buffer: sampled pcm data.
	 */
	public static byte[] BigIntegerToByte(BigInteger[] value,AudioFormat tfmt){
		
		// The following information is  based on 
		// audioFmt
		boolean isSigned = (tfmt.getEncoding() == AudioFormat.Encoding.PCM_SIGNED);
		// byte order in the buffer.
		boolean isBigEndian  = tfmt.isBigEndian();
		// Number of channels
		int numOfChannels = tfmt.getChannels();
		// bytes of the value
		int sampleSizeInBytes = tfmt.getSampleSizeInBits()/8;
		// the buffer frame.
		int frameSize = tfmt.getFrameSize();
		// Frame size from the format sets the output length; channels past numOfChannels times the
		// sample size stay zero.
		byte[] buffer = new byte[frameSize];
				
		BigInteger bmask = BigInteger.valueOf(255);
		
		for(int channel = 0; channel< numOfChannels; channel++ ){
			if (!isSigned) {
				 // The absolute value is stored back into the caller's array.
				 value[channel] = value[channel].abs();
			}			
			for(int pos = 0; pos<sampleSizeInBytes; pos++){
			    int offset = sampleSizeInBytes*channel;
			    // The shifted value is masked to its low 8 bits; for negative values the shift and
			    // mask keep two's complement bytes, e.g. -1 gives 0xFF for every byte.
			    byte val = value[channel].shiftRight((sampleSizeInBytes-1-pos)*8).
			                      and(bmask).byteValue();
                buffer[ (isBigEndian?pos: sampleSizeInBytes-1-pos) +offset
			                 ] = val;				
			}						
		}
		return buffer;		
	}
}
