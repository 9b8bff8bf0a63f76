package br.com.privalor.c8osgi.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.felix.bundlerepository.Reason;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;
import org.apache.felix.service.command.Descriptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.osgi.service.subsystem.Subsystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Immediate component that needs a configuration under PID_KERNEL_BOOTSTRAP. It is also a shell
 * command provider: install and uninstall are exposed under the c8osgi scope.
 */
@ServiceVendor("PrivaLor")
@ServiceDescription("C8OSGi Kernel Bootstrap")
@Component(//
		property = { //
				"osgi.command.scope=c8osgi", "osgi.command.function=install", "osgi.command.function=uninstall" }, //
		service = { ComponentCommandKernelBootstrap.class }, //
		configurationPid = ComponentCommandKernelBootstrap.PID_KERNEL_BOOTSTRAP, //
		configurationPolicy = ConfigurationPolicy.REQUIRE, //
		immediate = true //
)
public class ComponentCommandKernelBootstrap {

	/** Logger instance */
	private static final Logger LOGGER = LoggerFactory.getLogger(ComponentCommandKernelBootstrap.class);

	/** Marker to the bootstrap process log items. */
	public static final Marker MARKER_BOOTSTRAP = MarkerFactory.getMarker("bootstrap");

	/** Bootstrapper configuration PID */
	public static final String PID_KERNEL_BOOTSTRAP = "pid.c8osgi.bootstrap";

	/** The C8OSGi kernel boot mode. */
	public static final String PROP_KERNEL_BOOSTRAP_MODE = "c8osgi.bootstrap.mode";

	/**
	 * Property that defines the main C8OSGi Kernel <b>subsystem</b> identifier.
	 */
	public static final String PROP_KERNEL_ESA = "br.com.privalor.c8osgi.esa";

	/** OSGi property that defines the command function name to be registered. */
	public static final String PROP_OSGI_COMMAND_FUNCTION = "osgi.command.function";

	/** OSGi property that defines the command scope to be registered. */
	public static final String PROP_OSGI_COMMAND_SCOPE = "osgi.command.scope";

	// Key set to true on the org.apache.felix.scr.ScrService configuration by
	// setupScrGlobalExtender.
	private static final String SCR_GLOBAL_EXTENDER = "ds.global.extender";

	/** System property name to register custom repositories. */
	public static final String SP_INSTALLATION_REPOSITORIES = "privalor.c8osgi.provisioning.repositories";

	/** The OSGi Bundle context where this bundle was registered. */
	private BundleContext bundleContext;

	/** The OSGi Configuration Admin service instance. */
	private final AtomicReference<ConfigurationAdmin> configAdminServiceRef = new AtomicReference<>();

	/** If true, the kernel subsystem is installed on activation. */
	private boolean developerMode;

	/** List of included repositories by this bootstrap. */
	private Set<String> repositoriesLocations;

	/** If true, the repositories were registered. */
	private boolean repositoriesRegistered;

	/** The OSGi R5 Repository Admin service instance reference. */
	private final AtomicReference<RepositoryAdmin> repositoryAdminRef = new AtomicReference<>();

	/** OSGi Root subsystem instance reference. */
	private final AtomicReference<Subsystem> rootSubsystemRef = new AtomicReference<>();

	/**
	 * Default Constructor
	 */
	public ComponentCommandKernelBootstrap() {
	}

	/** Creates an instance with the given services already bound. */
	public ComponentCommandKernelBootstrap(final Subsystem pSubsystemRoot, final RepositoryAdmin pRepositoryAdminService) {
		// Configuration Admin stays unbound here, so activate on such an instance still needs
		// bindConfigurationAdmin first: setupScrGlobalExtender dereferences it.
		repositoryAdminRef.set(pRepositoryAdminService);
		rootSubsystemRef.set(pSubsystemRoot);
	}

