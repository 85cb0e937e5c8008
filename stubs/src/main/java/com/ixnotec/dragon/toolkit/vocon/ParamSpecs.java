// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

/** The recognizer's parameters: front-end (Fx) and context (Ctx) ones. */
public final class ParamSpecs {

    public static final class Fx {
        public static final VoconParam START_ENABLE = new VoconParam("FX_START_ENABLE");
        public static final VoconParam MINSPEECH = new VoconParam("FX_MINSPEECH");
        public static final VoconParam TIMEOUT_LSILENCE = new VoconParam("FX_TIMEOUT_LSILENCE");
        public static final VoconParam TIMEOUT_SPEECH = new VoconParam("FX_TIMEOUT_SPEECH");
        public static final VoconParam EVENT_TIMER = new VoconParam("FX_EVENT_TIMER");
        public static final VoconParam KNOWN_SPEAKER_CHANGES = new VoconParam("FX_KNOWN_SPEAKER_CHANGES");
        public static final VoconParam FARTALK = new VoconParam("FX_FARTALK");
        public static final VoconParam SPEAKER_ADAPTATION = new VoconParam("FX_SPEAKER_ADAPTATION");
        public static final VoconParam ABSOLUTE_THRESHOLD = new VoconParam("FX_ABSOLUTE_THRESHOLD");
        public static final VoconParam SENSITIVITY = new VoconParam("FX_SENSITIVITY");
        public static final VoconParam ENABLEFETCHPCMAUDIO = new VoconParam("FX_ENABLEFETCHPCMAUDIO");
        public static final VoconParam TSILENCE = new VoconParam("FX_TSILENCE");

        private Fx() {
        }
    }

    public static final class Ctx {
        public static final VoconParam TSILENCE_FX = new VoconParam("CTX_TSILENCE_FX");
        public static final VoconParam TSILENCE = new VoconParam("CTX_TSILENCE");
        public static final VoconParam ACCURACY = new VoconParam("CTX_ACCURACY");
        public static final VoconParam MAXNBEST = new VoconParam("CTX_MAXNBEST");

        private Ctx() {
        }
    }

    private ParamSpecs() {
    }
}
