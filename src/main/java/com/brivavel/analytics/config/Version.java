package com.brivavel.analytics.config;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dotted product version such as 4.1 or 4.1.2, plus the build information of the running
 * product, read from the build-generated resource version.properties ("unknown" when missing).
 */
public class Version implements Comparable<Version> {

    private static final Logger logger = LoggerFactory.getLogger(Version.class);

    public static final String name;
    public static final String hg;
    public static final String date;
    /** The running product's version; null when the build did not record one. */
    public static final Version productVersion;

    public static final Version v41 = parse("4.1");

    static {
        Properties props = new Properties();
        try {
            InputStream in = Version.class.getResourceAsStream("version.properties");
            if (in != null) {
                props.load(in);
                in.close();
            }
        } catch (Exception e) {
            logger.warn("Cannot read version.properties", e);
        }
        name = props.getProperty("name", "unknown");
        hg = props.getProperty("hg", "unknown");
        date = props.getProperty("date", "unknown");
        // "1.2-SNAPSHOT" gives 1.2
        String ver = StringUtils.substringBefore(props.getProperty("version", ""), "-");
        productVersion = ver.matches("\\d+(\\.\\d+)*") ? parse(ver) : null;
    }

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /**
     * @return the version of dotted integers, or null for null.
     */
    public static Version parse(String s) {
        if (s == null)
            return null;
        String[] strs = s.trim().split("\\.");
        int[] parts = new int[strs.length];
        for (int i = 0; i < strs.length; i++)
            parts[i] = Integer.parseInt(strs[i]);
        return new Version(parts);
    }

    /**
     * Numeric, part by part; a missing part counts as 0. Any version is above null.
     */
    @Override
    public int compareTo(Version o) {
        if (o == null)
            return 1;
        for (int i = 0; i < Math.max(parts.length, o.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < o.parts.length ? o.parts[i] : 0;
            if (a != b)
                return a < b ? -1 : 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append('.');
            sb.append(parts[i]);
        }
        return sb.toString();
    }

}
