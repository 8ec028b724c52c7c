package com.belnonex.annotation.base.v1_0_0.registry;

import com.belnonex.annotation.base.v1_0_0.activator.Activator;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

public class AbstractAnnotationDescriptor implements AnnotationDescriptor {

	private List<Annotation> annotations;

	public List<Annotation> getAnnotations() {
		return annotations;
	}

	public void setAnnotations(List<Annotation> annotations) {
		this.annotations = annotations;
	}
	
	/**
	 * Keeps only annotations that pass shouldExtract, in input order; an empty array gives an
	 * empty list.
	 */
	protected List<Annotation> extractAnnotations(Annotation[] targetAnnotations){
		List<Annotation> list = new ArrayList<>();
		for (Annotation a : targetAnnotations) {
			if(shouldExtract(a)) {
				list.add(a);
			}
		}
		return list;
	}
	
	/**
	 * Types under "com.belnonex." always pass. Others pass only if their name starts with an entry
	 * of the comma-separated property strato.annotation.packages, e.g. "a.b., c" gives two
	 * prefixes. Blank entries are ignored. Needs a started Activator.
	 */
	private boolean shouldExtract(Annotation a){
		String className = a.annotationType().getName();
		if(className.startsWith("com.belnonex.")){
			return true;
		}
		String packages = Activator.getContext().getProperty("strato.annotation.packages");
		if(packages==null || "".equals(packages.trim())){
			return false;
		}
		String[] pkgs = packages.split(",");
		for (String pkg : pkgs) {
			pkg = pkg.trim();
			if(!pkg.isEmpty() && className.startsWith(pkg)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches the exact annotation type; returns null before annotations are set.
	 */
	public Annotation getAnnotation(Class<?> annotationType) {
		if(this.annotations== null){
			return  null;
		}
		for (Annotation a : annotations) {
			if(annotationType.equals(a.annotationType())){
				return a;
			}
		}
		return null;
	}


}
