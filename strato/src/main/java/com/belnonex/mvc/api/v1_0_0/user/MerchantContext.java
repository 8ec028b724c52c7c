/*
 * Keeps one merchant id per thread; get returns null until set is called on that thread.
 */
package com.belnonex.mvc.api.v1_0_0.user;

public class MerchantContext {

    private static ThreadLocal<String> merchantIdHolder = new ThreadLocal<String>();
    
    public static void set(String merchantId) {
        merchantIdHolder.set(merchantId);
    }
    
    public static String get() {
        return merchantIdHolder.get();
    }
}
