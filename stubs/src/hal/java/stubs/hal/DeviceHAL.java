package stubs.hal;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.xiri.hal.IHAL;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a TV maker's HAL (the device): volume, brightness, mute and signal source held in
 * memory, keys and opened setting screens recorded. Configure it with "hal":"stubs.hal.DeviceHAL"
 * in the device configuration (HALInfo.mHal). Test source of 001_com only (it implements the
 * app's IHAL).
 */
public class DeviceHAL implements IHAL {
    public static final String[] SOURCES = { "TV", "HDMI1", "HDMI2", "AV" };

    public static int volume = 30;
    public static int brightness = 50;
    public static boolean mute = false;
    public static String signalSource = SOURCES[0];
    public static final List<Integer> keys = new ArrayList<Integer>();
    public static final List<String> settings = new ArrayList<String>();

    public static void reset() {
        volume = 30;
        brightness = 50;
        mute = false;
        signalSource = SOURCES[0];
        keys.clear();
        settings.clear();
    }

    @Override
    public boolean control(Context context, String action, Bundle data) {
        String name = action.substring(action.lastIndexOf('.') + 1);
        switch (name) {
            case "QueryDeviceInfo":
                // the device description Constants.init reads
                data.putString("model", "STUB-TV");
                data.putString("deviceid", "stub-tv-0001");
                data.putInt("minvolume", 0);
                data.putInt("maxvolume", 100);
                data.putInt("volumestep", 5);
                data.putInt("minbrightness", 0);
                data.putInt("maxbrightness", 100);
                data.putInt("brightnessstep", 10);
                return true;
            case "SendKey":
                keys.add(data.getInt("keycode"));
                return true;
            case "GetVolume":
                data.putInt("volume", volume);
                return true;
            case "SetVolume":
                volume = Math.max(0, Math.min(100, data.getInt("volume")));
                return true;
            case "SetMute":
                mute = data.getBoolean("mute");
                return true;
            case "GetBrightness":
                data.putInt("brightness", brightness);
                return true;
            case "SetBrightness":
                brightness = Math.max(0, Math.min(100, data.getInt("brightness")));
                return true;
            case "IncreaseBrightness":
                brightness = Math.min(100, brightness + 10);
                return true;
            case "DecreaseBrightness":
                brightness = Math.max(0, brightness - 10);
                return true;
            case "SystemSetting":
            case "NetworkSetting":
            case "ImageSetting":
            case "SoundSetting":
                settings.add(name);
                return true;
            case "SetSignalSource":
                // "" switches to the next source
                String wanted = data.getString("signalsource", "");
                int i = java.util.Arrays.asList(SOURCES).indexOf(signalSource);
                if (wanted.isEmpty()) {
                    signalSource = SOURCES[(i + 1) % SOURCES.length];
                    return true;
                }
                if (java.util.Arrays.asList(SOURCES).contains(wanted)) {
                    signalSource = wanted;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
