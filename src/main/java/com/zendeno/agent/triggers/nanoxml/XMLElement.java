/*
 * An element of a parsed XML document: name, attributes and child elements. Parsing goes through
 * the JDK's XML parser; text content, comments and namespaces are not kept.
 */
package com.zendeno.agent.triggers.nanoxml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLElement {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<XMLElement> children = new ArrayList<>();

    private XMLElement(Element element) {
        name = element.getTagName();
        NamedNodeMap attributeNodes = element.getAttributes();
        for (int i = 0; i < attributeNodes.getLength(); i++) {
            Node attribute = attributeNodes.item(i);
            attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element childElement) {
                children.add(new XMLElement(childElement));
            }
        }
    }

    /**
     * Parses a whole document and returns its root element.
     */
    public static XMLElement parse(byte[] data) throws IOException {
        try {
            return new XMLElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data))
                    .getDocumentElement());
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("invalid XML: " + e.getMessage(), e);
        }
    }

    public String getName() {
        return name;
    }

    public List<XMLElement> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public String getStringAttribute(String attributeName, String defaultValue) {
        return attributes.getOrDefault(attributeName, defaultValue);
    }

    public boolean getBooleanAttribute(String attributeName, boolean defaultValue) {
        String value = attributes.get(attributeName);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getIntAttribute(String attributeName, int defaultValue) {
        String value = attributes.get(attributeName);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
