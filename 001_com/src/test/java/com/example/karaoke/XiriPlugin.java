package com.example.karaoke;

/** The plugin code of the test's karaoke app: it records what it runs as the video app's does. */
public class XiriPlugin extends com.example.tvvideo.XiriPlugin {
}
