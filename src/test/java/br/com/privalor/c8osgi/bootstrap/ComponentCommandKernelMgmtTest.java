/*
 * Each test here starts from a host on which c8osgi:install has deployed kernel 1.0.0 and waited
 * for it to be ACTIVE. The host is closed after every test. The tests check the text printed by
 * status, details and list, and the stop and start sequence.
 */
package br.com.privalor.c8osgi.bootstrap;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The management commands on a kernel that {@code c8osgi:install} deployed.
 */
public class ComponentCommandKernelMgmtTest {

	/**
	 * Symbolic name and version after a tab; the checks prefix it with the expected state.
	 */
	private static final String KERNEL = "\tbr.com.privalor.c8osgi.esa 1.0.0";

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private FelixHost host;

	@Before
	public void installKernel() throws Exception {
		host = new FelixHost(tmp.newFolder().toPath(), false,
				FelixHost.kernelRepository(tmp.newFolder().toPath(), "1.0.0").toString());
		host.awaitBootstrap();
		host.execute("c8osgi:install");
		// Waiting for ACTIVE makes every test begin with a running kernel, since the start happens
		// after install returns.
		host.await("c8osgi:list", "ACTIVE" + KERNEL);
	}

	@After
	public void stopHost() throws Exception {
		// Stops the framework and waits up to thirty seconds for it, so the next test's host does
		// not overlap this one.
		host.close();
	}

	@Test
	public void statusReportsTheKernelInstalled() throws Exception {
		assertThat(host.execute("c8osgi:status"), containsString("Kernel is installed"));
		// The --d option adds the children section to the same status line.
		final String detailed = host.execute("c8osgi:status --d");
		assertThat(detailed, containsString("Kernel is installed"));
		assertThat(detailed, containsString("*** Children:"));
	}

	@Test
	public void detailsListsTheKernelCapabilitiesAndWires() throws Exception {
		final String details = host.execute("c8osgi:details");
		assertThat(details, containsString("Cap: [org.osgi.service.subsystem.region.context.1"));
		assertThat(details, containsString("Provided Wires:"));
		assertThat(details, containsString("Capabilities:" + System.lineSeparator() + "namespace: osgi.wiring.bundle"));
	}

	@Test
	public void listShowsTheKernelAndItsConstituents() throws Exception {
		final String list = host.execute("c8osgi:list");
		// Sections are separated by the platform line separator, so the expected text is built
		// with it rather than with a literal newline.
		assertThat(list, containsString("- kernel:" + System.lineSeparator() + "-" + System.lineSeparator() + "1\tACTIVE" + KERNEL));
		assertThat(list, containsString("constituent:org.osgi.service.subsystem.region.context.1"));
		assertThat(list, containsString("- tenant nodes:"));
	}

	@Test
	public void stopThenStartKeepsTheKernelBound() throws Exception {
		assertThat(host.execute("c8osgi:stop"), containsString("A request to the container to stop PrivaLor OSGi Kernel was madden."));
		assertThat(host.await("c8osgi:list", "RESOLVED" + KERNEL), containsString("RESOLVED" + KERNEL));
		// A second stop on a kernel left RESOLVED must be refused.
		assertThat(host.execute("c8osgi:stop"), containsString("PrivaLor OSGi Kernel cannot be stoped because it wasn't properly started!"));
		assertThat(host.execute("c8osgi:start"), containsString("in order to start the PrivaLor OSGi Kernel."));
		// Start is asynchronous too, so the list is polled until the kernel shows ACTIVE again.
		assertThat(host.await("c8osgi:list", "ACTIVE" + KERNEL), containsString("ACTIVE" + KERNEL));
	}
}
