/*
 * Produces a per-process machine identifier. It starts as a random UUID with hyphens removed, and
 * on the first request it is replaced by a network interface's hardware address when one can be
 * read. The lookup runs at most once, under the instance lock; a failed lookup is printed and
 * leaves the UUID in place.
 */
package com.belnonex.base.env.v1_0_0;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

public class MachineIdentity {

	private static MachineIdentity instance = new MachineIdentity();
	public static MachineIdentity getInstance() {
		return instance;
	}
	
	private String identity = UUID.randomUUID().toString().replaceAll("-", "");
	private boolean inited = false;
	public String getMachineIdentity(){
		synchronized (this) {
			if(! inited){
				inited = true;
				{
					try{
						String mac=getMACAddress();
						identity=mac.replaceAll("-", "");
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		return identity;
	}
	
	
	private String getMACAddress() throws Exception {
		Enumeration<NetworkInterface> intfs = NetworkInterface.getNetworkInterfaces();
		byte[] mac=null;
		while(intfs.hasMoreElements()){
			NetworkInterface intf=intfs.nextElement();
			// The loop keeps overwriting mac, so the last interface that reports a hardware
			// address wins.
			if(intf!=null&&intf.getHardwareAddress()!=null){
				mac=intf.getHardwareAddress();
			}
		}
		if (mac==null)
			return "000000000000";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mac.length; i++) {
			if (i != 0) {
				sb.append("-");
			}
			//字节转换为整数
			int temp = mac[i] & 0xff;
			String str = Integer.toHexString(temp);
			if (str.length() == 1) {
				sb.append("0" + str);
			} else {
				sb.append(str);
			}
		}
		return sb.toString().toUpperCase();
	}
}
