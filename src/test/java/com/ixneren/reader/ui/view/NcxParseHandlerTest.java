/*
 * Runs an NCX document through the JDK SAX parser with NcxParseHandler as its handler and checks
 * the handler's two maps, both keyed by playOrder: content src and label text. It covers navPoints
 * nested inside navPoints, labels that contain an entity, and the static extractTagContent.
 */
package com.ixneren.reader.ui.view;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class NcxParseHandlerTest {

    /**
     * p2 and p3 sit inside p1 while p4 is its sibling, and docTitle also holds a text element that
     * must not become a label.
     */
    private static final String NCX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ncx><docTitle><text>书名</text></docTitle><navMap>\n"
            + "<navPoint id=\"p1\" playOrder=\"1\"><navLabel><text>第一卷 风起</text></navLabel>"
            + "<content src=\"v1.html\"/>\n"
            + "  <navPoint id=\"p2\" playOrder=\"2\"><navLabel><text>第一章 山 &amp; 海</text></navLabel>"
            + "<content src=\"c1.html\"/></navPoint>\n"
            + "  <navPoint id=\"p3\" playOrder=\"3\"><navLabel><text>第二章</text></navLabel>"
            + "<content src=\"c2.html#a\"/></navPoint>\n"
            + "</navPoint>\n"
            + "<navPoint id=\"p4\" playOrder=\"4\"><navLabel><text>第二卷</text></navLabel>"
            + "<content src=\"v2.html\"/></navPoint>\n"
            + "</navMap></ncx>";

    private NcxParseHandler parse(String xml) throws Exception {
        NcxParseHandler handler = new NcxParseHandler();
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        return handler;
    }

    @Test
    public void nestedNavPointsMapPlayOrderToSrcAndLabel() throws Exception {
        NcxParseHandler h = parse(NCX);
        // The parent p1 keeps its own src even though its children's navPoints are parsed before
        // it closes.
        assertEquals("v1.html", h.srcByOrder.get(1));
        assertEquals("c1.html", h.srcByOrder.get(2));
        assertEquals("c2.html#a", h.srcByOrder.get(3));
        assertEquals("v2.html", h.srcByOrder.get(4));
        assertEquals(4, h.srcByOrder.size());
        assertEquals("第一卷 风起", h.titleByOrder.get(1));
        assertEquals("第二章", h.titleByOrder.get(3));
        // Exactly four labels means the docTitle text was not stored under any playOrder.
        assertEquals(4, h.titleByOrder.size());
    }

    @Test
    public void labelSplitIntoChunksIsKeptWhole() throws Exception {
        // SAX parsers may deliver text in several characters() calls around an entity such as
        // &amp;, so the label must be joined back, with the entity decoded.
        assertEquals("第一章 山 & 海", parse(NCX).titleByOrder.get(2));
    }

    @Test
    public void extractTagContentSkipsLongerTagNames() {
        // The tag "textx" must not match "text", while an opening tag with attributes does match;
        // when no such tag exists, the result is null.
        assertEquals("b", NcxParseHandler.extractTagContent("<textx>a</textx><text id=\"1\">b</text>", "text"));
        assertEquals(null, NcxParseHandler.extractTagContent("<title>a</title>", "text"));
    }
}
