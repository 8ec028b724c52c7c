/*
 * Serves configuration from the shared PropertiesStore: the first getInstance call seeds the store
 * from strato.properties in the kernel conf directory, set writes to its RUNTIME loader and get
 * reads its merged properties. get substitutes ${...} placeholders in the name or the found value
 * by recursion, resolveString replaces them in any text over repeated passes, and the resolveX
 * methods convert that resolved text.
 */
package com.belnonex.base.env.v1_0_0.impl;

import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.base.env.v1_0_0.config.PropertiesLoader;
import com.belnonex.base.env.v1_0_0.config.PropertiesStore;
import com.belnonex.kernel.KernelFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobalEnvironmentImpl implements GlobalEnvironment {


	private static GlobalEnvironmentImpl instance = null;

	private GlobalEnvironmentImpl() {

		// Stays empty when the file is missing or unreadable, so the store is still initialized;
		// errors are only printed.
		Properties initials = new Properties();
		File confDir = KernelFileSystem.getDefault().getConfDir();
		File confFile = new File(confDir,"strato.properties");
		if (confFile.exists()) {
			InputStream input = null;
			try {
				input = new FileInputStream(confFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (input != null) {
				try {
					initials.load(input);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		PropertiesStore ps = PropertiesStore.getInstance();
		ps.init(initials);
	}


	@Override
	public void set(String preferenceName, String preferenceValue) {
		PropertiesStore ps = PropertiesStore.getInstance();

		PropertiesLoader runtimeLoader = ps.getLoader("RUNTIME");

		runtimeLoader.setProperty(preferenceName, preferenceValue);
	}

	@Override
	public void set(Map<String, String> preferences) {
		for (Map.Entry<String, String> entry : preferences.entrySet()) {
			this.set(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Synchronized so concurrent first calls build one instance and read the file only once.
	 */
	public synchronized static GlobalEnvironmentImpl getInstance() {
		if (instance == null) {
			instance = new GlobalEnvironmentImpl();
		}
		return instance;
	}

	/*
	 * Pattern to find a place holder in the supplied string
	 */

	private static Pattern pattern = Pattern.compile("\\$\\{[\\d\\w\\.\\-]*\\}");

	/**
	 * Entry point for getting a merged preference value.
	 * Placeholders in the name or in the found value are substituted.
	 *
	 * @param preferenceName
	 *            preference to search
	 * 
	 * @see GlobalEnvironment
	 */
	public String get(String preferenceName) {
		PropertiesStore ps = PropertiesStore.getInstance();

		Map<String, String> props = ps.getMergedProperties();

		String value = props.get(preferenceName);

		// A placeholder in the name wins: only the first one is resolved and the value looked up
		// above is ignored; an unknown key falls back to its bare name, so a.${b}.c gives a.x.c
		// when b is x and a.b.c when b is unset.
		Matcher matcher = pattern.matcher(preferenceName);
		if (matcher.find()) {
			String group = matcher.group();
			int start = preferenceName.indexOf(group);
			int end = start + group.length();
			String left = preferenceName.substring(0, start);
			String right = preferenceName.substring(end, preferenceName.length());
			String placeHolder = group.substring(2, group.length() - 1);
			String foundValue = get(placeHolder, placeHolder);
			return left + foundValue + right;
		}

		if (value == null) {
			return null;
		}

		// A value holding a placeholder is fed back in as a name, so only its first placeholder is
		// replaced: with host=h, a value ${host}:${port} comes back as h:${port}.
		matcher = pattern.matcher(value);
		if (matcher.find()) {
			return get(value, value);
		}

		return value;
	}

	public String get(String preferenceName, String defaultValue) {
		String value = get(preferenceName);
		// The default applies only when get returns null; a name containing a placeholder always
		// yields a non-null result.
		return (value == null) ? defaultValue : value;
	}

	@Override
	public Map<String, String> getEnv() {
		PropertiesStore ps = PropertiesStore.getInstance();
		return ps.getMergedProperties();
	}

	/**
	 * Unlike pattern, it needs at least one character inside the braces and rejects hyphens, so
	 * ${a-b} is left untouched here.
	 */
	private final static Pattern placeholderPattern = Pattern.compile("\\$\\{[a-zA-Z._0-9]+\\}");

	/*
	 * Replaces all placeholders from the back to the front, unknown ones stay as they are;
	 * repeats on the result while placeholders remain, at most limit times.
	 */
	private String resolveString(String s, int limit) {
		if (s == null) {
			return null;
		}
		if (limit <= 0) {
			return s;
		}
		Matcher matcher = placeholderPattern.matcher(s);
		// Matches are collected first and replaced last to first, so each replacement leaves the
		// offsets of earlier spans valid.
		Stack<Object[]> ranges = new Stack<Object[]>();
		while (matcher.find()) {
			String group = matcher.group();
			String prop = group.substring(2, group.length() - 1);
			String value = get(prop);
			if (value == null) {
				// An unknown placeholder is kept verbatim, so the check below finds it again and
				// the method recurses until limit runs out; ${x} with x unset comes back unchanged
				// after ten passes.
				value = group;
			}
			ranges.push(new Object[] { Integer.valueOf(matcher.start()), Integer.valueOf(matcher.end()), prop, value });
		}
		StringBuffer buf = new StringBuffer(s);
		while (!ranges.isEmpty()) {
			Object[] range = ranges.pop();
			int start = ((Integer) range[0]).intValue();
			int end = ((Integer) range[1]).intValue();
			String value = (String) range[3];
			buf.replace(start, end, value);
		}
		String replaced = buf.toString();
		Matcher nextMatcher = placeholderPattern.matcher(replaced);
		if (nextMatcher.find()) {
			return resolveString(replaced, limit - 1);
		} else {
			return buf.toString();
		}
	}

	public String resolveString(String s) {
		return this.resolveString(s, 10);
	}

	public Boolean resolveBoolean(String mightbePlaceHolder) {
		if (mightbePlaceHolder == null) {
			return null;
		}
		String s = resolveString(mightbePlaceHolder);
		if (s == null) {
			return null;
		}
		// Case-insensitive: TRUE, Yes, ON and 1 give true; any other text, including empty or an
		// unresolved placeholder, gives false.
		s = s.toLowerCase();
		if ("true".equals(s) || "yes".equals(s) || "on".equals(s) || "1".equals(s)) {
			return true;
		}
		return false;
	}

	public Integer resolveInteger(String mightbePlaceHolder) {
		if (mightbePlaceHolder == null) {
			return null;
		}
		String s = resolveString(mightbePlaceHolder);
		if (s == null) {
			return null;
		}

		if (s.trim().equals("")) {

			return null;
		}

		try {

			// Integer.valueOf does not trim, so a value like ' 5' fails; the message goes to
			// standard error and null is returned.
			return Integer.valueOf(s);

		} catch (Exception e) {
			System.err.print(e.getMessage());
			return null;
		}

	}

	public Long resolveLong(String mightbePlaceHolder) {
		if (mightbePlaceHolder == null) {
			return null;
		}
		String s = resolveString(mightbePlaceHolder);
		if (s == null) {
			return null;
		}
		// Unlike resolveInteger, empty or non-numeric text throws NumberFormatException to the
		// caller.
		return Long.valueOf(s);
	}

	public Double resolveDouble(String mightbePlaceHolder) {
		if (mightbePlaceHolder == null) {
			return null;
		}
		String s = resolveString(mightbePlaceHolder);
		if (s == null) {
			return null;
		}
		return Double.valueOf(s);
	}

	public Float resolveFloat(String mightbePlaceHolder) {
		if (mightbePlaceHolder == null) {
			return null;
		}
		String s = resolveString(mightbePlaceHolder);
		if (s == null) {
			return null;
		}
		return Float.valueOf(s);
	}

	public Short resolveShort(String mightbePlaceHolder) {
		if (mightbePlaceHolder == null) {
			return null;
		}
		String s = resolveString(mightbePlaceHolder);
		if (s == null) {
			return null;
		}
		// Short.valueOf throws NumberFormatException for non-numeric text or values outside -32768
		// to 32767.
		return Short.valueOf(s);
	}

}
