/*
 * A simple XML tree node holding a tag, optional attributes, accumulated text and child elements,
 * plus a parent link that the stream parser uses to climb back up. toString writes the open tag,
 * then the text, then the children in order, then the close tag. Text and attribute values are
 * written as stored, so callers escape them first. Subclasses change the tag by overriding
 * getTagName, or the whole output by overriding toString or the tag methods.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlElement
{
	private String tagName;
	/**
	 * children stays null until the first addChild, so getChildren may return null.
	 */
	public java.util.Vector children;
    public StringBuffer text = null;
    
    public XmlElement parent;
    public Hashtable attributes;
    
    public XmlElement()
    {
    	this("unknown",null,null);
    }
    
    public XmlElement(XmlElement parent, Hashtable attributes)
    {
    	this("unknown", parent, attributes);
    }
    
    public XmlElement(String tag, XmlElement parent, Hashtable attributes)
    {
    	this.parent = parent;
        this.attributes = attributes;
        tagName = tag;
    }
    
    public synchronized void addChild(XmlElement child)
    {
		if (children == null)
			children = new java.util.Vector();

	    children.addElement(child); 
    }
    
    /**
     * Text pieces from several calls are concatenated into one buffer.
     */
    public synchronized void appendText(String text)
    {
        if (this.text == null)
        {
        	this.text = new StringBuffer();
        }
        
        this.text.append(text);
    }
    
    public synchronized XmlElement getParent()
    {
        return parent;
    }
    
    public synchronized String getText()
    {
        // An element without text reads as an empty string.
        return (text != null) ? text.toString() : "";
    }
    
    public synchronized String getAttribute(String key)
    {
        return (attributes != null) ? (String)attributes.get(key) : null;
    }
    
    public synchronized void setAttribute(String key, String value)
    {
    	// Null keys and values are ignored, since a Hashtable rejects nulls.
    	if ((key == null) || (value == null))
    		return;

        if (attributes == null)
            attributes = new Hashtable();
            
        attributes.put(key, value);
    }

	public java.util.Vector getChildren()
	{
		return children;
	}

    public synchronized String toString()
    {
        String open = openTag();
        StringBuffer result = new StringBuffer(open);
        
        // All of the text is written before any child element, whatever order the two were added
        // in.
        if (text != null)
            result.append(text.toString());
        
        if (children != null)
        {
			Enumeration childEnum = children.elements();
        
	        while (childEnum.hasMoreElements())
	            result.append(((XmlElement) childEnum.nextElement()).toString());
        }        

        result.append(closeTag());
 
        return result.toString();
    }
    
    public synchronized void writeAttributes(StringBuffer sb)
    {
		// attributes must be non-null here, and openTag checks this before calling. Hashtable key
		// order is unspecified, so the attribute order in the output can vary.
		Enumeration elements = attributes.keys();
		
        while (elements.hasMoreElements())
        {
        	String key = (String)elements.nextElement();
        	String value = (String)attributes.get(key);
            sb.append(' ');
            sb.append(key);
            sb.append("=\"");
            sb.append(value);
            sb.append('"');
        }
    }
    
    public String openTag()
    {
        StringBuffer sb = new StringBuffer("<");
        sb.append(getTagName());
                
        if (attributes != null)
        {
	        writeAttributes(sb);
        }
        
        sb.append('>');
                
        return sb.toString();
    }
    
    public String closeTag()
    {
        StringBuffer sb = new StringBuffer("</");
        sb.append(getTagName());
        sb.append('>');
                
        return sb.toString();
    }

	/**
	 * Subclasses override this instead of setting tagName; for example, IqElement returns iq even
	 * though its constructors store unknown.
	 */
	public String getTagName()
	{
		return tagName;
	}
}
