package com.belnonex.webprinter.run;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class IEFIX {
    
    public static void main(String[] args) throws IOException {
        
        String sSwitch = "on";
        if (args.length > 0) {
            sSwitch = args[0];
        }
        
        boolean on = "on".equals(sSwitch);
        
        String domain = "api.labelhub.example";
        
        //获取hosts文件路径
        String command = "cmd.exe";
        // The first line printed by where is the full path of cmd.exe, and cutting it at that name
        // leaves its folder. For example, C:\Windows\System32\cmd.exe becomes
        // C:\Windows\System32\, and the hosts file lies under that folder.
        Process p = Runtime.getRuntime().exec("where " + command);
        InputStream is = p.getInputStream();
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        String line = r.readLine();
        
        
        r.close();
        int idx = line.indexOf(command);
        String folder = line.substring(0, idx);
        
        File system32Dir = new File(folder);
        File hostsFile = new File(system32Dir, "drivers/etc/hosts");
        
        if (!hostsFile.exists()) {
            hostsFile.createNewFile();
        }
        BufferedReader br = new BufferedReader(new FileReader(hostsFile));
        boolean found = false;
        // A line counts as an existing entry when it contains the domain anywhere and is not
        // commented out with a leading #.
        while ((line = br.readLine()) != null) {
            if (line.indexOf(domain) == -1) {
                continue;
            }
            if (line.trim().startsWith("#")) {
                continue;
            }
            found = true;
            break;
        }
        
        br.close();
        if (!found) {
            FileWriter writer = new FileWriter(hostsFile, true);
            // The leading newline keeps the new entry from joining a last line that lacks a line
            // break.
            writer.write("\n127.0.0.1\t" + domain + "\n");
            writer.flush();
            writer.close();
        }
        
        File currentDir = new File(System.getProperty("user.dir"));
        File configFile = new File(currentDir, "../conf/http.properties");
        
        Properties props = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(configFile));
        try {
            props.load(reader);
        } finally {
            reader.close();
        }
        
        // store writes the whole file again from the loaded properties alone, so comments and key
        // order in the file are not kept.
        props.setProperty("strato.https.enabled", "" + on);
        Writer out = new OutputStreamWriter(new FileOutputStream(configFile));
        props.store(out, null);
        out.close();
    }
}
