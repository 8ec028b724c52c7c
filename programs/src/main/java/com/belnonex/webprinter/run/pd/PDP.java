package com.belnonex.webprinter.run.pd;

import java.lang.reflect.Method;

public class PDP {

    public static void main(String[] args) throws Exception {

        // A missing or non-numeric first argument fails here, before the plugin loads.
        String sPort = args[0];
        int port = Integer.parseInt(sPort);

        // load the PDF plugin by name and let it listen on the given port
        Class<?> mainClass = PDP.class.getClassLoader().loadClass("com.belnonex.webprinter.pdf.plugin.v1_0_0.PDMain");
        // The plugin needs a public no-arg constructor and a public listen(int).
        Method method = mainClass.getMethod("listen", int.class);
        Object main = mainClass.newInstance();
        method.invoke(main, port);
    }
}
