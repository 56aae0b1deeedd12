package unnamed;

import com.telvora.mimmo.Colibry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// Reads a tag stream and reports tags and text to a listener

public class MarkupParser {

	public Colibry app;
	private StringBuffer pending;
	private DataInputStream input;

	private StanzaListener handler;
	private String rootTag = null;
	private boolean started = true;

	// Decodes UTF-8 by hand and resolves XML entities
	public String decodeEntities(String source)
	{
		int length = source.length();
		int charactersProcessed = 0;

		StringBuffer ustring = new StringBuffer();
		StringBuffer entity = new StringBuffer();
		boolean inquotes = false;
		boolean inamp = false;
		while(charactersProcessed<length)
		{
		   int c;

		   // First of all, let's see which byte we have
		   char bb = source.charAt(charactersProcessed++);
		   int b = bb & 0xff;

		   // The top nibble picks the sequence length: 0-7 single byte, 12-13 two bytes, 14 three
		   // bytes, 15 four (a surrogate pair); 8-11 give -1.
		   switch (b >> 4)
		   {
			  // Just an ASCII byte
			  case 0:
			  case 1:
			  case 2:
			  case 3:
			  case 4:
			  case 5:
			  case 6:
			  case 7:
				 c = b;
				 break;

			  // It's a two-byte utf8 sequence, so let's read one more byte
			  case 12:
			  case 13:
				 // A two-byte lead with no continuation byte after it throws
				 // StringIndexOutOfBoundsException. Example: bytes C3 A9 give ((0x03)<<6)+0x29 =
				 // 0xE9.
				 c = ((b & 0x1F) << 6) + (source.charAt(charactersProcessed++) & 0x3F);
				 break;

			  // It's a three-byte utf8 sequence
			  case 14:
				 // Example: E2 82 AC gives ((0x2<<6)+0x02)<<6 = 0x2080, plus 0x2C = 0x20AC.
				 c = (((b & 0x0F) << 6) + (source.charAt(charactersProcessed++) & 0x3F)) << 6;
				 c += (source.charAt(charactersProcessed++) & 0x3F);
				 break;

			  // A four-byte sequence: the high surrogate is appended here, the low one below
			  case 15:
				 c = ((b & 0x07) << 18) + ((source.charAt(charactersProcessed++) & 0x3F) << 12);
				 c += ((source.charAt(charactersProcessed++) & 0x3F) << 6);
				 c += (source.charAt(charactersProcessed++) & 0x3F);
				 ustring.append((char)(0xD800 + ((c - 0x10000) >> 10)));
				 c = 0xDC00 + ((c - 0x10000) & 0x3FF);
				 break;

			  // Any other byte is not decoded
			  default:
				 // An undecoded byte leaves c at -1, which falls through and is appended as char
				 // 0xFFFF outside entities.
				 c = -1;
		   }

		   if(c=='"')
			  inquotes = true;
		   if(c=='&')
			  inamp = true;
		   // Every char from '&' up to ';' is swallowed into the entity name, so an '&' with no
		   // ';' drops the rest of the string.
		   if (inamp)
		   {
			  if(c==';')
			  {
				  inamp = false;
				  String en = entity.toString();
				  entity = new StringBuffer();
				  if(en.equals("amp"))   { ustring.append('&'); continue; }
				  if(en.equals("gt"))    { ustring.append('>'); continue; }
				  if(en.equals("lt"))    { ustring.append('<'); continue; }
				  if(en.equals("apos"))  { ustring.append('\''); continue; }
				  if(en.equals("quot"))  { ustring.append('"'); continue; }

				  // The name stops before ';', so a numeric reference like "#65" runs to its end.
				  int ucodeloc = en.indexOf('#');
				  int fin = en.length();
				  if(ucodeloc>=0 && fin>0 && ucodeloc<fin)
				  {
					  String result = en.substring(ucodeloc+1, fin);
					  try {
						  // Short.parseShort would reject values above 32767 and give a space
						  // instead.
						  int code = Short.parseShort(result);
						  ustring.append((char)code);
					  } catch (NumberFormatException e) {
						  ustring.append(' ');
					  }
				  }
				  continue;
			  }
			  else
				if(c!='&')
				  entity.append((char)c);
			  continue;
		   }
		   else
		   {
			   // Double quotes outside entities are copied like any other char.
			   if(c=='"')
			   {
			       inquotes = !inquotes;
			   }
			   if(c=='&')
			   {
				   inamp = true;
				   continue;
			   }
			   ustring.append((char)c);

		   }
		}
		return ustring.toString();

	}
	public MarkupParser(InputStream is, StanzaListener handler)
	{
		this.handler = handler;
		
		input = new DataInputStream(is);
		pending = new StringBuffer();
	}

