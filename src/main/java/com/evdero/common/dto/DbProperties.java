/*
 * Turns a two-level XML settings element into a tree of DbProp nodes. Each element under the root
 * becomes a folder, and each element under a folder becomes a typed property. fromXml walks both
 * levels and copies optional attributes such as prompt, min, max and unit. The DbProp constructor
 * converts the element text by its type attribute.
 */
package com.evdero.common.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Data
public class DbProperties {
    private List<DbProp> folders;

    /**
     * Starts with an empty list so a default instance can be iterated without a null check.
     */
    public DbProperties() {
        this.folders = new ArrayList<>();
    }

    public static DbProperties fromXml(Element rootElement) {
        DbProperties db = new DbProperties();
        List<DbProp> folders = new ArrayList<>();
        NodeList folderList = rootElement.getChildNodes();

        for (int i = 0; i < folderList.getLength(); i++) {
            // Only element nodes count, so whitespace text and comment nodes between tags are
            // skipped.
            if (folderList.item(i) instanceof Element folderElem) {
                String folderName = folderElem.getTagName();
                DbProp folderProp = new DbProp(folderName, null, "folder");
                List<DbProp> children = new ArrayList<>();
                NodeList propList = folderElem.getChildNodes();

                for (int j = 0; j < propList.getLength(); j++) {
                    if (propList.item(j) instanceof Element propElem) {
                        String propName = propElem.getTagName();
                        // getTextContent joins the text of all descendants, so elements nested
                        // below a property do not become nodes and only their text survives.
                        String propValue = propElem.getTextContent();
                        // With no type attribute this is an empty string, which matches no case in
                        // parseValue and keeps the trimmed text.
                        String propType = propElem.getAttribute("type");
                        DbProp prop = new DbProp(propName, propValue, propType);
                        if (propElem.hasAttribute("prompt")) {
                            prop.setPrompt(propElem.getAttribute("prompt"));
                        }

                        // Options are read for any type ending in "-list", even when the attribute
                        // is absent.
                        if (propType.endsWith("-list")) {
                            prop.setOptions(propElem.getAttribute("options"));
                        }

                        if (propElem.hasAttribute("min")) {
                            prop.setMin(propElem.getAttribute("min"));
                        }
                        if (propElem.hasAttribute("max")) {
                            prop.setMax(propElem.getAttribute("max"));
                        }
                        if (propElem.hasAttribute("unit")) {
                            prop.setUnit(propElem.getAttribute("unit"));
                        }
                        children.add(prop);
                    }
                }
                folderProp.setChildren(children);
                folders.add(folderProp);
            }
        }
        db.setFolders(folders);
        return db;
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class DbProp {
        private final String name;
        private Object value;
        private final String type;
        private String min;
        private String max;
        private String unit;
        /**
         * This stays null for leaf properties, because fromXml assigns a list only to folders.
         */
        private List<DbProp> children;
        private String options;
        private String prompt;

        public DbProp(String name, Object value, String type) {
            this.name = name;
            this.value = parseValue(value, type);
            this.type = type;
            this.children = null;
        }

        /**
         * type must not be null, because switching on a null String throws NullPointerException.
         * For example, "integer" with text " 42 " gives 42 and empty text gives 0, while "4x"
         * throws NumberFormatException and aborts the whole fromXml call. "boolean" yields true
         * only for "true" in any letter case.
         */
        private Object parseValue(Object value, String type) {
            if (value == null) return null;
            String strValue = value.toString().trim();
            switch (type) {
                case "integer":
                    return strValue.isEmpty() ? 0 : Integer.parseInt(strValue);
                case "double":
                    return strValue.isEmpty() ? 0.0 : Double.parseDouble(strValue);
                case "string":
                    return strValue;
                case "boolean":
                    return Boolean.parseBoolean(strValue);
                case "folder":
                    return null;
                case "file":
                    return strValue;
                default:
                    return strValue;
            }
        }
    }
}
