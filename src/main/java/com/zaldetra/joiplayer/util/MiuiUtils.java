/*
 * Reads the system build.prop and returns true only when the MIUI version name property matches
 * with the digit 6. A missing property, a read error or a parse failure all give false.
 */
package com.zaldetra.joiplayer.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiuiUtils {

    public static boolean isMiui() {
        try {
            final BuildProperties prop = BuildProperties.loadBuildProp();
            if (prop.getProperty("ro.miui.ui.version.name", null) != null) {
                String version = prop.getProperty("ro.miui.ui.version.name", null);
                // The greedy leading .* makes the group capture the last digit. V6 and V16 give 6
                // and true, while V10 gives 0 and false.
                Pattern pattern=Pattern.compile(".*(\\d).*");
                Matcher matcher = pattern.matcher(version);
                if(matcher.find() && Integer.parseInt(matcher.group(1))==6) {
                    return true;
                }
                return false;
            }
            return false;
        } catch (final Exception e) {
        }
        return false;
    }



    static class BuildProperties {

        private final Properties properties;

        /**
         * The stream is closed even when load throws. The IOException propagates to isMiui, which
         * returns false.
         */
        private BuildProperties() throws IOException{
            properties = new Properties();
            FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }

        public static BuildProperties loadBuildProp() throws IOException {
            return new BuildProperties();
        }

        public String getProperty(String name, String defaultValue) {
            return properties.getProperty(name, defaultValue);
        }
    }
}
