/*
 * Manages the Python test server process and the main looper for the tests. start launches the
 * script once per JVM and returns only after the script prints a line starting with "ready"; stop
 * ends the process so the next start launches it again; holdRequests swaps the JVM-wide default
 * ProxySelector to delay or fail chosen requests. idleUntil and idleFor run the Robolectric main
 * looper between short sleeps, so that replies produced on other threads are delivered.
 */
package com.talnomex.conference;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in (stubs/server/server.py) once per test JVM, on 127.0.0.1 ports 80 and
 * 443, where the JVM options in pom.xml point the app's hosts; and lets the main looper run while its
 * replies land.
 */
public final class Backend {

	private Backend() {
	}

	public static synchronized void start() throws Exception {
		// a system property, not a field: each Robolectric sandbox loads this class again
		if (System.getProperty("backend.started") != null) {
			return;
		}
		// Standard error is merged into the output read below, so the server's errors print with
		// the rest.
		Process server = new ProcessBuilder("python3", "stubs/server/server.py").redirectErrorStream(true).start();
		// The hook ends the server when the test JVM exits, whichever test started it.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		// Lines before the ready line go to the test output; readLine returning null means the
		// process closed its output without ever printing ready.
		while ((line = out.readLine()) != null && !line.startsWith("ready")) {
			System.out.println(line);
		}
		if (line == null) {
			throw new IllegalStateException("the backend stand-in did not start");
		}
		// A daemon thread keeps reading, so the server never blocks on a full pipe, and the thread
		// does not keep the JVM alive.
		Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
		drain.setDaemon(true);
		drain.start();
		// Set only after the ready line, so a failed start leaves it unset and the next call tries
		// again.
		System.setProperty("backend.started", "true");
	}

	/**
	 * Holds the app's requests whose address contains the given text until the gate opens; then
	 * each goes on, or fails as on a lost connection. Other requests go on at once. Returns the
	 * selector to put back with ProxySelector.setDefault.
	 */
	public static ProxySelector holdRequests(String part, CountDownLatch gate, boolean fail) {
		ProxySelector before = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Matches anywhere in the full URI text, path and query included; every other
				// address goes to the previous selector unchanged.
				if (!uri.toString().contains(part)) {
					return before.select(uri);
				}
				try {
					// Blocks the thread that is opening the connection, not the test, until the
					// test counts the gate down.
					gate.await();
				} catch (InterruptedException e) {
					// An interrupt ends the wait early; the flag is restored and the request goes
					// on as if the gate had opened.
					Thread.currentThread().interrupt();
				}
				if (fail) {
					throw new UncheckedIOException(new ConnectException("connection lost"));
				}
				return before.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return before;
	}

	/** Takes the server down: ends the stand-in process that start() began in this JVM. */
	public static void stop() {
		// Finds the server among this JVM's child processes by the script path in its command
		// line; a process whose command line can't be read is skipped. Waiting for each exit means
		// the ports are free before the method returns.
		ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("stubs/server/server.py"))
				.forEach(p -> {
					p.destroy();
					p.onExit().join();
				});
		System.clearProperty("backend.started");
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked about every 20 ms plus the looper's own work; a condition that
		// already holds returns after a single idle.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for the given time, so that replies and posted work land. */
	public static void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// This last idle runs even when the time is up at once, so idleFor(0) runs the looper
		// exactly once.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
