package ru.vellavio.adwired;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

/**
 * Starts the ad server stand-in on a copy of stubs/ads and gives each test a fresh library state.
 */
public abstract class AdServerTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected AdServer server;
	protected Application context;
	/** Banner id to "pids updated" of the list.xml that serve() writes. */
	private final Map<String, String> listed = new LinkedHashMap<String, String>();
	/**
	 * Each serve() lists its banner one above the last time, so the first served banner gets
	 * 1700000001.
	 */
	private int updated = 1700000000;

	@Before
	public void startServer() throws Exception {
		// The relative path resolves against the working directory, so the tests must run from the
		// project root.
		Path ads = Paths.get("stubs/ads");
		try (Stream<Path> files = Files.walk(ads)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Files.walk lists each directory before its contents, so a folder is created,
				// empty, before its files are copied into it.
				Files.copy(file, folder.getRoot().toPath().resolve(ads.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = AdServer.start(0, folder.getRoot().getPath());
		// Set only after start, since with port 0 the real port is known once the server is bound.
		System.setProperty("adwired.server", "localhost:" + server.getPort());
		context = RuntimeEnvironment.getApplication();
		// Both singletons keep their instance in a static m_This that outlives a test in the
		// shared JVM; nulling it makes the next getInstance build afresh.
		clearInstance(AWCore.class);
		clearInstance(Resources.class);
	}

	@After
	public void stopServer() throws Exception {
		// Background threads whose names begin with "AW" get up to 10 s each to finish before the
		// database is closed and the server they talk to is stopped.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("AW")) {
				thread.join(10000);
			}
		}
		AWDatabase.getInstance(context).close();
		server.stop();
	}

	protected static void clearInstance(Class<?> singleton) throws Exception {
		Field field = singleton.getDeclaredField("m_This");
		field.setAccessible(true);
		field.set(null, null);
	}

	/**
	 * Serves stubs/ads/b1's banner with the given id, place ids and tags added at its end (a
	 * repeated tag overrides b1's), and lists it with a newer update time.
	 */
	protected void serve(String id, String pids, String tags) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("stubs/ads/b1/banner.xml")), StandardCharsets.UTF_8).replace("</root>", tags + "</root>");
		write(id + "/banner.xml", xml);
		// Place ids and time are joined by a space and split again in writeList, so pids must hold
		// no space.
		listed.put(id, pids + " " + (++updated));
		writeList("OK", 1);
	}

	protected void unlist(String id) throws Exception {
		listed.remove(id);
		writeList("OK", 1);
	}

	/**
	 * Rewrites list.xml from every listed banner, in the order first served.
	 */
	protected void writeList(String result, int enabled) throws Exception {
		StringBuilder list = new StringBuilder("<root><Result>" + result + "</Result><RefreshTime>600</RefreshTime><Enabled>"
				+ enabled + "</Enabled><Banners>");
		for (Map.Entry<String, String> item : listed.entrySet()) {
			String[] pidsAndTime = item.getValue().split(" ");
			list.append("<Banner><Id>").append(item.getKey()).append("</Id><Updated>").append(pidsAndTime[1])
					.append("</Updated><Pids>").append(pidsAndTime[0]).append("</Pids></Banner>");
		}
		write("list.xml", list.append("</Banners></root>").toString());
	}

	protected void write(String path, String text) throws Exception {
		Path file = Paths.get(folder.getRoot().getPath(), path);
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Loads the banner list now, as a refresh would. */
	protected void sync() {
		new AWCoreUpdater(AWCore.getInstance(context)).update();
	}

	/** Runs the main looper until the condition holds, for up to 10 s. */
	protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 500 checks 20 ms apart make the 10 s limit, plus the time idle() takes.
		for (int i = 0; i < 500; i++) {
			// Runs tasks posted to the main looper, such as callbacks from background threads,
			// before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