	/**
	 * This initial method starts the Bootstrap process.
	 * 
	 * @param pInjectedComponentContext The injected Component Context.
	 * 
	 * @param pBootstrapConfig          The bootstrap service configuration
	 * 
	 * @throws BootstrapException Any unexpected exception.
	 */
	@Activate
	public final void activate(final ComponentContext pInjectedComponentContext, BootstrapConfig pBootstrapConfig)
			throws BootstrapException {
		setBundleContext(pInjectedComponentContext.getBundleContext());

		LOGGER.info(MARKER_BOOTSTRAP, "Initiating C8Osgi Bootstrapping...{}", "");

		if (getRepositoryAdmin() != null) {
			// Repositories are added before any install, because install() resolves only against
			// what RepositoryAdmin knows at that point.
			registerCustomRepositories(pBootstrapConfig.provisioningRepositories());

			developerMode = pBootstrapConfig.developmentMode();

			if (getRootSubsystem() == null) {
				throw new BootstrapException("Subsystems root service is not available.");
			}

			setupScrGlobalExtender();

			// Outside development mode, nothing is installed until the c8osgi:install command
			// runs.
			if (developerMode) {
				install();
			}

			LOGGER.info(MARKER_BOOTSTRAP, "C8Osgi Bootstrapping done successfuly! {}", "");

		} else {
			throw new BootstrapException("RepositoryAdmin service is not available.");
		}
	}

	private void appendFormattedLine(StringBuilder sb, String line, Object... values) {
		sb.append(String.format(line, values));
		sb.append(System.lineSeparator());
	}

	private void appendLine(StringBuilder sb, String line) {
		sb.append(line);
		sb.append(System.lineSeparator());
	}

	/**
	 * Binds the Configuration Admin Service instance.
	 * 
	 * @param configAdminService The Configuration Admin Service instance
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY)
	public final void bindConfigurationAdmin(ConfigurationAdmin configAdminService) {
		// The dynamic references can be rebound by SCR at any time, hence the AtomicReference
		// holders instead of plain fields.
		configAdminServiceRef.set(configAdminService);
		LOGGER.debug(MARKER_BOOTSTRAP, "ConfigurationAdmin service was bound successfuly!{}", "");
	}

	/**
	 * Binds the Repository Admin OSGi R5 service.
	 * 
	 * @param pRepositoryAdmin The provided Repository Admin service instance.
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY)
	public final void bindRepositoryAdmin(RepositoryAdmin pRepositoryAdmin) {
		repositoryAdminRef.set(pRepositoryAdmin);
		LOGGER.debug(MARKER_BOOTSTRAP, "Repository service instance was bound successfuly!{}", "");
	}

	/**
	 * Bind the OSGi framework Subsystem service instance.
	 * 
	 * @param pSubsystemRoot The OSGi Root subsystem service instance.
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY, //
			target = "(&(subsystem.id=0)(subsystem.state=ACTIVE))")
	public final void bindRootSubsystem(Subsystem pSubsystemRoot) {
		rootSubsystemRef.set(pSubsystemRoot);
		LOGGER.debug(MARKER_BOOTSTRAP, "Root Subsystem service instance was bound successfuly!{}", "");
	}

	// Drops every service reference. Subsystems already installed are left in place.
	@Deactivate
	public final void deactivate() {
		setBundleContext(null);
		configAdminServiceRef.set(null);
		repositoryAdminRef.set(null);
		rootSubsystemRef.set(null);
		repositoriesLocations = null;
	}

	private Subsystem deploySubsystem(final StringBuilder pStringBuilder, final Resource pEsaResource)
			throws BootstrapException {
		try {
			appendFormattedLine(pStringBuilder, "Deploying...: %1$s", pEsaResource.getSymbolicName());

			final URL url = new URL(pEsaResource.getURI());

			// The epoch-millisecond suffix gives each call its own location string, e.g. name "k"
			// installs as "k-<millis>". Bad URIs surface as MalformedURLException and are wrapped
			// below.
			Subsystem ss = getRootSubsystem().install(pEsaResource.getSymbolicName() + "-" + System.currentTimeMillis(),
					openURL(url));

			appendLine(pStringBuilder, "    Ok !");
			return ss;
		} catch (final IOException e) {
			LOGGER.trace(MARKER_BOOTSTRAP, "Error creating resource URL", e);
			throw new BootstrapException(e);
		}

	}

	// Appends a rule of howMany copies of c plus a line break. A count below 1 appends nothing,
	// not even the break.
	private void fill(final StringBuilder sb, final char c, int howMany) {
		if (howMany < 1) {
			return;
		}

		for (int i = 0; i < howMany; i++) {
			sb.append(c);
		}
		sb.append(System.lineSeparator());
	}

	/**
	 * Returns the current Bundle Context set during Bundle Activation process to
	 * the current OSGi framework instance.
	 * 
	 * @return The current OSGi Framework instance Bundle Context
	 */
	protected BundleContext getBundleContext() {
		return bundleContext;
	}

