/*
 * Supplies fixed class and state tables, class factor 5 and the name "Big5" to the CharsetProber
 * machinery, and reports that it uses no language model.
 */
package org.melvito.detect.core;

/**
 * Big5 model.
 */
public class Big5Model extends CharsetProber
{
    /**
     * These fields are static yet assigned in the constructor, so each new instance reassigns
     * values shared by all instances; before the first construction the getters return null or 0.
     */
    static int CLASS_FACTOR;
    static int[] CLASS_TABLE;
    static int[] STATE_TABLE;
    static String CHARSET_NAME;

    public Big5Model()
    {
        CLASS_TABLE = new int[] {
            286331153, 1118481, 286331153, 286327057,
            286331153, 286331153, 286331153, 286331153,
            572662306, 572662306, 572662306, 572662306,
            572662306, 572662306, 572662306, 304226850,
            1145324612, 1145324612, 1145324612, 1145324612,
            858993460, 858993459, 858993459, 858993459,
            858993459, 858993459, 858993459, 858993459,
            858993459, 858993459, 858993459, 53687091
        };
        STATE_TABLE = new int[] {
            286339073, 304226833, 1
        };
        CHARSET_NAME = "Big5";
        CLASS_FACTOR = 5;
    }

    @Override
    public int[] getClassTable()
    {
        // Returns the shared array itself, so writes through it affect every instance.
        return CLASS_TABLE;
    }

    @Override
    public int[] getStateTable()
    {
        return STATE_TABLE;
    }

    @Override
    public int getClassFactor()
    {
        return CLASS_FACTOR;
    }

    @Override
    public String getCharsetName()
    {
        return CHARSET_NAME;
    }

    @Override
    public boolean isUsingLangModel()
    {
        return false;
    }
}
