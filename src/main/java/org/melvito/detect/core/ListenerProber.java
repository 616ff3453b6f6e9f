package org.melvito.detect.core;

/**
 * Charset group prober that reports the detected charset to a listener.
 */
public class ListenerProber extends ProberGroup
{
	CharsetListener listener = null;

    @Override
    public void report(String charset)
    {
    	if(listener!=null)
    		listener.onCharsetDetected(charset);
    }
    
    public void setListener(CharsetListener l)
    {
    	listener = l;
    }

    /**
     * Checks whether the first aLen bytes are all 7-bit ASCII.
     */
    public boolean isAscii(byte[] aBuf, int aLen)
    {
        int i;
        for (i = 0; i < aLen; i++)
            if ((aBuf[i] & 0x80) != 0)
                return false;

        return true;
    }

    /**
     * Feeds the data to the probers.
     * Returns whether a charset was detected.
     */
    public boolean handleData(byte[] aBuf, int aLen,boolean bNoISO2022) {
        // A null buffer or bNoISO2022 returns false without feeding any prober.
        if (aBuf != null && !bNoISO2022) {
            return feedData(aBuf, aLen);
        }
        return false;
    }
}
