/*
 * Runs the OpenVPN daemon as a child process and controls it through a loopback management socket.
 * onStartCommand resolves the profile and starts a Management thread. That thread writes the
 * config, launches the daemon and waits for it to connect back, then answers its credential
 * request and relays states, log lines and byte counts until the link closes. A second thread
 * drains the daemon's output. The volatile management field names the one current run: only that
 * run reports, clears the field and stops the service.
 */
package com.pritatra.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Runs the OpenVPN daemon for the profile named in EXTRA_PROFILE and drives it over the OpenVPN
 * management interface: the daemon connects back to a loopback port, is given the profile's
 * credentials, and its states, log lines and byte counts are passed on to MyApp and VpnLogs.
 */
public class OpenVPNService extends VpnService {
    public static final String TAG = OpenVPNService.class.getSimpleName();
    public static final String START_SERVICE = "com.pritatra.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE = "com.pritatra.openvpn.profileName";

    private final IBinder binder = new LocalBinder();
    /**
     * Shared by the main thread and Management threads; a run compares it with itself to learn
     * whether it is still current.
     */
    private volatile Management management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Other binds go to VpnService.onBind.
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    /** The running connection, or null when no daemon runs. */
    public Management getManagement() {
        return management;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra is treated like an unknown profile name.
        String name = intent == null ? null : intent.getStringExtra(EXTRA_PROFILE);
        VpnProfile profile = name == null ? null : VpnProfileManager.getInstance(this).getProfileByName(name);
        if (profile == null) {
            VpnLogs.add("No VPN profile named " + name);
            MyApp.updateState("NOPROCESS");
            return START_NOT_STICKY;
        }
        // A connection still running is replaced; its states are no longer reported.
        Management old = management;
        // Assigned before the old run is stopped, so the old run's management == this checks
        // already fail and its finish neither reports NOPROCESS nor stops the service.
        management = new Management(profile);
        if (old != null) {
            old.stopVpn(true);
        }
        management.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Management m = management;
        // process is still null if the run has not launched the daemon yet, and then nothing is
        // killed here.
        if (m != null && m.process != null) {
            m.process.destroy();
        }
        super.onDestroy();
    }

    /**
     * One daemon run and its management connection.
     */
    public class Management extends Thread {
        private final VpnProfile profile;
        /**
         * Closed once the daemon connects, or when its output ends so that a pending accept fails.
         */
        private ServerSocket server;
        /**
         * Guarded by this run's monitor: set on connect and cleared when the link ends; while it
         * is null, send returns false.
         */
        private Writer out;
        private volatile Process process;
        /**
         * Set when the daemon reports EXITING, so that finish skips its own NOPROCESS report.
         */
        private boolean exiting = false;

        Management(VpnProfile profile) {
            super("OpenVPNManagement");
            this.profile = profile;
        }

