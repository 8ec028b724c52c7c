package com.belnonex.websocket.api.v1_0_0;

/**
 * This class is to record the state of a connection, it's shared across all the messages in this connection.
 * 
 */
public interface WebsocketSession {

    /**
     * 
     * @Description get the session id
     */
    public String getId();

    /**
     * @return the request url, it's normally be the same for all the messages in a connection.
     */
    public String getUri();
    
    /**
     * Send an asynchronized message to the client. <br>
     * this is a under-layer method, never use it unless you know how it works. <br>
     * 
     * @param message
     */
    public void write(String message);
    
    /**
     * @Description get client remote port
     */
	public int getRemotePort();
	
	/**
	 * @Description get client remote host
	 */
	public String getRemoteHost();
	
	/**
	 * Check if this session is alive of not.
	 */
	public boolean isAlive();
	
	/**
	 * add a close listener that will get executed when the session gotten closed, connection gotten interrupted, etc.
	 * @param listener
	 */
	public void addCloseListener(Runnable listener);
	
	/**
	 * remove a close listener.
	 * @param listener
	 */
	public void removeCloseListener(Runnable listener);
	
	 /**
     * invalidate this session
     */
    public void invalidate();
	
}
