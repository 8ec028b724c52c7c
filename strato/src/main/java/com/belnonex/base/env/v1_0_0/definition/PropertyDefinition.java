/*
 * Describes one configuration property by its name, ConfigItem type and evaluate flag, and keeps
 * the references that point to it, from which the property's comment is taken.
 */
package com.belnonex.base.env.v1_0_0.definition;

import com.belnonex.base.env.v1_0_0.annotation.ConfigItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PropertyDefinition implements Serializable {

    private static final long serialVersionUID = -1495507992067762228L;

    private String name;

    private ConfigItem.Type type;

    private boolean evaluate = true;

    /**
     * Stays null until the first addReference or setReferences call, so getReferences may return
     * null.
     */
    private List<PropertyReference> references;

    public List<PropertyReference> getReferences() {
        return references;
    }

    public void setReferences(List<PropertyReference> references) {
        this.references = references;
    }

    public boolean isEvaluate() {
        return evaluate;
    }

    public void setEvaluate(boolean evaluate) {
        this.evaluate = evaluate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ConfigItem.Type getType() {
        return type;
    }

    public void setType(ConfigItem.Type type) {
        this.type = type;
    }

    /**
     * Creates the list lazily on the first add; synchronized with deleteReference so concurrent
     * callers do not both create it.
     */
    public synchronized void addReference(PropertyReference ref) {
        if (references == null) {
            references = new ArrayList<PropertyReference>();
        }
        references.add(ref);
    }

    public synchronized void deleteReference(PropertyReference ref) {
        if (references != null) {
            references.remove(ref);
        }
    }

    /**
     * Returns the comment of the first reference, in list order, whose comment is non-null, or an
     * empty string when there are no references or none has one.
     */
    public String getComment() {
        List<PropertyReference> refs = getReferences();
        if (refs != null) {
            for (PropertyReference ref : refs) {
                String comment = ref.getComment();
                if (comment != null)
                    return comment;
            }
        }
        return "";
    }
}
