/*
 * Keeps three independent per-thread slots: the user id (set and get), the user object and the
 * Principal. Setting one slot never updates the others, and each getter returns null on a thread
 * where its own setter was not called.
 */
package com.belnonex.mvc.api.v1_0_0.user;

public class UserContext {

    private static ThreadLocal<String> userIdHolder = new ThreadLocal<String>();
    
    private static ThreadLocal<Object> userHolder = new ThreadLocal<Object>();
    
    private static ThreadLocal<Principal> principalHolder = new ThreadLocal<Principal>();
    
    public static void setUser(Object user) {
        userHolder.set(user);
    }
    
    public static Object getUser() {
        return userHolder.get();
    }
    
    public static void set(String userId) {
        userIdHolder.set(userId);
    }
    
    public static String get() {
        return userIdHolder.get();
    }
    
    public static Principal getPrincipal() {
    	return principalHolder.get();
    }
    
    public static void setPrincipal(Principal p) {
    	principalHolder.set(p);
    }
}
