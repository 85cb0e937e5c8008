/*
 * Builds VoconResult JSON by hand, as hypotheses with a start rule, confidence, times and nested
 * tag and terminal items, then checks what VoconResultParser returns. Across the tests the
 * expected output strips the "grammarall#" prefix from rule and tag names, joins terminal words
 * with spaces, joins phone-number digits without them, and passes nested tag words out to every
 * enclosing tag. It also checks which hypotheses survive the out-of-grammar lead, the confidence
 * margin and floor, and the cap of six, and that only the "NBest" result type is parsed.
 */
package com.ixnotec.vocon.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoconResultParserTest {

    private static JSONObject terminal(String orthography, int userId) throws Exception {
        // Each terminal gives a word and an id; a tag's id value comes out as its last terminal's
        // id.
        return new JSONObject().put("_type", "terminal").put("_orthography", orthography).put("_userID.lo32", userId);
    }

    private static JSONObject tag(String name, int conf, JSONObject... items) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        // Tag confidence and begin time are numbers here, while hyp below writes its fields as
        // strings, so both forms go through the parser.
        return new JSONObject().put("_type", "tag").put("_name", "grammarall#" + name).put("_conf", conf)
                .put("_beginTimeMs", 120).put("_items", array);
    }

    private static JSONObject hyp(String rule, int conf, JSONObject... items) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return new JSONObject().put("_startRule", "grammarall#" + rule).put("_conf", String.valueOf(conf))
                .put("_beginTimeMs", "100").put("_endTimeMs", "900").put("_items", array);
    }

    private static List<IParsedResult> parse(String type, JSONObject... hypotheses) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject h : hypotheses) {
            array.put(h);
        }
        return VoconResultParser.parse(new VoconResult(new JSONObject().put("_resultType", type).put("_hypotheses", array)));
    }

    @Test
    public void tagsTerminalsAndTimesMakeTheResult() throws Exception {
        List<IParsedResult> results = parse("NBest",
                hyp("cmd", 6000, tag("songs", 5800, terminal("play", 7), terminal("music", 8))));

        assertEquals(1, results.size());
        IParsedResult r = results.get(0);
        assertEquals("cmd", r.getRuleName());
        assertEquals("play music", r.getUttString());
        assertEquals(6000, r.getConfidence());
        assertEquals(100, r.getBeginTime());
        assertEquals(900, r.getEndTime());
        assertEquals("play music", r.getTagTextValue("songs"));
        // 8 is the id of "music", the tag's last terminal.
        assertEquals(8, r.getTagIdValue("songs"));
        assertEquals(5800, r.getTagConf("songs"));
        // A tag that is not in the result gives -1.
        assertEquals(-1, r.getTagIdValue("poems"));
    }

    @Test
    public void nestedTagWordsReachEveryOuterTag() throws Exception {
        IParsedResult r = parse("NBest", hyp("cmd", 6000, tag("actions", 6000, terminal("play", 1),
                tag("songs", 6000, terminal("the", 2), tag("poems", 6000, terminal("raven", 3)))))).get(0);

        assertEquals("raven", r.getTagTextValue("poems"));
        // Words of the innermost tag also count toward every tag that encloses it.
        assertEquals("the raven", r.getTagTextValue("songs"));
        assertEquals("play the raven", r.getTagTextValue("actions"));
        assertEquals("play the raven", r.getUttString());
    }

    @Test
    public void phoneNumberDigitsAreJoined() throws Exception {
        IParsedResult r = parse("NBest", hyp("call", 7000,
                tag("PHONENUMBER_TAG", 7000, terminal("5", 5), terminal("5", 5), terminal("1", 1)))).get(0);

        // Digits under PHONENUMBER_TAG are joined without spaces, unlike "play music".
        assertEquals("551", r.getTagTextValue("PHONENUMBER_TAG"));
        assertEquals("551", r.getUttString());
    }

    @Test
    public void outOfGrammarLeadingBy400IsKeptAlone() throws Exception {
        // Out-of-grammar at 5000 leads the best command, 4600, by 400, so only it is returned.
        List<IParsedResult> lead = parse("NBest", hyp("OutOfGrammar", 5000), hyp("cmd", 4600), hyp("cmd", 4500));
        assertEquals(1, lead.size());
        assertEquals("OutOfGrammar", lead.get(0).getRuleName());

        // Here the lead is 399, so the out-of-grammar hypothesis is dropped and the command is
        // kept.
        List<IParsedResult> close = parse("NBest", hyp("OutOfGrammar", 5000), hyp("cmd", 4601));
        assertEquals("a smaller lead skips the out-of-grammar one", 1, close.size());
        assertEquals("cmd", close.get(0).getRuleName());
    }

    @Test
    public void marginAndTheMinimumConfidenceCutTheList() throws Exception {
        // Best is 4000; e at 3900 and b at 3700 are within 300 of it, while c at 3100 and d at
        // 2900 are cut, leaving 3.
        assertEquals("within 300 of the best, or above 3000", 3,
                parse("NBest", hyp("a", 4000), hyp("b", 3700), hyp("c", 3100), hyp("d", 2900), hyp("e", 3900)).size());
        // A single hypothesis at 2999 is below the floor and nothing is returned.
        assertEquals("nothing under 3000 is returned", 0, parse("NBest", hyp("a", 2999)).size());
    }

    @Test
    public void atMostSixResults() throws Exception {
        JSONObject[] many = new JSONObject[8];
        for (int i = 0; i < many.length; i++) {
            // Confidences run 8000, 7990, down to 7930, all within 300 of the best, so only the
            // cap of six trims the list.
            many[i] = hyp("r" + i, 8000 - i * 10);
        }
        assertEquals(6, parse("NBest", many).size());
    }

    @Test
    public void otherResultTypesGiveAnEmptyList() throws Exception {
        // Even at 9000 confidence, a type other than "NBest" returns an empty list.
        assertTrue(parse("Other", hyp("cmd", 9000)).isEmpty());
    }
}
