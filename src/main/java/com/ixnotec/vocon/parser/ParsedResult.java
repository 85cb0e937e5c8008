/*
 * Holds one parsed hypothesis: rule name, utterance, confidence, begin and end times, and a map
 * from tag name to TagValue. Package-private setters and putTag let VoconResultParser fill it
 * while parsing. Outside the package, only the getters and setTagTextValue read or change it.
 * Lookups by an unknown tag key return null or -1 rather than throwing.
 */
package com.ixnotec.vocon.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a single parsed result.
 * 
 */
public final class ParsedResult implements IParsedResult {
    
    /**
     * Value of one tag: the user id, confidence, text and begin time. The parser passes -1 for an
     * id or confidence that is absent, and beginTime stays 0 unless set.
     */
    static final class TagValue {
        private int id;
        
        private int conf;
        
        private String text;
        
        private int beginTime;
        
        public final int getBeginTime()
        {
            return beginTime;
        }
        
        public final void setBeginTime( int beginTime)
        {
            this.beginTime = beginTime;
        }
        
        private TagValue(final int id) {
            this(id, -1, null);
        }
        
        private TagValue(final String text) {
            this(-1, -1, text);
        }
        
        /**
         * Constructor the parser uses. beginTime is set separately through setBeginTime.
         */
        TagValue(final int id, final int conf, final String text) {
            this.id = id;
            this.conf = conf;
            this.text = text;
        }
        
        final int getId() {
            return id;
        }
        
        final int getConf() {
            return conf;
        }
        
        public final void setText(String text)
        {
            this.text = text;
        }
        
        
        
        final String getText() {
            return text;
        }
        
        /**
         * Example output: [id=-1, conf=4200, text=play music, beginTime=0].
         */
        @Override
        public final String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("[id=");
            builder.append(id);
            builder.append(", conf=");
            builder.append(conf);
            builder.append(", text=");
            builder.append(text);
            builder.append(", beginTime=");
            builder.append(beginTime);
            builder.append("]");
            return builder.toString();
        }
    }
    
    private String uttString;
    
    private String ruleName;
    
    private int confidence;
    
    private int beginTime;

    private int endTime;
    
    /**
     * Keyed by tag name, one entry per name, so putting a name again replaces its value.
     */
    private HashMap<String, TagValue> tags;
    
    /**
     * Only package code can create results. The tag map starts empty, confidence and times start
     * at 0, and the utterance starts null.
     */
    ParsedResult(final String ruleName) {
        super();
        this.ruleName = ruleName;
        tags = new HashMap<String, TagValue>();
    }
    
    final void setUttString(String utt) {
        this.uttString = utt;
    }
    
    final void putTag(final String key, final TagValue value) {
        tags.put(key, value);
    }
    
    final void setConfidence(final int conf) {
        this.confidence = conf;
    }
    
    @Override
    public final int getConfidence() {
        return confidence;
    }
    
     final void setBeginTime(final int beginTime) {
        this.beginTime = beginTime;
    }
    
    @Override
    public final int getBeginTime() {
        return beginTime;
    }
    
    final void setEndTime(final int endTime) {
        this.endTime = endTime;
    }
    
    @Override
    public final int getEndTime() {
        return endTime;
    }
    
    /**
     * Returns the HashMap's live key view, in no fixed order. It reflects later putTag calls, and
     * removing a key from it removes that tag.
     */
    public final Set<String> getTags() {
        return tags.keySet();
    }
    
    /**
     * Null for an unknown tag, and also for a known tag whose text is null.
     */
    public final String getTagTextValue(final String key) {
        if (tags.containsKey(key)) {
            return tags.get(key).getText();
        }
        return null;
    }
    
    /**
     * Changes only an existing tag's text. An unknown key is ignored, so this cannot add tags.
     */
    public final void setTagTextValue(final String key, final String value) {
        if (tags.containsKey(key)) {
            tags.get(key).setText(value);
        }
    }
    
    /**
     * Returns -1 both for an unknown tag and for a tag parsed without a user id, so the two cannot
     * be told apart here.
     */
    public final int getTagIdValue(final String key) {
        if (tags.containsKey(key)) {
            return tags.get(key).getId();
        }
        return -1;
    }
    
    public final int getTagConf(final String key) {
        if (tags.containsKey(key)) {
            return tags.get(key).getConf();
        }
        return -1;
    }
    
    private int getTagBeginTime(final String key)
    {
        if (tags.containsKey(key))
        {
           return tags.get(key).getBeginTime();
        }
        return -1;
    }
    
    public final boolean hasTag(final String key) {
        return tags.containsKey(key);
    }
    
    @Override
    public final String getUttString() {
        return uttString;
    }
    
    private void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
    
    @Override
    public final String getRuleName() {
        return ruleName;
    }
    
    /**
     * Rule name, then the utterance, then one line per tag in the map's iteration order, each
     * value formatted by TagValue.toString.
     */
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(ruleName);
        builder.append("\n uttString: ");
        builder.append(uttString);
        for (final Map.Entry<String, TagValue> entry : tags.entrySet()) {
            builder.append("\n tag: ");
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
        }
        return builder.toString();
    }
}