        /** Asks the daemon to end the connection (SIGINT); without a management link it is killed. */
        public void stopVpn(boolean replaceConnection) {
            // A separate thread because send writes to the socket and stopVpn is called from
            // onStartCommand on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!send("signal SIGINT") && process != null) {
                        process.destroy();
                    }
                }
            }).start();
        }

        @Override
        public void run() {
            String daemon = getApplicationInfo().nativeLibraryDir + "/libopenvpn.so";
            try {
                // Port 0 lets the system pick a free loopback port, with a backlog of one; the
                // socket must exist before the config is written, since its port goes into it.
                server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                File config = new File(getFilesDir(), "openvpn.conf");
                try (Writer w = new OutputStreamWriter(new FileOutputStream(config), StandardCharsets.UTF_8)) {
                    w.write(profile.getConfig());
                    // management-client makes the daemon connect to this port instead of
                    // listening, and management-query-passwords makes it request credentials over
                    // that link.
                    w.write("management 127.0.0.1 " + server.getLocalPort() + "\nmanagement-client\nmanagement-query-passwords\n");
                }
                VpnLogs.add("Starting " + daemon + " for " + profile.name);
                // stderr is merged into stdout, so readOutput logs both.
                process = new ProcessBuilder(daemon, "--config", config.getAbsolutePath())
                        .redirectErrorStream(true).start();
            } catch (IOException e) {
                VpnLogs.add("Cannot start the VPN daemon " + daemon + ": " + e.getMessage());
                close(server);
                finish();
                return;
            }
            // Started before accept so the output is drained; if the daemon ends without
            // connecting, readOutput closes the server socket and the accept below throws instead
            // of waiting on.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readOutput();
                }
            }, "OpenVPNOutput").start();
            try (Socket socket = server.accept()) {
                close(server);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Assigned under the lock that send uses, since stopVpn may call send from another
                // thread.
                synchronized (this) {
                    out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                }
                // Turns on real-time state and log notifications and byte counts every second.
                send("state on");
                send("log on");
                send("bytecount 1");
                String line;
                while ((line = in.readLine()) != null) {
                    handle(line);
                }
            } catch (IOException e) {
                Log.d(TAG, "Management link ended: " + e.getMessage());
            }
            synchronized (this) {
                // Cleared so that a later stopVpn falls back to destroying the process.
                out = null;
            }
            try {
                // Blocks until the daemon has exited, so finish runs only after the process is
                // gone.
                VpnLogs.add("VPN daemon ended with exit code " + process.waitFor());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            finish();
        }

        /** The daemon's own output goes to the log; when it closes, a pending accept is ended. */
        private void readOutput() {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    VpnLogs.add(line);
                }
            } catch (IOException e) {
                Log.d(TAG, "Daemon output ended: " + e.getMessage());
            }
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            close(server);
        }

        private void handle(String line) {
            Log.d(TAG, "mgmt: " + line);
            // The daemon's request for Auth credentials is answered with one username command and
            // one password command.
            if (line.startsWith(">PASSWORD:Need 'Auth'")) {
                send("username \"Auth\" " + quote(profile.username));
                send("password \"Auth\" " + quote(profile.password));
            } else if (line.startsWith(">STATE:")) {
                // split with -1 keeps empty fields: ">STATE:<time>,WAIT,," gives four fields and
                // logs "State: WAIT".
                String[] f = line.substring(7).split(",", -1);
                if (f.length > 1) {
                    VpnLogs.add("State: " + f[1] + (f.length > 2 && !f[2].isEmpty() ? " " + f[2] : ""));
                    exiting |= "EXITING".equals(f[1]);
                    if (management == this) {
                        MyApp.updateState(f[1]);
                    }
                }
            } else if (line.startsWith(">LOG:")) {
                // At most three fields, so commas inside the message survive: ">LOG:5,I,a,b" gives
                // time 5000 and text "a,b"; ">LOG:x" has one field, takes the current time and
                // logs "x".
                String[] f = line.substring(5).split(",", 3);
                long time;
                try {
                    time = Long.parseLong(f[0]) * 1000;
                } catch (NumberFormatException e) {
                    time = System.currentTimeMillis();
                }
                VpnLogs.add(time, f[f.length - 1]);
            } else if (line.startsWith(">BYTECOUNT:")) {
                // Two cumulative totals, bytes in then out, e.g. ">BYTECOUNT:2048,1024"; any other
                // field count is ignored.
                String[] f = line.substring(11).split(",");
                if (management == this && f.length == 2) {
                    MyApp.updateByteCount(Long.parseLong(f[0].trim()), Long.parseLong(f[1].trim()));
                }
            } else if (line.startsWith(">FATAL:") || line.startsWith(">PASSWORD:") || line.startsWith("ERROR:")) {
                VpnLogs.add(line);
            }
        }

        /** Sends one management command; false when there is no management link. */
        private synchronized boolean send(String command) {
            if (out == null) {
                return false;
            }
            try {
                out.write(command + "\n");
                out.flush();
                return true;
            } catch (IOException e) {
                // Only the command word is logged, so username and password arguments do not reach
                // the system log.
                Log.d(TAG, "Cannot send " + command.split(" ")[0] + ": " + e.getMessage());
                return false;
            }
        }

        /** A management-interface argument: in double quotes, with backslash and quote escaped. */
        private String quote(String s) {
            // e.g. a"b becomes "a\"b" with the quotes, and null becomes an empty quoted string.
            return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
        }

        private void finish() {
            if (management == this) {
                management = null;
                if (!exiting) {
                    MyApp.updateState("NOPROCESS");
                }
                stopSelf();
            }
        }

        private void close(ServerSocket s) {
            // Called from both the management and output threads; closing an already closed socket
            // has no effect.
            try {
                if (s != null) {
                    s.close();
                }
            } catch (IOException e) {
                Log.d(TAG, "close: " + e.getMessage());
            }
        }
    }
}
