/*
 * These tests start an in-process Felix host with its own storage folder and a Configurator entry
 * that names one provisioning repository. They then run Gogo commands against it and check the
 * printed text. Most tests first build an R5 index with kernelRepository that holds zero or more
 * kernel ESA versions. Tests wait through awaitBootstrap or await because the component activates
 * and the kernel starts asynchronously. The HTTP test also runs a local server that serves the
 * index folder and acts as the proxy; it sets JVM-wide proxy properties and clears them when it
 * ends.
 */
package br.com.privalor.c8osgi.bootstrap;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The bootstrap's jobs in its host: activation, {@code c8osgi:install} and {@code c8osgi:uninstall}, development mode,
 * and the repository branches the install rests on.
 */
public class ComponentCommandKernelBootstrapTest {

	/**
	 * The state and symbolic name as c8osgi:list prints them, with the version after the trailing
	 * space, so tests can wait on this prefix and then assert the version.
	 */
	private static final String KERNEL_ACTIVE = "ACTIVE\tbr.com.privalor.c8osgi.esa ";

	/**
	 * Each test gets fresh folders, deleted after it; every index and every host storage takes its
	 * own newFolder, so none share files.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes repository.xml and one kernel-<version>.esa per version into a new folder, e.g.
	 * index("1.0.0") gives .../repository.xml beside kernel-1.0.0.esa; with no versions the index
	 * lists no resource.
	 */
	private String index(final String... versions) throws Exception {
		return FelixHost.kernelRepository(tmp.newFolder().toPath(), versions).toString();
	}

	/**
	 * Storage is cleaned on first init, so no bundles carry over from an earlier test; each extra
	 * configuration is a JSON member appended to the Configurator's initial document.
	 */
	private FelixHost start(final boolean developmentMode, final String repository, final String... configurations)
			throws Exception {
		return new FelixHost(tmp.newFolder().toPath(), developmentMode, repository, configurations);
	}

	@Test
	public void activationRegistersTheRepositoryAndTheScrGlobalExtender() throws Exception {
		// Kept as a Path so the expected repository entry can be built from the folder that holds
		// the index.
		final Path index = Path.of(index("1.0.0"));
		try (FelixHost host = start(false, index.toString())) {
			final String components = host.awaitBootstrap();
			assertThat(components, containsString("State:ACTIVE, PID(s): [pid.c8osgi.bootstrap]"));
			// The management component stays unsatisfied because nothing has been installed yet.
			assertThat(components, containsString(
					"State:UNSATISFIED REFERENCE, PID(s): [br.com.privalor.c8osgi.bootstrap.ComponentCommandKernelMgmt]"));
			// The repository is listed as the index's folder with a trailing slash, not as the
			// file itself.
			assertThat(host.execute("obr:repos list"), containsString("file:" + index.getParent() + "/"));
			assertThat(host.execute("scr:config"), containsString("Global extender:                                       true"));
		}
	}

	@Test
	public void activationAddsTheGlobalExtenderToAnScrConfigurationWithoutIt() throws Exception {
		// This SCR configuration sets a log level but no global extender, so activation must add
		// the extender and keep the INFO level.
		try (FelixHost host = start(false, index("1.0.0"), "\"org.apache.felix.scr.ScrService\": {\"ds.loglevel\": \"info\"}")) {
			assertThat(host.awaitBootstrap(), containsString("State:ACTIVE, PID(s): [pid.c8osgi.bootstrap]"));
			final String scrConfig = host.execute("scr:config");
			assertThat(scrConfig, containsString("Log Level:                                             INFO"));
			assertThat(scrConfig, containsString("Global extender:                                       true"));
		}
	}

	@Test
	public void installDeploysTheKernelThatTheManagementComponentStarts() throws Exception {
		try (FelixHost host = start(false, index("1.0.0"))) {
			host.awaitBootstrap();
			final String report = host.execute("c8osgi:install");
			assertThat(report, containsString("Processing resolved resources..."));
			assertThat(report, containsString("Deploying...: br.com.privalor.c8osgi.esa"));
			assertThat(report, containsString("    Ok !"));
			// The wait polls c8osgi:list up to 200 times, 100 ms apart, because the kernel reaches
			// ACTIVE after install has returned.
			assertThat(host.await("c8osgi:list", KERNEL_ACTIVE), containsString(KERNEL_ACTIVE + "1.0.0"));
		}
	}

	@Test
	public void developmentModeInstallsTheKernelAtActivation() throws Exception {
		// No install command is run here, so development mode alone must bring the kernel to
		// ACTIVE.
		try (FelixHost host = start(true, index("1.0.0"))) {
			assertThat(host.await("c8osgi:list", KERNEL_ACTIVE), containsString(KERNEL_ACTIVE + "1.0.0"));
		}
	}

