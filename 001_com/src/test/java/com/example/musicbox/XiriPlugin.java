package com.example.musicbox;

/** The plugin code of the test's musicbox app: it records what it runs as the video app's does. */
public class XiriPlugin extends com.example.tvvideo.XiriPlugin {
}
