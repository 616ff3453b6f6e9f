/*
 * Runs a set of charset probers over input bytes in step, dropping each one that reaches its error
 * state and reporting a charset through the abstract report method. feedData advances every active
 * prober byte by byte. It decides when a prober matches, when one or none is left, or when exactly
 * one prober without a language model and not named GB18030 remains. Otherwise, if several probers
 * with frequency models remain, analyzeProbers scores them with the shared StatisticalModel.
 * resolveGb18030 is the end-of-data step, and reset must follow initProbers so the active slots
 * match the new set.
 */
package org.melvito.detect.core;

/**
 * Charset group prober that runs a set of probers.
 */
public abstract class ProberGroup
{
    /**
     * Chosen by initProbers; a set has at most 15 entries, within the 16 slots of states and
     * activeIndexes.
     */
    CharsetProber[] probers;
    /**
     * Parallel to probers and of the same length: entry i is the frequency model for probers[i],
     * or null. The whole array is null for languages 1, 3 and 5.
     */
    ProbeModel[] probeModels;
    boolean hasModels;
    /**
     * Set to hasModels on reset and recomputed by analyzeProbers. It gates every statistical pass,
     * which also keeps analyzeProbers from reading a null probeModels.
     */
    boolean hasMultipleCandidates;
    StatisticalModel statistics;
    int probeCount;

    /* States of the active probers */
    byte[] states;

    /* Number of active probers */
    int activeCount;

    /* Indexes of the active probers */
    int[] activeIndexes;

    /* Charset detected */
    boolean detected;

    public ProberGroup() {
    	statistics = new StatisticalModel();
        // Both arrays are indexed by active slot, not by prober index; their 16 slots bound the
        // size of any prober set.
        states = new byte[16];
        activeIndexes = new int[16];
        // Language 0 selects the final branch, the 15-prober set with models.
        initProbers(0);
        reset();
    }

    public void reset() {
        hasMultipleCandidates = hasModels;
        detected = false;
        // Every prober becomes active again in order, with slot i holding prober i in state 0.
        activeCount = probeCount;
        int i;
        for (i = 0; i < activeCount; i++) {
            states[i] = 0;
            activeIndexes[i] = i;
        }
        statistics.reset();
    }

