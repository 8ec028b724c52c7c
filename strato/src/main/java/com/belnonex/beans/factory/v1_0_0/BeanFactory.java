/*
 * Bean creation contract; BundleBeanFactory caches singleton results and builds anew on each
 * newInstance call.
 */
package com.belnonex.beans.factory.v1_0_0;

public interface BeanFactory {
    public Object singleton(Class<?> klass);

    public Object newInstance(Class<?> klass);
}
