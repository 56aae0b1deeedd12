package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in Jabber server (see ChatServer): one XML element, read from a client or
 * written to one in the wire form the phone client reads (single-quoted, escaped values).
 */
public class Node {
    public final String name;
    public String ns;
    public final Map<String, String> attrs = new LinkedHashMap<>();
    public final List<Node> children = new ArrayList<>();
    public final StringBuilder text = new StringBuilder();

    public Node(String name) {
        this.name = name;
    }

    public String attr(String key) {
        return attrs.get(key);
    }

    public Node set(String key, String value) {
        if (value != null) {
            attrs.put(key, value);
        }
        return this;
    }

    public Node add(Node child) {
        children.add(child);
        return this;
    }

    /** Adds a child element with this text. */
    public Node add(String childName, String childText) {
        Node child = new Node(childName);
        child.text.append(childText == null ? "" : childText);
        return add(child);
    }

    public Node child(String childName) {
        for (Node c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    public String childText(String childName) {
        Node c = child(childName);
        return c == null ? null : c.text.toString();
    }

    /** The first child element, as the query of an iq. */
    public Node first() {
        return children.isEmpty() ? null : children.get(0);
    }

    public static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
        }
        if (children.isEmpty() && text.length() == 0) {
            return sb.append("/>").toString();
        }
        sb.append('>').append(escape(text.toString()));
        for (Node c : children) {
            sb.append(c);
        }
        return sb.append("</").append(name).append('>').toString();
    }
}
