/*
 * Turns an N-best recognition result into a list of parsed results, one per accepted hypothesis.
 * parse handles only NBEST results and returns an empty list for anything else. parseHypotheses
 * reads the choice list, lets selectHypotheses choose which hypotheses to keep, then walks each
 * one's items with parseItem, which recurses into nested tags to fill the tags and the utterance
 * text. Hypothesis confidences and times are read as strings and parsed as integers. Errors are
 * printed and the list built so far is returned, so callers may get fewer results than were
 * selected.
 */
package com.ixnotec.vocon.parser;

import com.ixnotec.dragon.toolkit.vocon.VoconResult;
import com.ixnotec.vocon.parser.ParsedResult.TagValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a vocon semantic result
 */
public final class VoconResultParser {
    
    // NBEST handling
    private static final int NBEST_MARGIN = 300;
    /**
     * Floor for a usable hypothesis. selectHypotheses keeps any later hypothesis above it however
     * far it trails the first, and parseHypotheses stops at the first kept hypothesis below it.
     */
    private static final int MIN_CONFIDENCE = 3000;
    /**
     * How many confidence points an out-of-grammar first hypothesis must lead an in-grammar second
     * one by to be returned alone.
     */
    private static final int OUT_OF_GRAMMAR_MARGIN = 400;
    /**
     * Cap on how many hypotheses selectHypotheses returns.
     */
    private static final int MAX_HYPOTHESES = 6;
    
    // VoconResult strings
    private static final String TYPE_KEY = "_type";
    private static final String ITEMS_KEY = "_items";
    private static final String START_RULE_KEY = "_startRule";
    private static final String CONF_KEY = "_conf";
    private static final String NAME_KEY = "_name";
    private static final String BEGIN_TIME_KEY = "_beginTimeMs";
    private static final String END_TIME_KEY = "_endTimeMs";
    private static final String TYPE_TAG = "tag";
    private static final String TYPE_TERMINAL = "terminal";
    private static final String ORTHOGRAPHY_KEY = "_orthography";
    private static final String USER_ID_KEY = "_userID.lo32";
    /**
     * Tag whose direct terminals are joined without spaces, so spoken digits form one string.
     */
    private static final String PHONENUMBER_TAG_NAME = "PHONENUMBER_TAG";
    private static final String OUT_OF_GRAMMAR_RULE = "OutOfGrammar";
    private static final String NAME_SEPARATOR = "#";
    
    /**
     * Any other result type yields an empty list, never null. For NBEST, the list from
     * parseHypotheses is returned as it is.
     */
    public static List<IParsedResult> parse(final VoconResult result) {
        List<IParsedResult> parsedNBestResult = new ArrayList<IParsedResult>();
        if (result.getResultType() == VoconResult.ResultType.NBEST) {
            parsedNBestResult = parseHypotheses(result);
        }
        return parsedNBestResult;
    }
    
    /**
     * Chooses hypotheses in two passes, treating the first hypothesis's confidence as the
     * reference maximum. Example: confidences 5000 (OutOfGrammar) and 4500 (in grammar) differ by
     * 500, which is at least 400, so only the first is returned. With 4700 instead, the difference
     * of 300 falls short and the second pass runs.
     */
    private static List<JSONObject> selectHypotheses(final JSONArray hypotheses) {
        List<JSONObject> nBesthypotheses = new ArrayList<JSONObject>();
        try {
            // first priority: check first two elements:
            // if the first element is outofgrammar, the 2nd is not, and the first leads
            // by at least OUT_OF_GRAMMAR_MARGIN, only the first element is used.
            if (hypotheses.length() > 1) {
                final JSONObject firstHyp = hypotheses.getJSONObject(0);
                final JSONObject secondHyp = hypotheses.getJSONObject(1);
                
                final int firstHypConf = Integer.parseInt(getConfString(firstHyp));
                final int secondHypConf = Integer.parseInt(getConfString(secondHyp));
                
                final boolean firstIsOutOfGrammar = isOutOfGrammar(firstHyp);
                final boolean secondIsOutOfGrammar = isOutOfGrammar(secondHyp);
                
                if (firstIsOutOfGrammar && !secondIsOutOfGrammar
                        && firstHypConf - secondHypConf >= OUT_OF_GRAMMAR_MARGIN) {
                    nBesthypotheses.add(firstHyp);
                    return nBesthypotheses;
                }
            }
        } catch (final Exception e) { 
            // A missing or non-numeric confidence, or an unreadable start rule, in the first two
            // hypotheses only skips this shortcut; the second pass still runs.
            e.printStackTrace();
        }
        // The first hypothesis sets maxConf even when it is out of grammar and so not kept.
        // Example with maxConf 3200: a later 2950 passes, since 2950 + 300 ≥ 3200. A 2800 fails
        // both tests and ends the loop, so nothing after it is kept either.
        try {
            // second priority: add items that are not outofgrammar while conf is within range of
            // the max conf or above MIN_CONFIDENCE, up to MAX_HYPOTHESES items.
            int maxConf = -1;
            
            for (int hypIdx = 0; hypIdx < hypotheses.length(); hypIdx++) {
                final JSONObject hypothesis = hypotheses.getJSONObject(hypIdx);
                final int conf = Integer.parseInt(getConfString(hypothesis));
                
                boolean passedTests = true;
                
                if (hypIdx == 0) {
                    maxConf = conf;
                } else {
                    // within margin test:
                    passedTests = isWithinMargin(conf, maxConf);
                    // Stops rather than skips: once one hypothesis is out of range, none after it
                    // is examined.
                    if (!passedTests) {
                        break;
                    }
                }
                
                // not outofgrammar test:
                if (isOutOfGrammar(hypothesis)) {
                    // This pass never keeps an out-of-grammar hypothesis, though it still counts
                    // in the loop and, at index 0, sets maxConf.
                    passedTests = false;
                }
                
                if (passedTests) {
                    nBesthypotheses.add(hypothesis);
                    // With MAX_HYPOTHESES at 6, a seventh qualifying hypothesis is never read.
                    if (nBesthypotheses.size() >= MAX_HYPOTHESES){
                        break;
                    }
                }
            }
        } catch (final Exception e) { 
            // An exception here ends selection but keeps the hypotheses already collected.
            e.printStackTrace();
        }
        return nBesthypotheses;
    }
    