	private boolean isSpace(char c) { return (c == ' ' || c == '\t' || c == '\r' || c == '\n'); }

	/**
	 * Reads name=value pairs; values may be double-quoted, single-quoted or end at whitespace. A
	 * later duplicate name replaces the earlier one.
	 */
	private Hashtable parseAttributes(String tag)
	{
		Hashtable attrs = new Hashtable();
		int length = tag.length();
		int i = 0;

		while (i < length)
		{
			StringBuffer attrname = new StringBuffer();
			char cc = tag.charAt(i);

			while (isSpace(cc) && i < length)
			{
				++i;
				if (i < length)
					cc = tag.charAt(i);
			}

			// Only whitespace or a '>' left means no more attributes.
			if (cc == '>' || i == length)
				return attrs;

			while (cc != '=' && i < length)
			{
				attrname.append(cc);
				++i;
				if (i < length)
					cc = tag.charAt(i);
			}

			// A name with no '=' after it is discarded and parsing ends.
			if (i == length)
				return attrs;

			String key = attrname.toString();

			// An '=' as the last char throws StringIndexOutOfBoundsException here.
			cc = tag.charAt(++i);

			while (isSpace(cc) && i < length)
			{
				++i;
				cc = tag.charAt(i);
			}

			int quote = 0;
			if (cc == '\"') quote = 1;
			else if (cc == '\'') quote = 2;

			StringBuffer attrvalue = new StringBuffer();

			// Unquoted values keep their first char, since the loop below starts after it.
			if (quote == 0)
				attrvalue.append(cc);

			++i;

			while (i < length)
			{
				cc = tag.charAt(i++);

				if ((quote == 0 && isSpace(cc)) || (quote == 1 && cc == '\"') || (quote == 2 && cc == '\''))
					break;

				attrvalue.append(cc);
			}

			attrs.put(key, decodeEntities(attrvalue.toString()));

		}

		return attrs;
	}

	// called from parse()
	private void handleTag(final String t) throws IOException, ConnectionException
	{
		String tag = t;
		boolean start = true;
		boolean finish = false;
		boolean emptyTag = false;
		String tagname;
		Hashtable attr = null;
		
		// Processing instructions such as <?xml ...?> are ignored.
		if (tag.startsWith("?"))
		{
			//processing instruction
			return;
		}

		int beg = 0, end = tag.length();
		if (tag.startsWith("/"))
		{
			//closing tag
			start = false;
			beg++;
		}
		if (tag.endsWith("/"))
		{
			//closing /> tag
			emptyTag = true;
			finish = true;
			// A self-closing tag is reported as both an open and a close.
			end--;
		}

		tag = tag.substring(beg, end);

		//extract tag name
		int i;
		for (i = 0; i < tag.length(); ++i)
		{
			if (isSpace(tag.charAt(i)))
				break;
		}

		// Tag names are lower-cased, so listeners and the root check compare case-insensitively.
		tagname = tag.substring(0, i).toLowerCase();

		if (i != tag.length())
			attr = parseAttributes(tag.substring(i + 1));

		//notify the listener
		tagname = tagname.toLowerCase();

		if (start)
		{
			// The first opening tag seen becomes the root; closing it ends parsing.
			if (rootTag == null)
				rootTag = tagname;

			handler.onStartTag( tagname,attr);
		}

		//closing the root tag ends the stream
		if (emptyTag || !start)
		{
			handler.onEndTag(tagname);
			if(rootTag != null && tagname.equals(rootTag))
				throw new ConnectionException();
		}
	}
	
	private void handleText(final String text) throws IOException, ConnectionException
	{
		handler.onText(text);
	}


	/**
	 * Reads only what is already buffered; returns when available() is 0 or a 0 byte is read, so
	 * callers must call again for more data.
	 */
	public void parse()  throws IOException
	{
	
		int b;
		try {
		while (input.available() > 0)
		{
			b = input.read();
			
			if ((char)b == '<')
			{
				// Text before a '<' is character data and goes to onText; the buffer is cleared
				// afterwards so the next tag starts empty.
				handleText(decodeEntities(pending.toString()));
				pending.delete(0, pending.length());
			} else if (
						(char)b == '>')
			{
				// Text between '<' and '>' is the tag body; its attribute values are decoded alone.
				handleTag(pending.toString());
				pending.delete(0, pending.length());
			} else if (b > 0)
			{
				pending.append((char)b);

			} else
				return;

		}
		} catch (ConnectionException e) {
			// Root close lands here; the error is shown and parse() returns normally.
			app.rosterScreen.updateTitle("ERRR");
		}
	}
}
