package com.belnonex.beans.v1_0_0;

/**
 * Life-cycle callbacks of a bean: init runs once its fields are wired, destroy when it is let go.
 */
public interface BeanLifeCycle {

    void init();

    void destroy();
}