	/**
	 * Returns the OSGi service instance associated to the service
	 * {@link ConfigurationAdmin}
	 * 
	 * @return The current OSGi service instance associated to the service
	 *         {@link ConfigurationAdmin}
	 */
	protected final ConfigurationAdmin getConfigurationAdmin() {
		return configAdminServiceRef.get();
	}

	/**
	 * Returns the current OSGi R5 Repository Admin service instance.
	 * 
	 * @return The current OSGi Repository Admin instance.
	 */
	protected final RepositoryAdmin getRepositoryAdmin() {
		return repositoryAdminRef.get();
	}

	/**
	 * Returns the current main OSGi framework
	 * {@link org.osgi.service.subsystem.Subsystem} service instance.
	 * 
	 * @return The current OSGi Subsystem service instance.
	 */
	protected final Subsystem getRootSubsystem() {
		return rootSubsystemRef.get();
	}

	// Returns the report text to the shell. PROP_KERNEL_ESA's value is used directly as the
	// symbolic name with no version, so the newest match is chosen. Successful installs are
	// remembered for uninstall(); filter syntax errors are the only failure turned into a message
	// here.
	@Descriptor("installs the PrivaLor OSGi Kernel subsystem from a repository.")
	public String install() {

		try {
			StringBuilder sb = new StringBuilder();
			installedSubsystems.addAll(requestSubsystemArchivesDeployment(sb, PROP_KERNEL_ESA));
			return sb.toString();
		} catch (InvalidSyntaxException e) {
			LOGGER.trace(MARKER_BOOTSTRAP, "C8OSGi Kernel was not installed,", e);
			return "C8OSGi Kernel was not installed. Look the log file for more details."; //$NON-NLS-1$
		}
	}

	/**
	 * Opens an input stream to the given URL.
	 *
	 * @param url The resource URL
	 * @return The opened input stream
	 * @throws IOException In case of any unrecoverable network communication error.
	 */
	private InputStream openURL(final URL url) throws IOException {
		return openURL(url.openConnection());
	}

	/**
	 * Opens an input stream from the given connection, applying the proxy
	 * authentication when configured.
	 *
	 * @param conn The connection to read from
	 * @return The opened input stream
	 * @throws IOException If the resource cannot be accessed.
	 */
	private InputStream openURL(final URLConnection conn) throws IOException {
		// Request headers must be set before getInputStream connects.
		setProxyAuth(conn);

		try {
			return conn.getInputStream();
		} catch (final IOException e) {
			// Rethrown with the URL in the message, keeping the original as cause.
			final URL url = conn.getURL();
			final IOException newException = new IOException("Error accessing " + url);
			newException.initCause(e);
			throw newException;
		}
	}

	// Only resources whose "type" starts with osgi.subsystem are collected for deployment; others
	// are only reported. The Set keeps a resource listed both as added and as required from being
	// deployed twice.
	private void processAddedResources(final StringBuilder sb, final Resolver resolver, Set<Resource> esaResourceSet) {
		Resource[] resources = resolver.getAddedResources();
		for (int resIdx = 0; resources != null && resIdx < resources.length; resIdx++) {
			String type = (String) resources[resIdx].getProperties().get("type");
			if (type.startsWith("osgi.subsystem")) {
				appendFormattedLine(sb, " Adding  %1$s (%2$s) - %3$s", resources[resIdx].getSymbolicName(),
						resources[resIdx].getVersion(), type);
				esaResourceSet.add(resources[resIdx]);
			} else {
				appendFormattedLine(sb, " Ignoring resource: %1$s", resources[resIdx].getSymbolicName());
			}
		}
	}

