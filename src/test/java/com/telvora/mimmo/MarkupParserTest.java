/*
 * Streams a small document through MarkupParser with a listener that keeps each start tag's
 * attributes by tag name and concatenates all text. It then checks a value containing a space, an
 * empty value, an apostrophe reference inside single quotes, and body text with quotes and a
 * numeric reference.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.junit.Test;

import unnamed.MarkupParser;
import unnamed.StanzaListener;

/** The stream parser: quotes, numeric references and attribute values. */
public class MarkupParserTest {
    @Test
    public void textAndAttributeValues() throws Exception {
        Hashtable<String, Hashtable<?, ?>> tags = new Hashtable<>();
        StringBuilder text = new StringBuilder();
        String xml = "<stream:stream><message from=\"bob@localhost/home pc\" type=\"\"><body>say \"hi\" &#65;"
            + "</body><nick n='O&apos;Brien'/></message>";
        new MarkupParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), new StanzaListener() {
            public void onStartTag(String name, Hashtable attributes) {
                // Hashtable rejects null values, so a tag without attributes is stored as an empty
                // table.
                tags.put(name, attributes == null ? new Hashtable<>() : attributes);
            }

            public void onText(String s) {
                text.append(s);
            }

            public void onEndTag(String name) {
            }
        }).parse();
        assertEquals("bob@localhost/home pc", tags.get("message").get("from"));
        assertEquals("", tags.get("message").get("type"));
        // Text is appended across every onText call, so the body compares whole even if the parser
        // splits it at the reference.
        assertEquals("say \"hi\" A", text.toString());
        assertEquals("O'Brien", tags.get("nick").get("n"));
    }
}
