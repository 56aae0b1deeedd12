package unnamed;

/**
 * Methods to deal with text that will be part of XML and needs to be encoded or escaped
 */
public class XmlText {
	/** Converts a UTF-16 string into UTF-8, encoding it by hand.
	  */
	public static String encodeUtf8(String source)
	{
		int length= source.length();
		StringBuffer ustring = new StringBuffer();

		for(int charactersProcessed= 0; charactersProcessed < length; charactersProcessed++)
		{
		   char b = source.charAt(charactersProcessed);

		   // Chars 1..0x7F are copied as one byte.
		   if(b>=0x0001 && b <=0x007F)
		   {
			  ustring.append(b);
		   }
		   
		   // NUL becomes the two-byte form C0 80, so the output never holds a 0 char.
		   if(b>=0x0080 && b<=0x07ff || b==0x0000)
		   {
			  // two-byte utf8 sequence (0x0000 is encoded as 11000000.10000000 too)
			  ustring.append((char)(0xC0|0x1F&(b>>6))); 
			  ustring.append((char)(0x80|0x3F&b));
		   }

		   // Surrogate pairs are each written as three bytes on their own, not joined into one
		   // four-byte sequence.
		   if(b>=0x0800 && b<=0xffff)
		   {
			  // three-byte utf8 sequence
			  ustring.append( (char)(0xE0 | 0x0F & (b >> 12)) );
			  ustring.append( (char)(0x80 | 0x3F & (b >> 6)) );
			  ustring.append( (char)(0x80 | 0x3F & b) );
		   }
		}
		return ustring.toString();
	}

	/**
	 * This escapes all the common XML control entities, and replaces every other ASCII
	 * character outside '!'..'~' with a space.
	 */
	public static String escapeXml(String source)
	{
		int length= source.length();
		StringBuffer ustring = new StringBuffer();

		for(int charactersProcessed= 0; charactersProcessed < length; charactersProcessed++)
		{
			char b = source.charAt(charactersProcessed);

			if(b>=0x0001 && b <=0x007F)
			{
				// Escapes the five XML specials; other ASCII outside '!'..'~', including plain
				// spaces and tabs, becomes a single space, and chars above 0x7F pass through.
				if(b == '\'')
					ustring.append("&apos;");
				else if(b == '&')
					ustring.append("&amp;");
				else if(b == '<')
					ustring.append("&lt;");
				else if(b == '>')
					ustring.append("&gt;");
				else if(b == '"')
					ustring.append("&quot;");
				else if(b>= '!' && b<='~')
					ustring.append(b);
				else 
					ustring.append(" ");
				
			} else {
				ustring.append(b);
			}
		}
		return ustring.toString();
	}
}