	private void processRequiredResources(final StringBuilder sb, final Resolver resolver, Set<Resource> esaResourceSet) {
		Resource[] resources = resolver.getRequiredResources();
		if (resources != null && resources.length > 0) {
			appendFormattedLine(sb, "Required resource(s):");
			// 21 is the length of the header above.
			fill(sb, '-', 21);
			for (int resIdx = 0; resIdx < resources.length; resIdx++) {
				String type = (String) resources[resIdx].getProperties().get("type");
				if (type.startsWith("osgi.subsystem")) {
					esaResourceSet.add(resources[resIdx]);
					appendFormattedLine(sb, "   " + resources[resIdx].getSymbolicName() + " (" //$NON-NLS-1$ //$NON-NLS-2$
							+ resources[resIdx].getVersion() //
							+ ")   " + type); //$NON-NLS-1$
				} else {
					appendFormattedLine(sb, "Ignoring bundle resource: %1$s", resources[resIdx].getSymbolicName());
				}
			}
		}
	}

	// Reached when resolve() returned false. Each entry shows the unmatched filter and the
	// resource that needed it.
	private void processUnsatisfiedRequirements(final StringBuilder sb, final Resolver resolver) {
		appendLine(sb, "Could not resolve targets.");

		Reason[] reqs = resolver.getUnsatisfiedRequirements();
		if (reqs != null && reqs.length > 0) {
			appendLine(sb, "Unsatisfied requirement(s):");
			// 27 is the length of the header above.
			fill(sb, '-', 27);
			for (int reqIdx = 0; reqIdx < reqs.length; reqIdx++) {
				appendFormattedLine(sb, "   " + reqs[reqIdx].getRequirement().getFilter());
				// The trailing %n adds a blank line between entries, on top of the separator
				// appendFormattedLine writes.
				appendFormattedLine(sb, "      " + reqs[reqIdx].getResource().getSymbolicName() + "%n");
			}
		}
	}

	private void registerCustomRepositories(final String[] pRepositories) throws BootstrapException {
		if (pRepositories == null || pRepositories.length == 0) {
			return;
		}

		repositoriesLocations = new HashSet<>(pRepositories.length);

		URL url;
		for (String repostr : pRepositories) {
			// Adjust local repository path
			if (repostr.startsWith("/")) {
				repostr = "file://" + repostr;
			}

			try {
				url = new URL(repostr);
				repositoriesLocations.add(url.toString());

				getRepositoryAdmin().addRepository(url.toString());
				LOGGER.info(MARKER_BOOTSTRAP, "Registered OSGi indexed repository at: {}", url);
			} catch (Exception e) {
				// propagate the failure
				LOGGER.error(MARKER_BOOTSTRAP, "error registering an OSGi indexed repository", e);
				throw new BootstrapException("Failure have occurred while setting R5 repositories", e);
			}
		}
	}

	// Does nothing unless repositoriesRegistered is set. A failing entry is logged and the rest
	// are still removed.
	private void removeCustomRepositories() {
		if (!repositoriesRegistered) {
			return;
		}

		for (String repostr : repositoriesLocations) {
			try {
				getRepositoryAdmin().removeRepository(repostr);
			} catch (Exception e) {
				LOGGER.warn(MARKER_BOOTSTRAP, "error registering an osgi repository", e);
			}
		}
	}

	private void requestSubsystemArchiveDeployment(final StringBuilder sb, Resolver pResolver, String pSubsystemSN,
			final String pSubsystemVersion) throws InvalidSyntaxException {
		final Resource[] resources;
		final Resource resource;

		LOGGER.debug(MARKER_BOOTSTRAP, "Searching for {} in the registered repositories.", pSubsystemSN);

		resources = searchForResourceInRepositories(pSubsystemSN, pSubsystemVersion);

		resource = selectNewestVersion(resources);

		// An unknown target leaves the resolver untouched; if every target is unknown, the caller
		// reports that nothing was found.
		if (resource != null) {
			pResolver.add(resource);
		} else {
			LOGGER.warn(MARKER_BOOTSTRAP, "Failure while resolving resource '{}'", pSubsystemSN);
			appendFormattedLine(sb, " Unknown target - %1$s", pSubsystemSN);
		}
	}