	@Test
	public void uninstallRemovesTheKernelThatInstallDeploysAgain() throws Exception {
		try (FelixHost host = start(false, index("1.0.0"))) {
			host.awaitBootstrap();
			host.execute("c8osgi:install");
			host.await("c8osgi:list", KERNEL_ACTIVE);
			assertThat(host.execute("c8osgi:uninstall"), containsString("PrivaLor OSGi kernel subsystem was uninstalled properly!"));
			// kernelServices gives null, not an empty array, when no service carries the kernel's
			// symbolic name.
			assertNull(host.kernelServices());
			// The status command is gone after the uninstall.
			assertThat(host.execute("c8osgi:status"), containsString("Command not found: c8osgi:status"));
			assertThat(host.execute("c8osgi:install"), containsString("    Ok !"));
			assertThat(host.await("c8osgi:list", KERNEL_ACTIVE), containsString(KERNEL_ACTIVE + "1.0.0"));
		}
	}

	@Test
	public void installTakesTheNewestKernelOfTheIndex() throws Exception {
		// The versions are out of order, so 2.0.0 must win by version comparison even though it is
		// not the last entry.
		try (FelixHost host = start(false, index("1.0.0", "2.0.0", "1.5.0"))) {
			host.awaitBootstrap();
			host.execute("c8osgi:install");
			assertThat(host.await("c8osgi:list", KERNEL_ACTIVE), containsString(KERNEL_ACTIVE + "2.0.0"));
			assertEquals(1, host.kernelServices().length);
		}
	}

	@Test
	public void installReportsAnIndexWithoutTheKernel() throws Exception {
		try (FelixHost host = start(false, index())) {
			host.awaitBootstrap();
			assertThat(host.execute("c8osgi:install"), containsString(" C8Osgi Kernel Subsystem was not found to deploy..."));
			assertNull(host.kernelServices());
		}
	}

	@Test
	public void anUnreadableRepositoryKeepsTheBootstrapFromActivating() throws Exception {
		try (FelixHost host = start(false, tmp.getRoot() + "/missing/repository.xml")) {
			assertThat(host.await("scr:list", "FAILED ACTIVATION"),
					containsString("State:FAILED ACTIVATION, PID(s): [pid.c8osgi.bootstrap]"));
			// Only checks that nothing was deployed, whether or not the command exists in this
			// state.
			assertThat(host.execute("c8osgi:install"), not(containsString("Deploying...")));
			assertNull(host.kernelServices());
		}
	}

	@Test
	public void anHttpRepositoryInstallsThroughAnAuthenticatedProxy() throws Exception {
		final Path dir = Path.of(index("1.0.0")).getParent();
		// The handler runs on the server's threads while the test thread reads this list
		// afterwards.
		final List<String> esaAuthorizations = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, which is read back below.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The request path without its leading slash resolves inside the index folder, so
			// /repository.xml and /kernel-1.0.0.esa map to the files written above.
			final Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
			if (file.toString().endsWith(".esa")) {
				// Only the ESA downloads are recorded, so the assertion is about the kernel fetch;
				// a request without the header adds null.
				esaAuthorizations.add(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			}
			exchange.sendResponseHeaders(200, Files.size(file));
			Files.copy(file, exchange.getResponseBody());
			exchange.close();
		});
		server.start();
		// the server is the proxy too: the JDK sends Proxy-Authorization only to a proxy
		final String loopback = InetAddress.getLoopbackAddress().getHostAddress();
		final String port = String.valueOf(server.getAddress().getPort());
		System.setProperty("http.proxyHost", loopback);
		System.setProperty("http.proxyPort", port);
		// An empty list leaves no host, loopback included, bypassing the proxy.
		System.setProperty("http.nonProxyHosts", "");
		System.setProperty("http.proxyAuth", "operator:secret");
		try (FelixHost host = start(false, "http://" + loopback + ":" + port + "/repository.xml")) {
			host.awaitBootstrap();
			assertThat(host.execute("c8osgi:install"), containsString("    Ok !"));
			// Exactly one ESA request, carrying Basic with the Base64 of operator:secret.
			assertEquals(Collections.singletonList("Basic "
					+ Base64.getEncoder().encodeToString("operator:secret".getBytes(StandardCharsets.UTF_8))),
					esaAuthorizations);
		} finally {
			// These properties are JVM-wide, so they are cleared even when the test fails, to keep
			// later tests off the proxy.
			for (String property : new String[] { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts", "http.proxyAuth" }) {
				System.clearProperty(property);
			}
			server.stop(0);
		}
	}
}
