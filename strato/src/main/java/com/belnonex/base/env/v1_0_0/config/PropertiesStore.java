/*
 * Holds the process-wide ordered loaders and merges their properties. init runs once: it builds
 * the loaders from the initial properties, loads them all, then schedules a timer that reloads
 * every loader at a fixed interval. Each loader receives the initials plus what earlier loaders
 * produced, and getMergedProperties flattens all loaders into an unmodifiable map where later
 * loaders override earlier ones.
 */
package com.belnonex.base.env.v1_0_0.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PropertiesStore {
	
	private static PropertiesStore instance = new PropertiesStore();
	private PropertiesStore(){
	}
	public static PropertiesStore getInstance(){
		return instance;
	}
	
	private boolean _inited = false;
	private Properties initials;
	public synchronized void init(Properties initials){
		if(_inited)return;
		_inited=true;
		this.initials=initials;
		initLoaders();
		refreshAll();
		initTimer();
	}

	private static final int DEFAULT_REFRESH_INTERVAL=60*1000;
	private Timer timer = new Timer(getClass().getName());
	private void initTimer() {
		// The interval is in milliseconds, defaulting to 60000. A non-numeric value makes
		// parseLong throw out of init after _inited is set, so init is not retried.
		String sRefreshInterval = initials.getProperty("strato.env.refreshInterval",DEFAULT_REFRESH_INTERVAL+"");
		long refreshInterval = Long.parseLong(sRefreshInterval);
		timer.schedule(new TimerTask(){
			public void run() {
				refreshAll();
			}}, refreshInterval,refreshInterval);
	}

	private Map<String,PropertiesLoader> _loaders = new LinkedHashMap<String,PropertiesLoader>();
	private void initLoaders() {
		String nodeId = initials.getProperty("strato.node.id");
		// A missing node id gets a random one, for example nextLong 255 gives "Nff". It is written
		// back into initials so the loaders see it.
		if(nodeId==null){
			long l = new Random().nextLong();
			nodeId = "N" + Long.toHexString(l);
			initials.setProperty("strato.node.id", nodeId);
		}
		String loaders = initials.getProperty("strato.env.loaders");
		// SYSTEM and INITIAL always lead and RUNTIME ends: "A,B" becomes
		// "SYSTEM,INITIAL,A,B,RUNTIME". A duplicate name replaces the earlier loader but keeps its
		// first position.
		if(loaders==null||"".equals(loaders.trim())){
			loaders="SYSTEM,INITIAL,RUNTIME";
		}else{
			loaders="SYSTEM,INITIAL,"+loaders+","+"RUNTIME";
		}
		System.out.println("Initializing loaders:"+loaders);
		String[] loaderNames=loaders.split(",");
		for(int i=0;i<loaderNames.length;i++){
			String loaderName=loaderNames[i];
			PropertiesLoader loader = PropertiesLoaderUtil.getLoader(initials,loaderName);
			if(loader == null){
				System.err.println("Unknown properties loader:"+loaderName);
			}else{
				loader.setName(loaderName);
				_loaders.put(loaderName, loader);
			}
		}
		
	}
	

	public synchronized void refreshAll(){
		if(_loaders==null)return;
		// Each reload starts from a copy of initials, not from the previous merge.
		Properties mergedInitials = new Properties();
		mergedInitials.putAll(initials);
		Iterator<PropertiesLoader> iter = _loaders.values().iterator();
		while(iter.hasNext()){
			PropertiesLoader loader = iter.next();
			loader.loadProperties(mergedInitials);
			mergedInitials.putAll(loader.getProperties());
		}
	}
	
	private Map<String,String> cachedProperties=null;
	public PropertiesLoader getLoader(String loaderName){
		return _loaders.get(loaderName);
	}
	public List<PropertiesLoader> getLoaders(){
		List<PropertiesLoader> list=new ArrayList<PropertiesLoader>();
		list.addAll(_loaders.values());
		return list;
	}
	
	public synchronized void remerge(){
		Properties p =new Properties();
		Iterator<PropertiesLoader> iter = _loaders.values().iterator();
		while(iter.hasNext()){
			PropertiesLoader loader = iter.next();
			p.putAll(loader.getProperties());
		}
		Map<String,String> map=new HashMap<String,String>();
		for(Map.Entry<Object, Object> entry:p.entrySet()){
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			map.put(key, value);
		}
		// refreshAll never rebuilds this cache, so it can lag behind reloaded loaders until
		// remerge is called.
		cachedProperties = Collections.<String,String>unmodifiableMap(map);
	}
	
	public Map<String,String> getMergedProperties(){
		if(cachedProperties==null){
			remerge();
		}
		return cachedProperties;
	}
}
