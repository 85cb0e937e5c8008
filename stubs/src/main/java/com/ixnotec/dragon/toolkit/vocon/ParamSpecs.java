// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

/** The recognizer's parameters: front-end (Fx) and context (Ctx) ones. */
public final class ParamSpecs {

    public static final class Fx {
        public static final VoconParam START_ENABLE = new VoconParam();
        public static final VoconParam MINSPEECH = new VoconParam();
        public static final VoconParam TIMEOUT_LSILENCE = new VoconParam();
        public static final VoconParam TIMEOUT_SPEECH = new VoconParam();
        public static final VoconParam EVENT_TIMER = new VoconParam();
        public static final VoconParam KNOWN_SPEAKER_CHANGES = new VoconParam();
        public static final VoconParam FARTALK = new VoconParam();
        public static final VoconParam SPEAKER_ADAPTATION = new VoconParam();
        public static final VoconParam ABSOLUTE_THRESHOLD = new VoconParam();
        public static final VoconParam SENSITIVITY = new VoconParam();
        public static final VoconParam ENABLEFETCHPCMAUDIO = new VoconParam();
        public static final VoconParam TSILENCE = new VoconParam();

        private Fx() {
        }
    }

    public static final class Ctx {
        public static final VoconParam TSILENCE_FX = new VoconParam();
        public static final VoconParam TSILENCE = new VoconParam();
        public static final VoconParam ACCURACY = new VoconParam();
        public static final VoconParam MAXNBEST = new VoconParam();

        private Ctx() {
        }
    }

    private ParamSpecs() {
    }
}
