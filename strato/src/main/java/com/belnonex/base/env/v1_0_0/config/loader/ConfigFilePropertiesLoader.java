/*
 * Reads and writes a properties file, named by filename, inside the kernel's configuration
 * directory. Loading a missing file yields no properties, so loadProperties then empties the data.
 * save writes every current entry in UTF-8, overwriting the file, with comments taken from
 * registered PropertyDefinitions.
 */
package com.belnonex.base.env.v1_0_0.config.loader;

import com.belnonex.base.env.v1_0_0.activator.Activator;
import com.belnonex.base.env.v1_0_0.definition.PropertyDefinition;
import com.belnonex.base.env.v1_0_0.definition.PropertyDefinitionFactory;
import com.belnonex.kernel.KernelFileSystem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.ServiceReference;

/**
 * 从KernelFileSystem.getDefault().getConfDir()中读取和保存文件
 * 
 */
public class ConfigFilePropertiesLoader extends AbstractPropertiesLoader {

	/**
	 * Must be set before loading or saving, because new File(confDir, null) throws
	 * NullPointerException.
	 */
	private String filename;

	public void setFilename(String filename) {
		this.filename = filename;
	}

	private boolean editable;

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean editable() {

		return editable;
	}

	public void save() {
		File confDir = KernelFileSystem.getDefault().getConfDir();
		// The path is worked out again on each call, so a changed filename or conf dir takes
		// effect on the next save.
		File file = new File(confDir, filename);
		ServiceReference<PropertyDefinitionFactory> sr = Activator.getContext()
				.getServiceReference(PropertyDefinitionFactory.class);
		PropertyDefinitionFactory factory = null;
		if (sr != null) {
			factory = Activator.getContext().getService(sr);
		}
		OutputOrderProperties properties = new OutputOrderProperties();
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			writer.write("#");
			for (Map.Entry<String, Value> entry : getData().entrySet()) {
				String key = entry.getKey();
				Value value = entry.getValue();
				String comment = "";
				// Without a PropertyDefinitionFactory service, or without a definition for the
				// key, the entry is written with an empty comment.
				if (factory != null) {
					PropertyDefinition pd = factory.getDefinition(key);
					if (pd != null) {
						comment = pd.getComment();
					}
				}
				properties.setP(key, value.getValue(), comment);
			}
			properties.orderStore(writer, "#");
			writer.flush();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	protected Properties doLoadProperties(String nodeId, Properties initials)
			throws Exception {
		Properties p = new Properties();
		File confDir = KernelFileSystem.getDefault().getConfDir();
		File file = new File(confDir, filename);
		if (file.exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(file);
				p.load(is);

			} catch (IOException e) {
				// A read error is printed and whatever p holds at that point is returned, so
				// loadProperties still replaces its data with it.
				e.printStackTrace();
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
		return p;
	}

}