    /**
     * One StringBuilder collects the utterance of the current hypothesis across all parseItem
     * calls. It is emptied after each hypothesis so texts do not run together between results.
     */
    private static List<IParsedResult> parseHypotheses(final VoconResult result) {
        final StringBuilder uttString = new StringBuilder();
        
        List<IParsedResult> listParsedResult = new ArrayList<IParsedResult>();
        try {
            final JSONArray hypotheses = result.getChoiceList();
            // A missing or empty choice list gives an empty result list.
            if (hypotheses == null || hypotheses.length() == 0) {
                return listParsedResult;
            }
            final List<JSONObject> nBesthypotheses = selectHypotheses(hypotheses);
            
            for (JSONObject hypothesis : nBesthypotheses) {
                final JSONArray items = hypothesis.getJSONArray(ITEMS_KEY);
                final String startRule = getStartRule(hypothesis);
                
                final ParsedResult parsedResult = new ParsedResult(startRule);
                final int conf = Integer.parseInt(getConfString(hypothesis));
                // Because this is a break, a selected hypothesis under 3000 drops itself and every
                // later one. Example: confidences 3200, 2950 and 2980 are all selected but yield
                // one result.
                if (conf < MIN_CONFIDENCE) {
                    break;
                }
                parsedResult.setConfidence(conf);
                // Hypothesis times are read as strings and parsed, so a non-numeric value throws
                // and ends parsing with the results gathered so far.
                parsedResult.setBeginTime(Integer.parseInt(hypothesis.getString(BEGIN_TIME_KEY)));
                parsedResult.setEndTime(Integer.parseInt(hypothesis.getString(END_TIME_KEY)));
                // Items are parsed in order. Top-level terminals add only to the utterance, while
                // tags also add entries to parsedResult.
                for (int itemIdx = 0; itemIdx < items.length(); itemIdx++) {
                    final JSONObject item = items.getJSONObject(itemIdx);
                    parseItem(item, null, uttString, parsedResult);
                }
                
                // Trimming removes the space parseItem leaves after the last word.
                final String utt = uttString.toString().trim();
                parsedResult.setUttString(utt);
                uttString.delete(0, uttString.length());
                //add each result obtained from the N Best List
                listParsedResult.add(parsedResult);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return listParsedResult;
    }
    
    /**
     * Compares the part of the start rule after "#", ignoring case. A start rule with no usable
     * "#" throws instead of returning false.
     */
    private static boolean isOutOfGrammar(final JSONObject hypothesis) throws Exception {
        final String name = getStartRule(hypothesis);
        return name.equalsIgnoreCase(OUT_OF_GRAMMAR_RULE);
    }
    
    /**
     * True when conf is within NBEST_MARGIN (300) of maxConf, or above MIN_CONFIDENCE on its own.
     * Example with maxConf 5000: 4650 passes only by the second test, and 2600 fails both.
     */
    private static boolean isWithinMargin(final int conf, final int maxConf) {
        return conf + NBEST_MARGIN >= maxConf || conf > MIN_CONFIDENCE;
    }
    
    /**
     * Method to retrieve the Conf from a voconResultHyp.<br>
     * 
     * @param voconResultHyp
     *                         the hyp object extracted from the voconResult.
     * @return the Conf string.
     * @throws Exception
     *                          in case the voconResultHyp has no Conf.
     */
    private static String getConfString(final JSONObject voconResultHyp) throws Exception {
        return voconResultHyp.getString(CONF_KEY);
    }
    
    private static String getBeginTimeString(final JSONObject voconResultHyp) throws Exception {
        return voconResultHyp.getString(BEGIN_TIME_KEY);
    }
    
    private static String getEndTimeString(final JSONObject voconResultHyp) throws Exception {
        return voconResultHyp.getString(END_TIME_KEY);
    }
    
    private static String getStartRule(final JSONObject voconResultHyp) throws Exception {
        return getNameAfterSeparator(voconResultHyp, START_RULE_KEY);
    }
    
    /**
     * Method to retrieve the item name from a voconResultItem.<br>
     * 
     * @param voconResultItem
     *                            the item object extracted from the voconResult.
     * @return the tag name.
     * @throws Exception
     *                            in case the item has no valid name.
     */
    private static String getItemName(final JSONObject voconResultItem) throws Exception {
        return getNameAfterSeparator(voconResultItem, NAME_KEY);
    }
    
    /**
     * Returns everything after the first "#": "grammarall#songs" gives "songs" and "a#b#c" gives
     * "b#c". A name with no "#", or one ending in "#", throws, and a missing key throws from
     * getString.
     */
    private static String getNameAfterSeparator(final JSONObject voconResultItem, final String key) throws Exception {
        final String name = voconResultItem.getString(key);
        
        final int index = name.indexOf(NAME_SEPARATOR);
        if (index >= 0
                && index < (name.length() - 1)) { // if the separator is not the final character.
            return name.substring(index + 1);
        }
        throw new Exception("Unable to get item name! " + "fqnItemName: " + name);
    }
    
    /**
     * A tag item collects the text of its terminals and nested tags into its own TagValue. It adds
     * the same words to the utterance builder, and, when it is nested, to its parent's builder, so
     * outer tags contain inner words. A terminal item adds only its orthography and a space to the
     * utterance. Other item types are ignored.
     */
    private static void parseItem(final JSONObject item, StringBuilder parentString, StringBuilder pUttString, final ParsedResult parsedResult)
            throws Exception {
        boolean isPhoneNumber = false;
        final String itemType = item.getString(TYPE_KEY);
        
        if (TYPE_TAG.equals(itemType)) {
            // For every Tag Item, a tag is added to the ParsedResult
            StringBuilder curString = new StringBuilder();
            final String tagString = getItemName(item);
            int userID = -1;
            int conf = -1;
            int beginTime = -1;
            
            if (PHONENUMBER_TAG_NAME.equals(tagString)){
                isPhoneNumber = true;
            }
            // Confidence and begin time are optional and stay -1 when absent. _items is required,
            // and its absence throws.
            if (item.has(CONF_KEY)) {
                conf = item.getInt(CONF_KEY);
            }
            if (item.has(BEGIN_TIME_KEY)) {
                beginTime = item.getInt(BEGIN_TIME_KEY);
            }
            final JSONArray items = item.getJSONArray(ITEMS_KEY);
            
            
            for (int i = 0; i < items.length(); i++) {
                final JSONObject subItem = items.getJSONObject(i);
                final String subItemType = subItem.getString(TYPE_KEY);
                if (TYPE_TERMINAL.equals(subItemType)) {
                    // userID keeps the value of the last direct terminal that carries
                    // _userID.lo32, or -1 if none does.
                    if (subItem.has(USER_ID_KEY)) {
                        userID = subItem.getInt(USER_ID_KEY);
                    }
                    final String orthography = subItem.getString(ORTHOGRAPHY_KEY);
                    if (parentString != null) {
                        parentString.append(orthography);
                    }
                    
                    // Inside a PHONENUMBER_TAG tag no space follows each terminal, so the digits
                    // "5", "5", "1" become "551" in the tag text and the utterance. Other tags
                    // separate words with a space. This applies only to this tag's own terminals;
                    // nested tags decide their own spacing.
                    curString.append(orthography);
                    pUttString.append(orthography);
                    
                    // put a space after that
                    if (!isPhoneNumber) {
                        if (parentString != null) {
                            parentString.append(' ');
                        }
                        curString.append(' ');
                        pUttString.append(' ');
                        
                    }
                } else if (TYPE_TAG.equals(subItemType)){
                    // The nested tag's words reach this tag's text and, from here, the parent's.
                    int nestedStart = curString.length();
                    // The recursion appends the nested words to curString itself. nestedStart
                    // marks where they begin, so exactly that span is copied upward. The nested
                    // tag's entry is stored before this tag's.
                    parseItem(subItem, curString, pUttString, parsedResult);
                    if (parentString != null) {
                        parentString.append(curString, nestedStart, curString.length());
                    }
                }
            }
            // Tag text is trimmed of its trailing space. A tag with no terminals anywhere below it
            // gets empty text.
            final TagValue value = new TagValue(userID, conf, curString.toString().trim());
            // Only positive begin times are stored. Otherwise the TagValue keeps its default of 0,
            // not -1.
            if (beginTime > 0) {
                value.setBeginTime(beginTime);
            }
            
            // A later tag with the same name replaces an earlier one in this result. That includes
            // a nested tag of the same name, which is stored first.
            parsedResult.putTag(tagString, value);
        } else if (TYPE_TERMINAL.equals(itemType)) {
            // A top-level terminal adds to the utterance only and creates no tag.
            final String orthography = item.getString(ORTHOGRAPHY_KEY);
            pUttString.append(orthography).append(' ');
        }
        
    }
}
