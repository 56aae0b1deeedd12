/*
 * Builds outgoing XMPP stanzas and reads incoming ones for a MIDP chat client. The builders create
 * an IqElement or PresenceElement, set its id, type and an escaped to address, and attach a query,
 * vCard, item or show/priority child. The readers take a received element and scan its children
 * with a do-while loop for the first error, vcard or query child. They turn what they find into
 * Hashtables, ContactData entries or ChatContact updates. updateRoster and showVCard also change
 * UI state: updateRoster edits the RosterScreen's contacts and visible rows, and showVCard puts a
 * new ItemList on the client's display.
 */
package unnamed;

import com.telvora.mimmo.Colibry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JabberIqBuilder
{

    /**
     * Answers a version query with a result iq that goes back to the sender and echoes the request
     * id. The iq holds a jabber:iq:version query with name, version and os children.
     */
    public IqElement buildVersionResult( String from, String id )
    {
        IqElement iq = new IqElement(null, null);
        XmlElement e = new XmlElement( "query", iq, null );
        iq.setAttribute( "id", id );
        iq.setAttribute( "type", "result" );
        iq.setAttribute( "to", XmlText.escapeXml(from) );
        e.setAttribute ("xmlns", "jabber:iq:version");
        iq.addChild(e);
        XmlElement x;
        x = new XmlElement("name", null, null);
        x.appendText(XmlText.escapeXml("Colibry IM (C) Sample Labs 1995-2004"));
        e.addChild(x);
        x = new XmlElement("version", null, null);
        x.appendText (XmlText.escapeXml("5.0"));
        e.addChild(x);
        x = new XmlElement("os", null, null);
        // The os text joins the two MIDP system properties with a space; an undefined property is
        // concatenated as the word "null".
        x.appendText(XmlText.escapeXml(System.getProperty("microedition.platform") + " " + System.getProperty("microedition.locale")));
        e.addChild(x);

        return iq;
    }
    /**
     * Maps type to the show element: 0 sends no show, 1 away, 2 xa, 3 dnd, and 4 an empty show
     * plus type="invisible". Any other nonzero type adds a show with no text. Priority is always
     * sent as its decimal string, so priority 5 gives a priority child with text 5.
     */
    public PresenceElement buildPresence( int type, int priority)
    {
        PresenceElement x = new PresenceElement();
        XmlElement y = new XmlElement("show", null, null);
        
        if (type != 0)
       	{     
       		if (type == 1)
            		y.appendText("away");
            	else if (type == 2)
            		y.appendText("xa");
            	else if (type == 3)
            		y.appendText("dnd");            		            	            		
            	else if (type == 4)
            	{
            		y.appendText("");
            		x.setAttribute( "type", "invisible" );
            	}
            x.addChild(y);	
        }

        y = new XmlElement("priority", null, null);
        y.appendText(Integer.toString(priority));
        x.addChild(y);

        return x;
    }
    /**
     * Returns the first error child's type, code and text joined with no separators, skipping
     * absent parts. For example type "cancel", code "404" and text "Not found" give "cancel404Not
     * found". Returns "" when the element has no children vector or no error child.
     */
    public String getErrorText(XmlElement y)
    {
        String tmpStr = "";
        int j;
        int s;

        j = 0;
        Vector v = y.getChildren ();
        if(v == null)
        {
            return (tmpStr);
        }
        s = v.size ();

        XmlElement z;
        
        // Stops at the first child tagged error or after the last child, so z is either the error
        // element or the last child.
        do
        {
            z = (XmlElement) v.elementAt (j);
            j++;
        }
        while (!(z.getTagName ().equals ("error")) && j < s);

        // No child named error: nothing is taken from the last child.
        if(!z.getTagName ().equals ("error"))
            return(tmpStr);


        String text = z.getText ();
        String str = z.getAttribute("type");
        String str2 = z.getAttribute("code");

        if ( ! (str == null))
        {
            tmpStr = str;
        }
        if ( ! (str2 == null))
        {
            tmpStr = tmpStr + str2;
        }
        if ( ! (text == null))
        {
            tmpStr = tmpStr + text;
        }

        return (tmpStr);
    }
    /**
     * Works like getErrorText but keeps the error's type and code attributes apart under the keys
     * "type" and "code". Returns null, not an empty table, when there are no children or no error
     * child, and an empty table when the error has neither attribute.
     */
    public Hashtable getErrorFields(XmlElement y)
    {
        Hashtable fields = new Hashtable();
        int j;
        int s;

        j = 0;
        Vector v = y.getChildren ();
        if(v == null)
        {
            return(null);
        }
        s = v.size ();

        XmlElement z;

        do
        {
            z = (XmlElement) v.elementAt (j);
            j++;
        }
        while (!(z.getTagName ().equals ("error")) && j < s);

        if(!z.getTagName ().equals ("error"))
            return(null);

        // An attribute the error lacks is left out (Hashtable takes no null value).
        if (z.getAttribute("type") != null)
            fields.put("type", z.getAttribute("type"));
        if (z.getAttribute("code") != null)
            fields.put("code", z.getAttribute("code"));

        return (fields);
    }
    /**
     * Shows the vcard child of a vCard reply on a new ItemList screen. Returns a table holding
     * "JID" (the iq's from attribute) and, only if a nickname field exists, "Nick" (an empty
     * string when that nickname is empty). Any exception yields null without switching the screen;
     * this includes the one new String(from) throws when from is missing.
     */
    public Hashtable showVCard(IqElement y, final Colibry client)
    throws Exception
    {
        try
        {
            int j = 0;
            Hashtable h = new Hashtable();

            // The list is given the screen that is current right now; key code -8 puts
            // super.current back on the display and also empties the list.
            ItemList vCardFrame = new ItemList("Info", client.display, client.display.getCurrent())
            {
                public void onKeyPressed(int keyCode)
                {
                    switch(keyCode)
                    {
                    // back key returns to the previous screen
                    case -8:
                        super.display.setCurrent(super.current);
                        super.clearItems();
                    }
                }
            };

            Vector v = y.getChildren ();
            if(v == null)
            {
                return(null);
            }

            String from;
            from = y.getAttribute("from");

            int s = v.size ();

            XmlElement z = null;
            do
            {
                z = (XmlElement) v.elementAt (j);
                j++;
            }
            while (!(z.getTagName ().equals ("vcard")) && j < s);

            if(j > (v.size ()))
                return(null);

            v = z.getChildren ();
            if(v == null)
            {
                return(null);
            }

            z = null;
            s = v.size ();

            // The JID entry is added first, so it heads the screen whatever order the vCard fields
            // arrive in.
            h.put("JID", new String(from));

            vCardFrame.addItem("JID", 255, true);
            vCardFrame.addLine(from, 0, 0);

            // Fields are matched by exact lowercase tag, and other tags are ignored. Name,
            // birthday and description are shown even when empty; the nickname is shown only when
            // its text is non-empty.
            for (int i = 0; i < s; i++)
            {
                XmlElement field;
                field = (XmlElement) v.elementAt (i);
                if(field.getTagName().equals("fn"))
                {
                    vCardFrame.addItem("Name:", 255, true);
                    vCardFrame.addLine(field.getText(), 0, 0);
                }
                else if(field.getTagName().equals("nickname"))
                {
                    if ( field.getText().length() > 0 )
                    {
                        vCardFrame.addItem("Nick:", 255, true);
                        vCardFrame.addLine(field.getText(), 0, 0);
                        h.put("Nick", new String(field.getText()));
                    }
                    else
                    {
                        h.put("Nick", new String(""));
                    }
                }
                else if(field.getTagName().equals("bday"))
                {
                    vCardFrame.addItem("BirthDay:", 255, true);
                    vCardFrame.addLine(field.getText(), 0, 0);
                }
                else if(field.getTagName().equals("adr"))
                {
                    // Inside adr, only the locality and country parts are shown, labelled City and
                    // Country.
                    Vector v2 = field.getChildren();

                    int s3 = v2.size();

                    for ( int i2 = 0; i2 < s3; i2++)
                    {
                        XmlElement part;
                        part = (XmlElement) v2.elementAt (i2);

                        if(part.getTagName().equals("locality"))
                        {
                            vCardFrame.addItem("City:", 255, true);
                            vCardFrame.addLine(part.getText(), 0, 0);
                        }
                        else if(part.getTagName().equals("country"))
                        {
                            vCardFrame.addItem("Country:", 255, true);
                            vCardFrame.addLine(part.getText(), 0, 0);
                        }
                        part = null;
                        System.gc();
                    }
                }
                else if(field.getTagName().equals("desc"))
                {
                    vCardFrame.addItem("Description:", 255, true);
                    vCardFrame.addLine(field.getText(), 0, 0);
                }
                field = null;
                System.gc();
            }

            // The display switches only after every field has been added.
            client.display.setCurrent(vCardFrame);
            return (h);
        }
        catch (Exception ex)
        {
        	return(null);
        }
    }
    /**
     * Returns one ContactData for each child of the query, in document order. An item child gives
     * its jid attribute plus each of its own children as tag to text, and a repeated tag
     * overwrites the earlier one. A child that is not an item still adds a ContactData built from
     * an empty table. Returns null when the iq has no children.
     */
    public Vector parseItems(IqElement y)
    throws Exception
    {
        Vector itemList = new Vector();

        int j = 0;
        Vector v =  y.getChildren ();

        if(v == null)
        {
            return(null);
        }

        XmlElement z = null;

        int s = v.size ();

        do
        {
            z = (XmlElement) v.elementAt (j);
            j++;
        }
        while (!(z.getTagName ().equals ("query")) && j < s);

        if(j > (v.size ()))
            return(null);

        v = z.getChildren ();
        if(v == null)
        {
            return(null);
        }

        z = null;
        s = v.size ();

        for (int i = 0; i < s; i++)
        {
            z = (XmlElement) v.elementAt (i);

            Hashtable fields = new Hashtable();

            if(z.getTagName().equals("item"))
            {
                // Hashtable rejects null values, so an item without a jid attribute throws, and
                // the exception leaves the method.
                fields.put("jid", z.getAttribute("jid"));

                Vector v2 = z.getChildren();
                int s2 = v2.size();

                for(int j2 = 0; j2 < s2; j2++)
                {
                	XmlElement c;
                	c = (XmlElement) v2.elementAt (j2);

                    fields.put(c.getTagName(), c.getText());
                    c = null;
                }

                z = null;
            }

            itemList.addElement(new ContactData(fields));

            fields = null;
            z = null;
            System.gc ();
        }

        return(itemList);
    }
    /**
     * Replaces the content of cl with the roster query's children. The contacts are cleared before
     * anything is checked, so an iq without children leaves cl empty. Each item becomes a
     * ContactData holding only jid and name; any other child adds an empty ContactData.
     */
    public void parseRoster(IqElement y, ContactListScreen cl)
    throws Exception
    {
        cl.clearContacts();

        int j = 0;
        Vector v =  y.getChildren ();

        if(v == null)
        {
            return;
        }

        XmlElement z = null;

        int s = v.size ();

        do
        {
            z = (XmlElement) v.elementAt (j);
            j++;
        }
        while (!(z.getTagName ().equals ("query")) && j < s);

        if(j > (v.size ()))
            return;

        v = z.getChildren ();
        if(v == null)
        {
            return;
        }

        z = null;
        s = v.size ();

        for (int i = 0; i < s; i++)
        {
            XmlElement item;
            item = (XmlElement) v.elementAt (i);

            Hashtable fields = new Hashtable();

            // tout les fields sont des attributs

            if(item.getTagName().equals("item"))
            {

            	// An item without a name is listed by its jid; put throws if it lacks the jid.
            	fields.put("jid", item.getAttribute("jid"));
    			fields.put("name", item.getAttribute(item.getAttribute("name") != null ? "name" : "jid"));

                item = null;
            }

            cl.addItem(new ContactData(fields));

            fields = null;
            item = null;
            System.gc ();
        }
    }
    /**
     * Returns the bare jid in lower case: "User@Host/Phone" and "User@Host" both give "user@host",
     * and null stays null.
     */
    public String stripResource(String jid)
    {
        if(jid == null)
            return(null);

        int i = jid.indexOf('/');

        if(i == -1)
            return(jid.toLowerCase());

        return (jid.substring(0, i).toLowerCase());
    }
    /**
     * Linear search by exact, case-sensitive match on getBareJid; returns the first match's
     * position or -1. Every element must be a ChatContact. It synchronizes on this builder, as
     * updateRoster does, which calls it.
     */
    public synchronized int indexOfContact(String id, Vector contacts)
    {

        int max = contacts.size();

        for (int i = 0; i < max; i++)
        {
            if (id.equals(((ChatContact)contacts.elementAt(i)).getBareJid()))
            {
                return i;
            }
        }

        return -1;
    }
    /**
     * Applies a roster iq to rs: incremental false handles the full roster answer, true a roster
     * push. Each item is found in rs.contacts or appended to it. It is then either removed
     * (subscription remove) or has its nickname and subscription updated. Alerts are switched on
     * before any parsing, even for an iq without children.
     */
    public synchronized void updateRoster(IqElement y, RosterScreen rs, boolean incremental)
    throws Exception
    {
        int i = 0;
        Vector v =  y.getChildren ();

        rs.setAlerts(true);
        rs.alerts = true;

        if(v == null)     return;

        XmlElement z;

        int s = v.size ();

        do
        {
            z = (XmlElement) v.elementAt (i);
            i++;
        }
        while (!(z.getTagName ().equals ("query")) && i < s);

        if(i > (v.size ()))
            return;

        v = z.getChildren ();

        Vector contactsSnapshot = new Vector();

        // For the full roster reply the lookup runs on a snapshot of the contacts, so contacts
        // appended during this loop are not matched again.
        if ( incremental == false )
        {
			int max = rs.contacts.size();

			for(int x = 0; x < max; x++)
			{
				contactsSnapshot.addElement(rs.contacts.elementAt(x));
			}
        }
    	if(v == null)      return;

        z = null;
        s = v.size ();

        for (i = 0; i < s; i++)
        {
            z = (XmlElement) v.elementAt (i);

			// tout les fields sont des attributs
        	if(z.getTagName().equals("item"))
        	{
                int index = -1;

                // Items whose jid has no '@', such as server or gateway addresses, are not added
                // to the roster. A missing jid attribute throws out of the method.
                if ( z.getAttribute("jid").indexOf('@') == -1 )
                {
                    continue;
                }

	            // The full reply is looked up in the snapshot by stripResource's lowercase bare
	            // jid; a push uses the screen's own indexOfJid.
	            if ( incremental == false )
	            {
        	        index = indexOfContact(stripResource(z.getAttribute("jid")), contactsSnapshot);
	            }
	            else
	            {
	                index = rs.indexOfJid(stripResource(z.getAttribute("jid").toLowerCase()));
	            }

                // An unknown jid is appended, and index then points at the new last element, so
                // the update code below handles it like an existing contact. For example, with 12
                // contacts a new item gets index 11.
                if(index == -1 )
                {
                	// si on a une raison de remove ne pas l'inclure dans le tableau
               		if ( z.getAttribute("subscription") != null && z.getAttribute("subscription").toLowerCase().equals("remove") )
               		{
               			continue;
               		}
	       	       	rs.contacts.addElement(new ChatContact(z.getAttribute("jid").toLowerCase(),
	               		                                z.getAttribute("name"),
	                       		                        z.getAttribute("subscription")));
	           		index = rs.contacts.size() - 1;
                }
                // Removal needs the contact's position in visibleIndexes, which holds contact
                // indexes as Integers. That position is dropped from visibleIndexes and passed to
                // removeItem, then the contact at index leaves rs.contacts and the list is
                // rebuilt. A contact with no entry in visibleIndexes is skipped and stays in
                // rs.contacts. Exceptions here are ignored.
                if (z.getAttribute("subscription") != null && z.getAttribute("subscription").toLowerCase().equals("remove"))
                {
                	// on vient de demander de supprimer le contact pour de vrai
                	// on doit effacer de partout (screen et list memory ou pas)
                	try
                	{
                		int index2 = rs.visibleIndexes.indexOf(new Integer(index));
                		if (index2 == -1)
                		{
                			continue;
                		}

                		rs.visibleIndexes.removeElementAt(index2);
                		rs.removeItem(index2);
               			rs.contacts.removeElementAt(index);
               			rs.rebuildList();

                	}
                	catch (Exception ex)
                	{
                	}
                	continue;
                }
                // Any exception while updating this contact is ignored, and the loop moves on to
                // the next item.
                try
                {
                // The name only overwrites the nickname when the attribute is present, so an item
                // without a name keeps the old nickname.
                if ( z.getAttribute("name") != null)
                	((ChatContact)rs.contacts.elementAt(index)).setNickname(z.getAttribute("name"));

                // Calling setStatus(-1) reads the status before and after the subscription
                // change so updateContact can compare them.
                int oldStatus = ((ChatContact)rs.contacts.elementAt(index)).setStatus(-1);
                
                if ( z.getAttribute("subscription") != null)
                	((ChatContact)rs.contacts.elementAt(index)).setSubscription(z.getAttribute("subscription").toLowerCase());

                int newStatus = ((ChatContact)rs.contacts.elementAt(index)).setStatus(-1);

                // Only a push refreshes the contact's row here; the full reply is redrawn by its
                // caller.
                if ( incremental == true )
				{
					rs.updateContact(((ChatContact)rs.contacts.elementAt(index)), index, oldStatus, newStatus);
				}
                }
                catch (Exception ioe)
                	{}
            }
            z = null;
            System.gc ();
        }

	    v = null;
        System.gc ();
    }
      /**
       * Presence with type unavailable and no to address.
       */
      public PresenceElement buildUnavailable()
      {
        PresenceElement x = new PresenceElement();
        x.setAttribute("type", "unavailable");
        return x;
      }

      /**
       *Convience method for subscribing to jids
       * @param jid
       * @return subscribe message
       */
      public PresenceElement buildSubscribe(String jid)
      {
        PresenceElement x = new PresenceElement();
        // A null jid returns a presence with no to or type attribute instead of throwing; the
        // three builders below do the same.
        if (jid == null)
          return x;

        x.setAttribute( "to" , XmlText.escapeXml(jid) );
        x.setAttribute( "type", "subscribe");
        return x;
      }

      /**
       *Convience method for accepting a subscription from a jid
       * @param jid
       * @return subscribed message
       */
      public PresenceElement buildSubscribed(String jid)
      {
        PresenceElement x = new PresenceElement();
        if (jid == null)
          return x;

        x.setAttribute( "to" , XmlText.escapeXml(jid) );
        x.setAttribute( "type", "subscribed");
        return x;
      }

      /**
       *Convience method for unsubscribing from jids
       * @param jid
       * @return unsubscribe message
       */
      public PresenceElement buildUnsubscribe(String jid)
      {
        PresenceElement x = new PresenceElement();
        if (jid == null)
          return x;
        x.setAttribute( "to" , XmlText.escapeXml(jid) );
        x.setAttribute( "type",  "unsubscribe");
        return x;
      }

      /**
       *Convience method for cancelling a jid's subscription
       * @param jid
       * @return unsubscribed message
       */
      public PresenceElement buildUnsubscribed(String jid)
      {
        PresenceElement x = new PresenceElement();
        if (jid == null)
          return x;

        x.setAttribute( "to", XmlText.escapeXml(jid) );
        x.setAttribute( "type", "unsubscribed" );
        return x;
      }

    /**
     * Builds a registration set iq. Each entry of h becomes a child of the register query, with
     * the key as tag name and the escaped value as text: {username=user1} gives a username child
     * holding user1. Children follow Hashtable enumeration order, which is unspecified. Values
     * must be Strings, and keys are used unescaped as tag names.
     */
    public IqElement buildRegister( Hashtable h, String server, String id )
    {
    	IqElement i = new IqElement(null, null);
    	XmlElement query = new XmlElement("query", i, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        i.setAttribute( "id", id );
        i.setAttribute( "type", "set" );
        i.setAttribute( "to", XmlText.escapeXml(server) );
    	Enumeration keys = h.keys();
    	String k;

    	while ( keys.hasMoreElements() == true )
    	{
    		k = (String)keys.nextElement();
    		XmlElement child = new XmlElement(k, i, null);
            child.appendText(XmlText.escapeXml((String)h.get(k)));
            query.addChild(child);
            child = null;
        }
        i.addChild(query);

    	return i;
    }
    /**
     * Generic get iq with an empty query in namespace xmlns. The xmlns and id are set as given;
     * only to is escaped.
     */
    public IqElement buildIqGet(String to, String xmlns, String id)
    {
        IqElement get = new IqElement(null, null);
        XmlElement e = new XmlElement( "query", get, null );
        get.setAttribute( "id", id );
        get.setAttribute( "type", "get" );

        get.setAttribute( "to", XmlText.escapeXml(to) );
        e.setAttribute("xmlns", xmlns);
        get.addChild(e);
        return get;
    }

      /**
       * Convience method to create a get vCard request iq
       * @param to
       @return iq ready to be posted
       */
      public IqElement buildVCardRequest(String to)
      {
	        IqElement iq = new IqElement(null, null );
	        XmlElement vCard = new XmlElement("vCard", iq, null);
	        // Every vCard request carries the same fixed id, "vcard-caching".
	        iq.setAttribute("id", "vcard-caching");
	        iq.setAttribute("type", "get");
	        iq.setAttribute("to", XmlText.escapeXml(to) );
	        vCard.setAttribute("xmlns", "vcard-temp");
	        iq.addChild( vCard );
          return iq;
      }

      /**
       * Flattens z's children into tag to text, where a repeated tag keeps the last text. z must
       * have a children vector, and each child's text must be non-null because Hashtable refuses
       * null values.
       */
      public Hashtable toHashtable(XmlElement z)
      {
          Hashtable h = new Hashtable();
	      Vector children = z.getChildren();
		  for ( int i = 0; i < children.size(); i++ )
		  {
		  	  XmlElement child = (XmlElement)children.elementAt(i);
		      h.put(child.getTagName(), child.getText());
		      child = null;
		  }
          children = null;
          return h;
      }
      public IqElement buildRosterRequest()
      {
        IqElement iq = new IqElement(null, null);
        // Fixed id 1006. buildRosterRemove and buildRosterUpdate use 1005 and 1004, so each kind
        // of roster request always carries its own constant id.
        iq.setAttribute( "id", "1006");
        iq.setAttribute( "type", "get");
        XmlElement query = new XmlElement( "query", iq, null );
        query.setAttribute( "xmlns", "jabber:iq:roster");
        iq.addChild(query);
        return iq;
      }

      public IqElement buildRosterRemove(String jid)
      {
        IqElement iq = new IqElement(null, null);
        iq.setAttribute("id", "1005");
        iq.setAttribute("type", "set");
        XmlElement query = new XmlElement( "query", iq, null );
        query.setAttribute("xmlns","jabber:iq:roster");
        iq.addChild( query );
        XmlElement item = new XmlElement ("item", query, null);
        // The item carries only the escaped jid and subscription="remove".
        item.setAttribute("jid", XmlText.escapeXml(jid));
        item.setAttribute("subscription", "remove");
        query.addChild(item);
        return iq;
      }


      public IqElement buildRosterUpdate (ChatContact contact)
      {
        IqElement iq = new IqElement(null, null);

        iq.setAttribute("id", "1004");
        iq.setAttribute("type", "set");
        XmlElement query = new XmlElement( "query", iq, null );
        query.setAttribute("xmlns","jabber:iq:roster");
        iq.addChild( query );
        XmlElement item = new XmlElement ("item", query, null);
        // The item carries the contact's bare jid and nickname, both escaped, and no subscription
        // attribute.
        item.setAttribute("jid", XmlText.escapeXml(contact.getBareJid()));
        item.setAttribute("name", XmlText.escapeXml(contact.getNickname()));
        query.addChild(item);

        return iq;
      }
}
