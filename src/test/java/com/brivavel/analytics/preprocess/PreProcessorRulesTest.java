package com.brivavel.analytics.preprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.EventReceiverDirectory;
import com.brivavel.analytics.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.common.base.Function;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Test;

/**
 * The rules of the pre-processor kinds, made by PreProcessorFactory.makeFromJSON as
 * /preprocessor makes them, writing into a directory that records what each end-point receives.
 */
public class PreProcessorRulesTest {

    private final List<String> received = new ArrayList<String>();
    private final EventReceiverDirectory directory = new EventReceiverDirectory() {
        @Override
        public EventReceiver lookupEventReceiver(final String name) {
            return new EventReceiver() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public void event(Object[] values) {
                    received.add(name + Arrays.toString(values));
                }

                @Override
                public void event(Map<String, Object> values) {
                    received.add(name + JSONValue.toJSONString(new TreeMap<String, Object>(values)));
                }

                @Override
                public void flush() {
                }
            };
        }
    };

    private PreProcessor make(String singleQuotedJson) {
        return PreProcessorFactory.makeFromJSON(null, (JSONObject) JSONValue.parse(singleQuotedJson.replace('\'', '"')));
    }

    private PreProcessor make(EventReceiverDirectory dir, String singleQuotedJson) {
        PreProcessor pp = make(singleQuotedJson);
        pp.directory = dir;
        return pp;
    }

    private List<String> process(PreProcessor pp, String singleQuotedEvent) throws Exception {
        received.clear();
        pp.process(singleQuotedEvent.replace('\'', '"'));
        return received;
    }

    @Test
    public void typeNamesAndAliases() {
        assertEquals(PreProcessorFactory.PreProcessorType.JAVASCRIPT, PreProcessorFactory.PreProcessorType.parse("js"));
        assertEquals(PreProcessorFactory.PreProcessorType.TOKEN, PreProcessorFactory.PreProcessorType.parse("Tokenize"));
        assertEquals(PreProcessorFactory.PreProcessorType.FORWARD, PreProcessorFactory.PreProcessorType.parse("forwarding"));
        assertEquals(PreProcessorFactory.PreProcessorType.INTEGRATE, PreProcessorFactory.PreProcessorType.parse("join"));
        try {
            PreProcessorFactory.PreProcessorType.parse("flat");
            fail("FLATTEN has no alias");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void tokensOfAStringOrAnArray() throws Exception {
        PreProcessor tok = make(directory, "{'type':'TOKEN','name':'t','dest':'d','field_in':'in','field_out':'out'}");
        // empty tokens are dropped, the others kept as they are
        assertEquals(Arrays.asList("d{\"in\":\"a,,b \",\"out\":\"a\"}", "d{\"in\":\"a,,b \",\"out\":\"b \"}"), process(tok, "{'in':'a,,b '}"));
        assertEquals(Arrays.asList("d{\"in\":[1,2],\"out\":1}", "d{\"in\":[1,2],\"out\":2}"), process(tok, "{'in':[1,2]}"));
        // without field_out the token replaces the input field
        PreProcessor same = make(directory, "{'type':'TOKENISE','name':'t','dest':'d','field_in':'in'}");
        assertEquals(Arrays.asList("d{\"in\":\"x\"}", "d{\"in\":\"y\"}"), process(same, "{'in':'x,y'}"));
        for (String bad : new String[] { "{'other':1}", "{'in':3}" }) {
            try {
                process(tok, bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void flattenInlinesMapsAndExpandsEveryCombination() throws Exception {
        PreProcessor flat = make(directory, "{'type':'FLATTEN','name':'f','dest':'d','flatten':[{'field':'geo','prefix':'g_'},{'field':'x'}],"
                + "'expand':[{'field':'tag'},{'field':'item','prefix':'i_'}]}");
        assertEquals(Arrays.asList("d{\"g_lat\":1,\"i_item\":\"p\",\"tag\":\"a\"}", "d{\"g_lat\":1,\"i_item\":\"q\",\"tag\":\"a\"}",
                "d{\"g_lat\":1,\"i_item\":\"p\",\"tag\":\"b\"}", "d{\"g_lat\":1,\"i_item\":\"q\",\"tag\":\"b\"}"),
                process(flat, "{'geo':{'lat':1},'x':5,'tag':['a','b'],'item':['p','q']}"));
        // an expanded element that is a map is inlined under the prefix
        assertEquals(Arrays.asList("d{\"i_k\":1,\"tag\":\"a\"}"), process(flat, "{'tag':['a'],'item':[{'k':1}]}"));
        // an expanded field that is no list is its only element
        assertEquals(Arrays.asList("d{\"i_item\":\"p\",\"tag\":\"a\"}", "d{\"i_item\":\"p\",\"tag\":\"b\"}"),
                process(flat, "{'tag':['a','b'],'item':'p'}"));
    }

    @Test
    public void forwardingSendsToEveryDestinationInOrder() throws Exception {
        PreProcessor fwd = make(directory, "{'type':'FORWARD','name':'w','dest':['d1','d2']}");
        assertEquals(Arrays.asList("d1{\"a\":1}", "d2{\"a\":1}"), process(fwd, "{'a':1}"));
        assertEquals(Arrays.asList("d1[1, x]", "d2[1, x]"), process(fwd, "[1,'x']"));
        try {
            make("{'type':'FORWARD','name':'w','dest':[]}");
            fail("no destination");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void javascriptEmitsWhatTheScriptSends() throws Exception {
        PreProcessor js = make(directory, "{'type':'JS','name':'j','script':'emit(\\u0027d\\u0027, event); event.s = event.s + \\u0027!\\u0027; emit(\\u0027e\\u0027, event);'}");
        assertEquals(Arrays.asList("d{\"s\":\"a\"}", "e{\"s\":\"a!\"}"), process(js, "{'s':'a'}"));
        try {
            make("{'type':'JS','name':'j','script':'emit(('}");
            fail("script that does not compile");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void integrationBindsEachQuestionMark() throws Exception {
        final List<String> queries = new ArrayList<String>();
        Function<String, Object> runner = new Function<String, Object>() {
            @Override
            public Object apply(String aql) {
                queries.add(aql);
                return aql.contains("none") ? null : 42L;
            }
        };
        PreProcessor pp = integrate(runner, "{'out':{'query':'select a from t where b = \\u0027?\\u0027 and c = ?','bind':['x','y']},"
                + "'copy':{'query':'?','bind':['x']}}");
        assertEquals(Arrays.asList("d{\"copy\":\"v\",\"out\":42,\"x\":\"v\",\"y\":2}"), process(pp, "{'x':'v','y':2}"));
        // a lone '?' copies the bound field without running a query
        assertEquals(Arrays.asList("select a from t where b = 'v' and c = 2"), queries);
        // a quote or backslash in a value stays inside the query's quotes
        queries.clear();
        process(pp, "{'x':'it\\u0027s \\\\','y':2}");
        assertEquals(Arrays.asList("select a from t where b = 'it\\'s \\\\' and c = 2"), queries);
        // a query with no result leaves the field out
        assertEquals(Arrays.asList("d{\"copy\":\"none\",\"x\":\"none\",\"y\":2}"), process(pp, "{'x':'none','y':2}"));
        for (String bad : new String[] { "{'out':{'query':'select a from t where b = ? and c = ?','bind':['x']}}",
                "{'out':{'query':'select a from t','bind':[]}}" }) {
            try {
                integrate(runner, bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    private PreProcessor integrate(Function<String, Object> runner, String singleQuotedIntegrations) {
        return PreProcessorFactory.makeIntPP(directory, runner, (JSONObject) JSONValue.parse(
                ("{'type':'INTEGRATE','name':'i','dest':'d','integrations':" + singleQuotedIntegrations + "}").replace('\'', '"')));
    }

    @Test
    public void javaClassMustBeAUserDefinedPreProcessor() {
        for (String cls : new String[] { "no.such.Class", String.class.getName() }) {
            try {
                make("{'type':'JAVA','name':'u','class':'" + cls + "'}");
                fail(cls);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
