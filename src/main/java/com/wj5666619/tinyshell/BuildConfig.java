package com.wj5666619.tinyshell;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.tinyshell";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1000;
    public static final String VERSION_NAME = "1.0.0";

    // Pipe-separated update manifest URLs.
    public static final String UPDATE_URLS = "https://tinyshell-pages.example/TinyShell/latest.json|https://cdn.jsdelivr.net/gh/example-dev/TinyShell@main/latest.json|https://raw.githubusercontent.com/example-dev/TinyShell/main/latest.json";
}
