/*
 * Read access to one recognition hypothesis: its utterance text, start rule, confidence and
 * timing, plus named tags, each with text, id and confidence. Tag text is the only writable part.
 */
package com.ixnotec.vocon.parser;

import java.util.Set;

/**
 * 
 * Represents a final result.
 *
 */
public interface IParsedResult {
    
    public String getUttString();
    
    public String getRuleName();
    
    public int getConfidence();
    
    public int getBeginTime();
    
    public int getEndTime();
    
    public Set<String> getTags();
    
    public String getTagTextValue(String key);
    
    public void setTagTextValue(String key, String value);
    
    public int getTagIdValue(String key);
    
    public int getTagConf(String key);
    
    public boolean hasTag(String key);
}
