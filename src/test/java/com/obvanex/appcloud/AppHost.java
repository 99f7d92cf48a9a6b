/*
 * Shared setup for the Robolectric tests: it makes sure a local HTTP server serves the data
 * folder, binds the app's services to real instances and launches the main activity. launch runs
 * these in order: startServer, newProcess, bindServices, then the activity. waitFor is the loop
 * every wait in the tests rests on. It alternates the main looper with short real sleeps so that
 * network threads can finish.
 */
package com.obvanex.appcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.app_appdiy638.AppMain;
import com.obvanex.appcloud.core.appui.clazz.SideMenuGridAdpater;
import com.obvanex.appcloud.core.appui.shotcut.controler.FloatService;
import com.obvanex.appcloud.core.layout.FooterPanel;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.VoiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the device and the backend give the app here: the stand-in server (stubs/AppcloudServer.java
 * on the port of localconfig.properties, serving a copy of stubs/data that tests may add files to),
 * the services that the app binds, and a main looper that runs while the app's background work
 * answers.
 */
public final class AppHost {
	public static final int PORT = 18080;
	public static final String ROOT = "http://127.0.0.1:" + PORT + "/";
	/** What the server serves: stubs/data, copied afresh for each test run. */
	public static final File DATA = new File("target/appcloud-data");
	/**
	 * Null until this JVM starts the process. It also stays null when an existing server was
	 * accepted, so each later call repeats the token check.
	 */
	private static Process server;
	/** The running instance of each bound service, by class name. */
	private static final Map<String, Service> SERVICES = new HashMap<String, Service>();

	private AppHost() {
	}

	/** Starts the stand-in server once per test run, on the sample data. */
	public static synchronized void startServer() throws Exception {
		if (server != null) {
			return;
		}
		if (portOpen()) {
			// Started by this run under another sandbox, or left by a killed run elsewhere.
			String token = String.valueOf(System.nanoTime());
			// A fresh token is written into DATA and read back over HTTP, and only a server
			// serving this DATA folder can return it. In that case DATA is not recopied.
			put("host-check.txt", token);
			try (InputStream in = new URL(ROOT + "host-check.txt").openStream()) {
				if (token.equals(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
					return;
				}
			} catch (IOException e) {
				// not ours
			}
			throw new IllegalStateException("port " + PORT + " is taken by a server that does not serve " + DATA);
		}
		// Overwrites same-named files and leaves any other files in DATA in place.
		copy(new File("stubs/data").toPath(), DATA.toPath());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs the server source file directly with this JDK's java launcher, writing all its
		// output to a log file.
		server = new ProcessBuilder(java, "stubs/AppcloudServer.java", String.valueOf(PORT), DATA.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/appcloud-server.log")).start();
		// Destroys the server when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		long end = System.currentTimeMillis() + 30000;
		// Polls every 100 ms for up to 30 s, failing early if the process has already exited.
		while (!portOpen()) {
			if (System.currentTimeMillis() > end || !server.isAlive()) {
				throw new IllegalStateException("stand-in server did not start, see target/appcloud-server.log");
			}
			Thread.sleep(100);
		}
	}

	private static void copy(final Path from, final Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists a directory before its contents, so each folder is created before
			// files are copied into it.
			for (Path f : (Iterable<Path>) files::iterator) {
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(t);
				} else {
					Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Adds or replaces a file that the server serves, e.g. put("nodes/x.html.json", "{...}"). */
	public static File put(String path, String content) throws IOException {
		File f = new File(DATA, path);
		// Parent folders are created, so nested paths such as nodes/x need no setup.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Hands what the app passed to startService to the running services, as the system does. */
	public static void deliverStartedServices() {
		Intent intent;
		// Drains the queue of started intents. An intent for a service not bound through
		// bindServices is dropped, and flags 0 and startId 1 are passed every time.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Service service = SERVICES.get(intent.getComponent().getClassName());
			if (service != null) {
				service.onStartCommand(intent, 0, 1);
			}
		}
	}

	private static boolean portOpen() {
		// Any accepted connection counts as open, whoever is listening.
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A bound service gets its real binder, as on a device (Robolectric hands on none by itself),
	 * and unbinding does not call onServiceDisconnected, which a device calls only when the service
	 * dies (Voice_API unbinds again there, which would loop).
	 */
	public static void bindServices() {
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		bind(VoiceService.class);
		bind(DownloadMgrService.class);
		bind(FloatService.class);
	}

	private static void bind(Class<? extends Service> cls) {
		// setupService creates the service and runs onCreate; the binder from onBind is then
		// registered for this intent and component.
		Service service = Robolectric.setupService(cls);
		SERVICES.put(cls.getName(), service);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(RuntimeEnvironment.getApplication(), cls), service.onBind(intent));
	}

	/**
	 * Each test has its own application and files, as a new process would: the music player, which
	 * keeps the application it was made with, is made afresh, and no tab is selected yet.
	 */
	private static void newProcess() throws Exception {
		FooterPanel.mCurSelectViewId = -1;
		SideMenuGridAdpater.mCurSelectViewId = -1;
		// The singleton field is nulled by reflection so the next use builds a new player.
		Field player = AudioPlayer.class.getDeclaredField("s_instance");
		player.setAccessible(true);
		player.set(null, null);
	}

	/** Launches AppMain with the given intent (or the launcher's) and waits until the home page shows. */
	public static ActivityController<AppMain> launch(Intent intent) throws Exception {
		// Services are bound before setup so that any binding made while the activity is created
		// finds a registered binder.
		startServer();
		newProcess();
		bindServices();
		final ActivityController<AppMain> c = (intent == null ? Robolectric.buildActivity(AppMain.class)
				: Robolectric.buildActivity(AppMain.class, intent)).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AppMain a = c.get();
				// Ready once a webview exists and the cover layer has no children left.
				return a.mBrowserDiv.mCurrentPtrWebView != null && a.mLayout.mCoverLayout.getChildCount() == 0;
			}
		}, 20000);
		// Gives delayed start-up posts time to run before the test continues.
		run(1500);
		return c;
	}

	/** Lets the app run for a while (its delayed start-up work, e.g. the side menu closing). */
	public static void run(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		// The timeout is ms plus a 1 s margin, so the time condition, not the timeout, ends the
		// wait.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		}, ms + 1000);
	}

	/** Runs the main looper and its clock until the condition holds, while background threads answer. */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Runs all tasks queued on the main looper, including completions posted by background
			// threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			// A real sleep lets network threads progress; idleFor then moves the looper clock 20
			// ms so that delayed posts come due.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
