package com.pritatra.openvpn.core;

import android.content.Context;
import android.util.Log;

import com.pritatra.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The VPN profiles by name (one instance), saved with Java serialization in the app's files
 * folder: the list of names, and one file per profile.
 */
public class VpnProfileManager {
    private static final String TAG = VpnProfileManager.class.getSimpleName();
    private static final String LIST_FILE = "vpnprofiles.list";
    private static VpnProfileManager instance;
    private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();

    /** Loads the saved profiles when first asked. */
    @SuppressWarnings("unchecked")
    public static synchronized VpnProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new VpnProfileManager();
            Object names = read(new File(context.getFilesDir(), LIST_FILE));
            if (names instanceof ArrayList) {
                for (String name : (ArrayList<String>) names) {
                    Object p = read(profileFile(context, name));
                    if (p instanceof VpnProfile) {
                        instance.addProfile((VpnProfile) p);
                    }
                }
            }
        }
        return instance;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.name, profile);
    }

    public synchronized VpnProfile getProfileByName(String name) {
        return profiles.get(name);
    }

    public synchronized void saveProfileList(Context context) {
        write(new File(context.getFilesDir(), LIST_FILE), new ArrayList<>(profiles.keySet()));
    }

    public void saveProfile(Context context, VpnProfile profile) {
        write(profileFile(context, profile.name), profile);
    }

    /** Forgets every profile, in memory and on disk. */
    public static synchronized void clearProfiles(Context context) {
        VpnProfileManager manager = getInstance(context);
        synchronized (manager) {
            for (String name : manager.profiles.keySet()) {
                profileFile(context, name).delete();
            }
            manager.profiles.clear();
        }
        new File(context.getFilesDir(), LIST_FILE).delete();
    }

    private static File profileFile(Context context, String name) {
        try {
            return new File(context.getFilesDir(), "profile-" + URLEncoder.encode(name, "UTF-8") + ".vp");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(File file, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(value);
        } catch (Exception e) {
            Log.w(TAG, "Cannot save " + file, e);
        }
    }

    private static Object read(File file) {
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + file, e);
            return null;
        }
    }
}
