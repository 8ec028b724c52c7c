package com.belnonex.osgi.util.v1_0_0;

import java.util.Comparator;

/**
 * Services implementing this are sorted by BundleUtil.getServices according to their order value.
 */
public interface Ordered {

	public int getOrder();
	
	public static final Comparator<Ordered> ASCEND=new Comparator<Ordered>() {
		@Override
		public int compare(Ordered arg0, Ordered arg1) {
			return arg0.getOrder()-arg1.getOrder();
		}
	};
	
	/**
	 * Puts the larger order value first.
	 */
	public static final Comparator<Ordered> DECEND=new Comparator<Ordered>() {
		@Override
		public int compare(Ordered arg0, Ordered arg1) {
			return arg1.getOrder()-arg0.getOrder();
		}
	};
	
}