	// Each target is "symbolicName" or "symbolicName:version", e.g. "a.b:1.2.0" → a.b at 1.2.0;
	// parts after a second colon are ignored. Returns an empty set when nothing was found or
	// resolution failed. A deployment failure is logged, and the subsystems installed before it
	// are still returned.
	private Set<Subsystem> requestSubsystemArchivesDeployment(final StringBuilder sb, String... pSubsystemsToInstall)
			throws InvalidSyntaxException {
		final Resolver resolver = getRepositoryAdmin().resolver();
		String[] resArray;
		final Set<Subsystem> installedSS = new HashSet<>(pSubsystemsToInstall.length);
		Set<Resource> esaResourceSet = new HashSet<>();

		// Process all providied subsystems (main) identifiers.
		for (int i = 0; i < pSubsystemsToInstall.length; i++) {
			resArray = pSubsystemsToInstall[i].split(":");
			requestSubsystemArchiveDeployment(sb, resolver, resArray[0], resArray.length > 1 ? resArray[1] : null);
		}

		// #1 Resolve the required dependencies, based on resources (URI)
		if (resolver.getAddedResources() == null || resolver.getAddedResources().length == 0) {
			appendFormattedLine(sb, " C8Osgi Kernel Subsystem was not found to deploy...");
			return Collections.emptySet();
		} else if (!resolver.resolve()) {
			processUnsatisfiedRequirements(sb, resolver);
			return Collections.emptySet();
		}

		// #2 Process all collected dependencies
		appendFormattedLine(sb, "Processing resolved resources...");
		fill(sb, '-', 29);
		processAddedResources(sb, resolver, esaResourceSet);
		processRequiredResources(sb, resolver, esaResourceSet);

		// #3 Deploy all raw provided subsystems
		if (!esaResourceSet.isEmpty()) {
			// Deploys only if ACTIVE was seen while polls were left. Otherwise nothing is
			// installed and the report says nothing about it.
			int i = 5;

			try {
				// Wait up to five seconds for the root subsystem to become active
				while (getRootSubsystem().getState() != Subsystem.State.ACTIVE && i > 0) {
					i--;
					TimeUnit.SECONDS.sleep(1);
				}

				if (i > 0) {
					Iterator<Resource> iterator = esaResourceSet.iterator();
					while (iterator.hasNext()) {
						Resource deployResource = iterator.next();

						// esaResourceSet is a HashSet, so deployment order is unspecified and does
						// not follow dependency order.
						installedSS.add(deploySubsystem(sb, deployResource));

						appendFormattedLine(sb, "done.");
					}
				}
			} catch (Exception e) {
				LOGGER.error(MARKER_BOOTSTRAP, "Failure while installing subsystem", e);
			}
		}

		return installedSS;
	}

	private Resource[] searchForResourceInRepositories(String targetId, String targetVersion)
			throws InvalidSyntaxException {
		// Builds "(symbolicname=a.b)", or "(&(symbolicname=a.b)(version=1.2.0))" when a version is
		// given.
		StringBuilder sb = new StringBuilder("(symbolicname=");
		sb.append(targetId);
		sb.append(")");

		if (targetVersion != null && !targetVersion.isEmpty()) {
			sb.insert(0, "(&");

			sb.append("(version=");
			sb.append(targetVersion);
			sb.append("))");
		}

		return getRepositoryAdmin().discoverResources(sb.toString());
	}