    /**
     * Initialize probers by searching language.
     * @param language to decode.
     */
    protected void initProbers(int language){
        // Any language outside 1 to 5 ends in the final branch, the same as 0.
        if(language<0||language>=6){
            language = 0;
        }
        probers = null;
        probeModels = null;
        if(language==1){
            probers = new CharsetProber[] {
                new HebrewProber(),
                new UcsProber(),
                new Utf8Prober(),
                new EscProber(),
                new Gb18030Prober(),
                new SbcsProber(),
                new LatinProber()
            };
        }else if(language==2){
            probers = new CharsetProber[] {
                new HebrewProber(),
                new SjisProber(),
                new EucJpProber(),
                new Big5Model(),
                new Utf16Prober(),
                new Big5Prober(),
                new Utf8StateMachine(),
                new Gb18030Prober(),
                new SbcsProber(),
                new LatinProber()
            };
            probeModels = new ProbeModel[] {
                null,
                new EucProber(),
                null,
                new EucKrProber(),
                null,
                null,
                new Utf8StateMachineModel(),
                null,
                null,
                null
            };
        }else if(language==3){
            probers = new CharsetProber[] {
                new HebrewProber(),
                new SjisProber(),
                new EucJpProber(),
                new Utf16Prober(),
                new Big5Prober(),
                new Gb18030Prober(),
                new SbcsProber(),
                new LatinProber()
            };
        }else if(language==4){
            probers = new CharsetProber[] {
                new HebrewProber(),
                new Big5Model(),
                new Utf16Prober(),
                new Utf8StateMachine(),
                new Gb18030Prober(),
                new SbcsProber(),
                new LatinProber()
            };
            probeModels = new ProbeModel[] {
                null,
                new EucKrProber(),
                null,
                new Utf8StateMachineModel(),
                null,
                null,
                null
            };
        }else if(language==5){
            probers = new CharsetProber[] {
                new HebrewProber(),
                new CyrillicCharsetProber(),
                new CyrillicEscProber(),
                new Gb18030Prober(),
                new SbcsProber(),
                new LatinProber()
            };
        }else{
            probers = new CharsetProber[] {
                    new HebrewProber(),
                    new UcsProber(),
                    new Utf8Prober(),
                    new EscProber(),
                    new CyrillicCharsetProber(),
                    new CyrillicEscProber(),
                    new Big5Model(),
                    new Utf8StateMachine(),
                    new SjisProber(),
                    new EucJpProber(),
                    new Utf16Prober(),
                    new Big5Prober(),
                    new Gb18030Prober(),
                    new SbcsProber(),
                    new LatinProber()
            };
            probeModels = new ProbeModel[] {
                    null,
                    null,
                    new Utf8Model(),
                    null,
                    new CyrillicProber(),
                    null,
                    new EucKrProber(),
                    new Utf8StateMachineModel(),
                    new EucProber(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            };
        }
        // Does not touch the active slots; reset must run afterwards, or activeCount and
        // activeIndexes still describe the previous set.
        hasModels = (probeModels!=null);
        probeCount = probers.length;

    }

    public abstract void report(String charset);

    /**
     * Decides between the last candidates when the data ends.
     */
    public void resolveGb18030()
    {
        if (detected)
            return;

        // With only two probers left and one named GB18030, the other is reported; any other count
        // goes straight to the statistical pass.
        if (activeCount == 2) {
            if (probers[activeIndexes[0]].getCharsetName().equals("GB18030")) {
                CharsetProber cs = probers[activeIndexes[1]];
                report(cs.getCharsetName());
                detected = true;
            } else if (probers[activeIndexes[1]].getCharsetName().equals("GB18030")) {
                CharsetProber cs = probers[activeIndexes[0]];
                report(cs.getCharsetName());
                detected = true;
            }
        }
        // The final pass runs with no new bytes and isEnd true, so the statistics gathered so far
        // may be enough to score.
        if(hasMultipleCandidates)
            analyzeProbers(null,0,true);
    }

    // Picks the candidate with the lowest statistical score.
    public void analyzeProbers(byte[] aBuf, int aLen,boolean isEnd)
    {
        int i = 0;
        int j = 0;
        int freqChars = 0, enoughData = 0;
        int bestIdx = -1;

        byte[] data = aBuf;
        boolean eof = isEnd;
        int len = aLen;
        // freqChars counts active probers that have a model; enoughData counts those that use no
        // language model and are not named GB18030.
        for (i = 0; i < activeCount; i++) {
            if (probeModels[activeIndexes[i]]!=null)
                freqChars++;	//if exist model
            if(!probers[activeIndexes[i]].isUsingLangModel()
                && !probers[activeIndexes[i]].getCharsetName().equals("GB18030"))
                enoughData++;
        }
        // A single model-bearing prober leaves nothing to compare, so the pass ends here and stays
        // off until reset.
        hasMultipleCandidates = (freqChars>1);
        if (hasMultipleCandidates){
            hasMultipleCandidates = statistics.sample(data,len);
            // Scores only once enough data was sampled, or some data by the end, and only when the
            // two counts above are equal.
            if (((eof && statistics.hasSomeData()) || statistics.hasEnoughData()) && (freqChars == enoughData)) {
                statistics.calculateFrequencies();
                float bestProportion = 0.0f;
                bestIdx = -1;
                int possibleCandidates = 0;
                for (j = 0; j < activeCount; j++) {//for all probers
                    if ((probeModels[activeIndexes[j]]!=null)
                        && !probers[activeIndexes[j]].getCharsetName().equals("Big5")) {
                        float proportion = statistics.score(
                            probeModels[activeIndexes[j]].firstFrequencies(),
                            probeModels[activeIndexes[j]].firstWeight(),
                            probeModels[activeIndexes[j]].secondFrequencies(),
                            probeModels[activeIndexes[j]].secondWeight());
                        // The first scored candidate is always taken, and later ones replace it
                        // only with a strictly lower score. For scores 0.4, 0.2 and 0.3 the second
                        // wins, and a tie keeps the earlier one.
                        if ((possibleCandidates==0) || (bestProportion > proportion)) {
                            bestProportion = proportion;
                            bestIdx = j;
                        }
                        possibleCandidates++;
                    }
                }
            }
        }
        // bestIdx is a slot index, so it maps through activeIndexes; when no candidate was scored,
        // nothing is reported.
        if (bestIdx >= 0) {
            report(probers[activeIndexes[bestIdx]].getCharsetName());
            detected = true;
        }
    }

    public boolean feedData(byte[] aBuf, int aLen)
    {
        /* Cache the length that does not change in the loop */
        int aaLen = aLen;
        int i = 0;
        byte st;
        // For each byte, j walks the active slots: a prober in state 2 is reported at once, state
        // 1 removes it, and any other state is stored for the next byte.
        while (i < aaLen) {
            byte b = aBuf[i];
            int j = 0;
            while (true) {
                int count = activeCount;
                if (j < count) {
                    st = CharsetProber.getNextState(
                        probers[activeIndexes[j]],
                        b,
                        states[j]);
                    if (st != 2) {
                        if (st == 1) {
                            // Drop this prober; the last active one takes its place
                            activeCount--;
                            // The moved prober has not yet seen this byte, so j stays put and that
                            // prober is fed next. For example, slots holding probers 0,1,2,3
                            // become 0,3,2 when slot 1 is dropped, and prober 3 then runs from
                            // slot 1.
                            if (j < activeCount) {
                                activeIndexes[j] = activeIndexes[activeCount];
                                states[j] = states[activeCount];
                            }
                            continue;
                        }
                        states[j] = st;
                        j++;
                        continue;
                    }
                    report(probers[activeIndexes[j]].getCharsetName());
                } else if (count <= 1) {
                    if (1 == count) {
                        report(probers[activeIndexes[0]].getCharsetName());
                    }
                } else {
                    // Counts the active probers that use no language model, other than GB18030.
                    // Exactly one such prober is reported; otherwise the next byte is read.
                    int sbcsLatin = 0;
                    int indLatin = 0;

                    for (int k = 0; k < activeCount; k++) {
                        if (!probers[activeIndexes[k]].isUsingLangModel() && !probers[activeIndexes[k]].getCharsetName().equals("GB18030")) {
                            sbcsLatin++;
                            indLatin = k;
                        }
                    }
                    if (1 != sbcsLatin) {
                        // Still undecided, go on with the next byte
                        i++;
                        break;
                    }
                    report(probers[activeIndexes[indLatin]].getCharsetName());
                }
                // Any decision ends the call at once, leaving the rest of the buffer unread.
                detected = true;
                return detected;
            }
        }
        // Reached only after the whole buffer passed without a decision; a zero-length buffer
        // comes straight here.
        if (hasMultipleCandidates)
            analyzeData(aBuf,aLen);
        return detected;
    }

    public void analyzeData(byte[] aBuf, int aLen) {
        analyzeProbers(aBuf,aLen,false);
    }

    /**
     * Return candidate List
     */
    public String[] getPossibleCharsets() {
        // Returns "nomatch" when no prober is left; otherwise the names follow the current slot
        // order, which removals reshuffle.
        if (activeCount <= 0) {
            return new String[] { "nomatch" };
        }

        String[] ret = new String[activeCount];

        for (int i = 0; i < activeCount; i++) {
            ret[i] = probers[activeIndexes[i]].getCharsetName();
        }
        return ret;
    }
}
