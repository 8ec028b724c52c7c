/*
 * Keeps property definitions in an in-memory list in insertion order, finds them by exact name and
 * removes them by name or by instance.
 */
package com.belnonex.base.env.v1_0_0.definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultPropertyDefinitionFactory implements
        PropertyDefinitionFactory {
    private List<PropertyDefinition> definitions = new ArrayList<PropertyDefinition>();

    public List<PropertyDefinition> getAllDefinitions() {
        // Callers get a read-only view that still reflects later adds and removes.
        return Collections.unmodifiableList(definitions);
    }

    public PropertyDefinition getDefinition(String name) {
        // A linear scan returns the first definition with an equal name, so later duplicates stay
        // hidden; null when nothing matches.
        for (PropertyDefinition pd : definitions) {
            if (pd.getName().equals(name)) {
                return pd;
            }
        }
        return null;
    }

    public void addDefinition(PropertyDefinition pd) {
        definitions.add(pd);
    }

    public void removeDefinition(String name) {
        PropertyDefinition pd = getDefinition(name);
        removeDefinition(pd);
    }

    public void removeDefinition(PropertyDefinition pd) {
        definitions.remove(pd);
    }

}
