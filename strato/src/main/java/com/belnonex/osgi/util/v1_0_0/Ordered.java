/*
 * Lets services declare a numeric order. ASCEND sorts the lowest order first and DECEND the
 * highest first, which BundleUtil.getServices applies to Ordered interfaces.
 */
package com.belnonex.osgi.util.v1_0_0;

import java.util.Comparator;

public interface Ordered {

	public int getOrder();
	
	public static final Comparator<Ordered> ASCEND=new Comparator<Ordered>() {
		@Override
		public int compare(Ordered o1, Ordered o2) {
			return o1.getOrder()-o2.getOrder();
		}
	};
	
	public static final Comparator<Ordered> DECEND=new Comparator<Ordered>() {
		@Override
		public int compare(Ordered o1, Ordered o2) {
			return o2.getOrder()-o1.getOrder();
		}
	};
	
}