	// Highest version wins and ties keep the earlier one, e.g. 1.0.0, 2.0.0, 1.5.0 → index 1. Null
	// or empty input gives null.
	private Resource selectNewestVersion(final Resource[] resources) {
		if (resources == null) {
			return null;
		}

		int idx = -1;
		Version v = null;

		for (int i = 0; i < resources.length; i++) {
			if (i == 0) {
				idx = 0;
				v = resources[i].getVersion();
			} else //
			{
				Version vtmp = resources[i].getVersion();
				if (vtmp.compareTo(v) > 0) {
					idx = i;
					v = vtmp;
				}
			}
		}

		return (idx < 0) ? null : resources[idx];
	}

	/**
	 * Sets the current OSGi framework Bundle Context to the current bundle context.
	 * 
	 * @param bundleContext The OSGi bundler context
	 */
	private void setBundleContext(final BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	// Only http and https connections get the header. Its value is "Basic " plus the Base64 of the
	// property's UTF-8 bytes; file repositories are untouched.
	private void setProxyAuth(URLConnection conn) throws IOException {
		final String auth = System.getProperty("http.proxyAuth");
		if (auth == null || auth.isEmpty()) {
			return;
		}

		if ("http".equals(conn.getURL().getProtocol()) || "https".equals(conn.getURL().getProtocol())) {
			final String base64 = Base64.getMimeEncoder().encodeToString(auth.getBytes("utf-8"));
			conn.setRequestProperty("Proxy-Authorization", "Basic " + base64);
		}
	}

	private void setupScrGlobalExtender() throws BootstrapException {
		try {
			// A null location leaves the configuration unbound to any particular bundle.
			Configuration dsConfig = getConfigurationAdmin().getConfiguration("org.apache.felix.scr.ScrService", null);
			// A missing key reads as String.valueOf(null) = "null" → false. The update runs only
			// when the flag is not already true, so SCR is not reconfigured needlessly.
			if (dsConfig.getProperties() == null || !Boolean.parseBoolean(String.valueOf(dsConfig.getProperties().get(SCR_GLOBAL_EXTENDER)))) {
				final Dictionary<String, Object> props;
				if (dsConfig.getProperties() != null) {
					props = dsConfig.getProperties();
				} else {
					props = new Hashtable<>();
				}

				props.put(SCR_GLOBAL_EXTENDER, Boolean.TRUE);
				dsConfig.update(props);

			}

		} catch (IOException e) {
			throw new BootstrapException(e);
		}
	}

	/**
	 * Unbinds the current Configuration Admin service instance.
	 * 
	 * @param configAdminService The service instance (reference) to be removed
	 */
	protected final void unbindConfigurationAdmin(ConfigurationAdmin configAdminService) {
		// compareAndSet keeps a late unbind of an old service from clearing a newer one bound
		// meanwhile.
		configAdminServiceRef.compareAndSet(configAdminService, null);
	}

	/**
	 * Unbinds the current Repository Admin instance for R5 resources.
	 * 
	 * @param repositoryAdmin The service instance reference to be removed.
	 */
	protected final void unbindRepositoryAdmin(RepositoryAdmin repositoryAdmin) {
		// Repositories are removed before the reference is cleared, since removal goes through
		// this admin.
		removeCustomRepositories();
		repositoryAdminRef.compareAndSet(repositoryAdmin, null);
	}

	/**
	 * Unbinds the current OSGi Framework Subsystem service instance reference.
	 * 
	 * @param subsystem The service instance reference to be removed.
	 */
	protected final void unbindRootSubsystem(Subsystem subsystem) {
		rootSubsystemRef.compareAndSet(subsystem, null);
	}
	
	// Holds only subsystems installed by this instance's install() calls; uninstall() drains it.
	private final Set<Subsystem> installedSubsystems = new HashSet<>();

	/**
	 * Remove the PrivaLor OSGi kernel subsystem.
	 * 
	 * @return The feature removal status.
	 */
	@Descriptor("Uninstall the PrivaLor OSGi kernel subsystem.")
	public final String uninstall() {
		Iterator<Subsystem> iterator = installedSubsystems.iterator();
		while (iterator.hasNext()) {
			// Removed only after a successful uninstall. If one throws, it and the later entries
			// stay for the next call.
			iterator.next().uninstall();
			iterator.remove();
		}

		return "PrivaLor OSGi kernel subsystem was uninstalled properly!";
	}
}
