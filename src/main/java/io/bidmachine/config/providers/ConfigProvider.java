/*
 * Abstraction over a source of configuration resources addressed by path strings: opening a
 * resource, composing paths, listing files and directories by wildcard, optionally to a given
 * depth, and reporting a version string.
 */
package io.bidmachine.config.providers;

import java.io.InputStream;
import java.util.List;

/**
 * Provides access to application resources.
 */
public interface ConfigProvider {
    InputStream getInputStream(String aResourceName);

    String getSubdirNearResource(String aResourceName, String aSubdir);

    String getResourceInDir(String aResourceDirName, String aResourceName);

    List<String> listFiles(String aResourceDir, String aWildcard);

    List<String> listFiles(String aResourceDir, String aWildcard, int aDepth);

    List<String> listDirs(String aResourceDir, String aWildcard);

    String getVersion();
}
