/*
 * Read-only lookup of property definitions, all at once or one by name.
 */
package com.belnonex.base.env.v1_0_0.definition;

import java.util.List;

public interface PropertyDefinitionFactory {
    public List<PropertyDefinition> getAllDefinitions();

    public PropertyDefinition getDefinition(String name);
}
