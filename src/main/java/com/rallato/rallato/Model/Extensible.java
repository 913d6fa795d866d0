package com.rallato.rallato.Model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the models that carry a free "attributes" object; its values come as Integer, Long,
 * Double, Boolean or String.
 */
public class Extensible {

    private Map<String, Object> attributes = new LinkedHashMap<>();

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * Puts one text value into the attributes, for example a command's "data".
     */
    public void set(String key, String value) {
        attributes.put(key, value);
    }

}
