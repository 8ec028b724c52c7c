package com.belnonex.base.env.v1_0_0.definition;

import java.io.Serializable;
import java.lang.annotation.ElementType;

/**
 * One place that declares a property: the bundle, the class, the element and its comment.
 */
public class PropertyReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bundleId;

    private String className;

    private ElementType elementType;

    /**
     * The method's signature, or the field's for a field.
     */
    private String method;

    private String comment;

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setElementType(ElementType elementType) {
        this.elementType = elementType;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
