package br.com.privalor.c8osgi.bootstrap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The bootstrap's host started in-process: Felix with the bundles that the build lays out in target/felix/bundle,
 * this bundle among them, and {@code pid.c8osgi.bootstrap} given through the Configurator as in the runtime.
 */
final class FelixHost implements AutoCloseable {

	private final Framework framework;

	FelixHost(final Path storage, final boolean developmentMode, final String repository, final String... configurations)
			throws Exception {
		final Map<String, String> props = new HashMap<>();
		props.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		// A clean first init starts each host without bundles cached in its storage.
		props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The repository and each configuration go into the JSON unescaped, so each configuration
		// must be a complete "pid": {...} member.
		props.put("configurator.initial", "{\":configurator:resource-version\": 1, \":configurator:symbolic-name\": \"test\","
				+ " \":configurator:version\": \"1.0.0\", \"pid.c8osgi.bootstrap\": {\":configurator:ranking\": 1,"
				+ " \"boot.provisioningRepositories\": [\"" + repository + "\"], \"boot.developmentMode\": " + developmentMode + "}"
				+ Stream.of(configurations).map(configuration -> ", " + configuration).collect(Collectors.joining()) + "}");
		// Uses the first framework factory found on the class path.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
		framework.start();

		final List<Bundle> bundles = new ArrayList<>();
		// installed and started in the order of their names, as the runtime's auto-deploy does
		try (Stream<Path> jars = Files.list(Paths.get("target", "felix", "bundle")).sorted()) {
			for (Path jar : (Iterable<Path>) jars::iterator) {
				// the shell's console would read standard input: commands go to the CommandProcessor here
				if (!jar.getFileName().toString().startsWith("org.apache.felix.gogo.shell")) {
					bundles.add(framework.getBundleContext().installBundle(jar.toUri().toString()));
				}
			}
		}
		// All bundles are installed before any starts, so each can resolve against the others;
		// fragments cannot be started.
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
	}

	/**
	 * Runs a command line as typed at the Gogo prompt.
	 * 
	 * @return What it printed and its result, or its error.
	 */
	String execute(final String commandLine) throws Exception {
		final BundleContext ctx = framework.getBundleContext();
		// all references: the test's class path holds another copy of the Gogo API than the one the shell uses
		final ServiceReference<?> ref = ctx.getAllServiceReferences("org.apache.felix.service.command.CommandProcessor", null)[0];
		final Object processor = ctx.getService(ref);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final Object session = processor.getClass()
				.getMethod("createSession", InputStream.class, OutputStream.class, OutputStream.class)
				.invoke(processor, new ByteArrayInputStream(new byte[0]), out, out);
		try {
			final Object result = session.getClass().getMethod("execute", CharSequence.class).invoke(session, commandLine);
			// as the shell prints a result: through the converters, SCR's among them
			return out + (result == null ? "" : session.getClass().getMethod("format", Object.class, int.class).invoke(session, result, 0).toString());
		} catch (InvocationTargetException e) {
			// A failing command becomes text, so tests can assert on messages such as "Command not
			// found".
			return out + e.getCause().toString();
		} finally {
			session.getClass().getMethod("close").invoke(session);
			ctx.ungetService(ref);
		}
	}

	/**
	 * Runs a command line until what it gives contains the expected text, for twenty seconds at most.
	 * 
	 * @return The last output.
	 */
	String await(final String commandLine, final String expected) throws Exception {
		String output = execute(commandLine);
		// Polls at most 200 times every 100 ms, about 20 s, and returns the last output without
		// failing, so the caller's assertion reports a timeout.
		for (int i = 0; i < 200 && !output.contains(expected); i++) {
			Thread.sleep(100);
			output = execute(commandLine);
		}
		return output;
	}

	/**
	 * Waits for the bootstrap component to be active with its configuration.
	 * 
	 * @return The last {@code scr:list} output.
	 */
	String awaitBootstrap() throws Exception {
		return await("scr:list", "State:ACTIVE, PID(s): [pid.c8osgi.bootstrap]");
	}

	/** @return The kernel subsystem services registered now, or null. */
	ServiceReference<?>[] kernelServices() throws Exception {
		// A null class matches services of any class, and the framework returns null, not an empty
		// array, when none match.
		return framework.getBundleContext().getAllServiceReferences(null,
				"(subsystem.symbolicName=br.com.privalor.c8osgi.esa)");
	}

	@Override
	public void close() throws Exception {
		framework.stop();
		// Waits up to 30 s for the framework to stop.
		framework.waitForStop(30000);
	}

	/**
	 * Writes an R5 index in the given folder that lists one kernel ESA a version, each zipped beside it.
	 * 
	 * @return The index file.
	 */
	static Path kernelRepository(final Path dir, final String... versions) throws IOException {
		final StringBuilder index = new StringBuilder("<repository xmlns=\"http://www.osgi.org/xmlns/repository/v1.0.0\">");
		for (String version : versions) {
			final String esa = "kernel-" + version + ".esa";
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve(esa)))) {
				zip.putNextEntry(new ZipEntry("OSGI-INF/SUBSYSTEM.MF"));
				// The subsystem manifest holds only the symbolic name and version, the two values
				// the tests rely on.
				zip.write(("Subsystem-SymbolicName: br.com.privalor.c8osgi.esa\nSubsystem-Version: " + version + "\n")
						.getBytes(StandardCharsets.UTF_8));
			}
			index.append("<resource><capability namespace=\"osgi.identity\">"
					+ "<attribute name=\"osgi.identity\" value=\"br.com.privalor.c8osgi.esa\"/>"
					+ "<attribute name=\"type\" value=\"osgi.subsystem.application\"/>"
					+ "<attribute name=\"version\" type=\"Version\" value=\"" + version + "\"/></capability>"
					+ "<capability namespace=\"osgi.content\"><attribute name=\"url\" value=\"" + esa + "\"/>"
					+ "</capability></resource>");
		}
		final Path file = dir.resolve("repository.xml");
		Files.write(file, index.append("</repository>").toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
