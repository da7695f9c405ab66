/*
 * SAX handler that reads a navigation table of contents. For each navPoint it maps the playOrder
 * number to the src of its content element and to the text of its label. The playOrder from the
 * latest navPoint start stays current for the content and text elements that follow it. text
 * collects character data between a text start and its end. A static helper separately pulls the
 * inner text of the first tag with a given name out of a raw string.
 */
package com.ixneren.reader.ui.view;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NcxParseHandler extends DefaultHandler {
	//播放顺序 ，对应章节链接
	public Hashtable<Integer, String> srcByOrder = new Hashtable<Integer, String>();
	//播放顺序 ，对应章节名
	public Hashtable<Integer, String> titleByOrder = new Hashtable<Integer, String>();
	
	public int playOrder;
	public String contentSrc;
	public String navLabel;
	public String text;
	
	/**
	 * Returns the text between the first exact tag and its closing tag, or null if either is
	 * absent. A match must be followed by '>' or whitespace, so for tag "text" an "<textual" is
	 * skipped. For example, "<a><text id=1>Hi</text>" gives "Hi". Nested tags with the same name
	 * are not counted.
	 */
	public static String extractTagContent(String content, String tag) {
		String cont = null;
		String start = "<"+tag;
		String end = "</"+tag+">";
		int tagStart = -1,openEnd=-1;
		int from = 0;
		while((tagStart = content.indexOf(start, from)) != -1){
			// Stops when the match ends the string, because the next character would be out of
			// range.
			if(tagStart+start.length() >= content.length())
				return cont;
			char c = content.charAt(tagStart+tag.length()+1);
			if(c =='>' || Character.isWhitespace(c))
					break;
			from = tagStart + 1;
		}
		if(tagStart != -1)
			openEnd = content.indexOf(">",tagStart);
		else
			return cont;
		int closeStart = -1;
		if(openEnd != -1)
			closeStart = content.indexOf(end,openEnd);
		else
			return cont;
		if(closeStart != -1)
			cont = content.substring(openEnd+1,closeStart);
		return cont;
	}
	
	@Override
	public void startElement(String uri,String localName,String qName,Attributes attributes) throws SAXException{
		handleTag(localName,qName,attributes);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		handleTag(localName, qName, null);
	}
	
	@Override
	public void characters(char [] ch,int start,int length) throws SAXException{
		// A parser may split one text into several chunks: they are joined, and trimmed when stored.
		text = (text == null ? "" : text) + new String(ch,start,length);
	}
	
	/**
	 * A null attributes argument marks an end tag, because endElement passes null.
	 */
	public void handleTag(String localName,String qName,Attributes attributes) {
		if(attributes == null) {
			// Labels seen before any navPoint has set playOrder (while it is still 0) are not
			// stored.
			if(qName.equals("text") && playOrder != 0) {
				titleByOrder.put(playOrder, text.trim());
				text = "";
			}
		} else {
			if(qName.equals("text"))
				text = "";
			if(qName.equals("navPoint"))
			{
				int index = attributes.getIndex("playOrder");
				if(index >= 0)
				{
					playOrder = Integer.parseInt(attributes.getValue("playOrder"));
				}
			} else if(qName.equals("content"))
			{
				int index = attributes.getIndex("src");
				if(index >= 0)
					contentSrc = attributes.getValue("src");
				// Stored even when src is absent, reusing the previous contentSrc.
				srcByOrder.put(playOrder,contentSrc);
			}
		}
	}
}
