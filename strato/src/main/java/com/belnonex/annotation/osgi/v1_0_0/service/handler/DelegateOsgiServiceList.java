/*
 * Read-only List whose contents are the services registered under one interface name and filter,
 * as seen through a bundle's context. Every read method goes through getList, which returns a
 * cached snapshot until its TimedReference expires or loses the list, then queries the registry
 * again and caches the new snapshot. Every mutating method throws UnsupportedOperationException.
 */
package com.belnonex.annotation.osgi.v1_0_0.service.handler;

import com.belnonex.timedref.v1_0_0.TimedReference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

@SuppressWarnings("unchecked")
public class DelegateOsgiServiceList implements List<Object> {
	private TimedReference<List<Object>> listRef;
	/**
	 * Held weakly so this list does not keep the bundle context reachable; the context is read
	 * back on each refresh.
	 */
	private WeakReference<BundleContext> bundleContextRef;
	/**
	 * Filter string passed to getServiceReferences; null matches every service of the interface.
	 */
	private String query;
	private String interfaceClassName;

	public DelegateOsgiServiceList(Bundle bundle, String query,
			Class<?> interfaceClass) {
		this.bundleContextRef = new WeakReference<BundleContext>(bundle
				.getBundleContext());
		this.query = query;
		this.interfaceClassName = interfaceClass.getName();
	}

	/**
	 * A refresh puts the result of getService for each matching reference, in the order returned,
	 * into a fresh ArrayList; snapshots already handed out are left untouched.
	 */
	private List<Object> getList() {
		if (listRef != null && !listRef.isExpired()) {
			List<Object> list = listRef.getObject();
			if (list != null) {
				return list;
			}
		}
		BundleContext bundleContext = bundleContextRef.get();


		List<Object> list = new ArrayList<Object>();
		try {
			ServiceReference<?>[] srs = bundleContext
					.getServiceReferences(interfaceClassName, query);
			// The registry returns null rather than an empty array when nothing matches; the empty
			// list is still cached, so the next query waits for expiry.
			if (srs != null) {
				for (ServiceReference<?> sr : srs) {
					Object service = bundleContext.getService(sr);
					list.add(service);
				}
			}
		} catch (InvalidSyntaxException e) {
			// Only a malformed filter reaches here; it is rethrown unchecked because List methods
			// cannot declare it.
			throw new RuntimeException(e);
		}
		listRef = new TimedReference<List<Object>>(list);
		return list;
	}

	@Override
	public boolean add(Object e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(int index, Object element) {
		throw new UnsupportedOperationException();

	}

	@Override
	public boolean addAll(Collection<? extends Object> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(int index, Collection<? extends Object> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();

	}

	@Override
	public boolean contains(Object o) {

		return getList().contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return getList().containsAll(c);
	}

	@Override
	public Object get(int index) {
		return getList().get(index);
	}

	@Override
	public int indexOf(Object o) {
		return getList().indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return getList().isEmpty();
	}

	@Override
	public Iterator<Object> iterator() {
		// Iterators and views belong to the snapshot current at this call; separate calls such as
		// size() and then get(i) can land on different snapshots if a refresh happens between
		// them.
		return getList().iterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		return getList().lastIndexOf(o);
	}

	@Override
	public ListIterator<Object> listIterator() {
		return getList().listIterator();
	}

	@Override
	public ListIterator<Object> listIterator(int index) {
		return getList().listIterator(index);
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object remove(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object set(int index, Object element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		return getList().size();
	}

	@Override
	public List<Object> subList(int fromIndex, int toIndex) {
		// The sublist is a view of the current snapshot, not of this delegate, so it never
		// refreshes.
		return getList().subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return getList().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return getList().toArray(a);
	}

}
