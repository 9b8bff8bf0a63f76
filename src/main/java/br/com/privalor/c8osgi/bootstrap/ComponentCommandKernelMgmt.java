/*
 * Exposes a subsystem as the kernel through Gogo shell commands in scope c8osgi. This is an
 * immediate Declarative Services component that only activates once it has a configuration. A
 * dynamic, greedy, mandatory reference binds one subsystem chosen by symbolic name and state, and
 * keeps it in a shared atomic reference. Binding starts the subsystem if it is only INSTALLED. The
 * shell methods then read that reference to report status, list the kernel and its children with
 * their constituents, dump capabilities and wires, or start and stop it. Deactivation clears both
 * the reference and the bundle context.
 */
package br.com.privalor.c8osgi.bootstrap;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.felix.service.command.Descriptor;
import org.apache.felix.service.command.Parameter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.resource.Capability;
import org.osgi.resource.Resource;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.osgi.service.subsystem.Subsystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Component managing the C8OSGi Kernel.
 */
@ServiceVendor("PrivaLor")
@ServiceDescription("C8OSGi Kernel Bootstrap")
@Component(immediate = true, configurationPolicy = ConfigurationPolicy.REQUIRE, //
        service = ComponentCommandKernelMgmt.class, //
        property = { "osgi.command.scope=c8osgi", "osgi.command.function=start", "osgi.command.function=stop",
                "osgi.command.function=status", "osgi.command.function=details", "osgi.command.function=list" })
public class ComponentCommandKernelMgmt {
    private static final Logger LOGGER = LoggerFactory.getLogger(ComponentCommandKernelMgmt.class);

    // Every log call in this class passes this marker, so its output can be filtered as one group.
    public static final Marker MARKER_BOOTSTRAP = MarkerFactory.getMarker("bootstrap");

    public static final String PID_KERNEL_BOOTSTRAP = "pid.c8osgi.bootstrap";

    public static final String PROP_KERNEL_BOOSTRAP_MODE = "c8osgi.bootstrap.mode";

    public static final String PROP_KERNEL_ESA = "br.com.privalor.c8osgi.esa";
    // These keys match the literal keys in the @Component properties, which the Gogo shell reads
    // to find the command scope and the function names.
    public static final String PROP_OSGI_COMMAND_FUNCTION = "osgi.command.function";

    public static final String PROP_OSGI_COMMAND_SCOPE = "osgi.command.scope";
    public static final String SP_INSTALLATION_REPOSITORIES = "privalor.c8osgi.provisioning.repositories";
    // Written from component callbacks and read from shell threads, so it is atomic. It holds null
    // when no kernel is bound, or after unbind, deactivation or uninstall.
    private final AtomicReference<Subsystem> kernelSubsystemRef = new AtomicReference<>();

    // Set on activation and cleared on deactivation, so it is null outside the active lifetime.
    private BundleContext bundleContext;

    /**
     * Component activation callback.
     */
    @Activate
    public final void activate(final ComponentContext pInjectedComponentContext,
            final BootstrapConfig pBootstrapConfig) {
        // Keeps the context the runtime injected, so it stays available for the rest of the
        // component's lifetime.
        setBundleContext(pInjectedComponentContext.getBundleContext());

        LOGGER.info(MARKER_BOOTSTRAP, "C8Osgi Kernel installed successfuly! {}", "");
    }

    private void appendFormattedLine(final StringBuilder sb, final String line, final Object... values) {
        // The line is a java.util.Formatter pattern whose specifiers must match the values. For
        // example, "%d\t%s" with 5L and ACTIVE appends "5\tACTIVE" plus the platform line
        // separator.
        sb.append(String.format(line, values));
        sb.append(System.lineSeparator());
    }

    private void appendLine(final StringBuilder sb, final String line) {
        sb.append(line);
        sb.append(System.lineSeparator());
    }

    /**
     * @param pKernelSubsystem
     *            the kernel subsystem to set; started if it is only installed
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY, policyOption = ReferencePolicyOption.GREEDY, //
            target = "(&(subsystem.symbolicName=br.com.privalor.c8osgi.esa)(|(subsystem.state=INSTALLED)(subsystem.state=RESOLVED)(subsystem.state=ACTIVE)))")
    public final void bindKernelSubsystem(final Subsystem pKernelSubsystem) {
        // The reference is stored first because the state check below reads it back through
        // getKernelSubsystem.
        kernelSubsystemRef.set(pKernelSubsystem);
        LOGGER.debug(MARKER_BOOTSTRAP, "A new PrivaLor OSGi kernel instance was created successfuly!{}", "");

        // The target filter admits INSTALLED, RESOLVED and ACTIVE subsystems, but only an
        // INSTALLED one is started here.
        if (getKernelSubsystem().getState() == Subsystem.State.INSTALLED) {
            LOGGER.info(MARKER_BOOTSTRAP, "PrivaLor OSGi kernel instance is being activated now !{}", "");
            getKernelSubsystem().start();
        }

        // The text returned is dropped here. If the subsystem is still not ACTIVE, details only
        // logs an error.
        details();

    }

    /**
     * Component deactivation callback.
     */
    @Deactivate
    public final void deactivate() {
        setBundleContext(null);
        // A plain set is used here, not compareAndSet, because the component is going away and any
        // held kernel must be released.
        kernelSubsystemRef.set(null);
    }

    // Builds a report only for an ACTIVE kernel, from the bundle behind the subsystem's
    // BundleContext. It gives revision capabilities, then provided-wire namespaces, then wiring
    // capability namespaces, one per line. Any other state yields an empty string.
    public String details() {
        StringBuilder sb = new StringBuilder();
        if (getKernelSubsystem().getState() == Subsystem.State.ACTIVE) {
            // Passing null as the namespace asks for capabilities in all namespaces.
            final List<Capability> caps = getKernelSubsystem().getBundleContext().getBundle()
                    .adapt(BundleRevision.class).getCapabilities(null);
            for (Capability capability : caps) {
                appendFormattedLine(sb, "Cap: %1$s ", capability.toString());
            }

            final BundleWiring bw = getKernelSubsystem().getBundleContext().getBundle().adapt(BundleWiring.class);
            // adapt returns null when the bundle has no current wiring, so the wire and capability
            // sections are skipped then.
            if (bw != null) {
                final List<BundleWire> wires = bw.getProvidedWires(null);
                appendLine(sb, "Provided Wires:");
                // A BundleWiring may return null from these queries once it is no longer in use,
                // hence the null checks.
                if (wires != null) {
                    for (BundleWire bundleWire : wires) {
                        appendFormattedLine(sb, "namespace: %1$s", bundleWire.getCapability().getNamespace());
                    }
                }
                final List<BundleCapability> capabilities = bw.getCapabilities(null);
                appendLine(sb, "Capabilities:");
                if (capabilities != null) {
                    for (BundleCapability bundleCapability : capabilities) {
                        appendFormattedLine(sb, "namespace: %1$s", bundleCapability.getNamespace());
                    }
                }
            }
        } else {
            // The report stays empty in this branch, so callers get "" along with this log entry.
            LOGGER.error(MARKER_BOOTSTRAP, "Was not possible to start the C8OSGi kernel instance...{}", "");
        }
        return sb.toString();
    }

    /**
     * @return the {@link #bundleContext}
     */
    protected BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * @return the kernel subsystem held by {@link #kernelSubsystemRef}
     */
    protected final Subsystem getKernelSubsystem() {
        return kernelSubsystemRef.get();
    }

    @Descriptor("List the applications installed on top of PrivaLor OSGi kernel")
    public String list() {
        // The reference is null when no subsystem matches the filter, or after unbind,
        // deactivation or uninstall.
        if (getKernelSubsystem() == null) {
            return "C8Osgi Kernel is not installed !";
        } else {
            final StringBuilder sb = new StringBuilder();

            appendLine(sb, "- kernel:");
            processSubsystem(getKernelSubsystem(), sb);

            appendLine(sb, "- tenant nodes:");

            // Only direct children are walked; grandchildren are not listed. Null entries are
            // skipped.
            for (final Subsystem ss : getKernelSubsystem().getChildren()) {
                if (ss == null) {
                    continue;
                }
                processSubsystem(ss, sb);
            }
            return sb.toString();
        }
    }

    // Writes a "-" separator, then the id, state, symbolic name and version, such as
    // "3\tACTIVE\tsome.name 1.0.0", then one "constituent:" line per resource.
    private void processSubsystem(final Subsystem pSubsystem, final StringBuilder sb) {
        appendLine(sb, "-");
        appendFormattedLine(sb, "%d\t%s\t%s %s", pSubsystem.getSubsystemId(), pSubsystem.getState(),
                pSubsystem.getSymbolicName(), pSubsystem.getVersion());
        for (Resource resource : pSubsystem.getConstituents()) {
            appendFormattedLine(sb, "constituent:%s", resource.toString());
        }
    }

    /**
     * @param bundleContext
     *            the bundleContext to set
     */
    private void setBundleContext(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public final String start() {
        // Only a non-ACTIVE kernel gets a start call; an ACTIVE one is left untouched.
        if (getKernelSubsystem().getState() != Subsystem.State.ACTIVE) {
            getKernelSubsystem().start();
            return "A request to the container  was madden in order to start the PrivaLor OSGi Kernel.";
        } else {
            return "The PrivaLor OSGi Kernel subsystem was not properly installed.";
        }
    }

    @Descriptor("Prints the status of the PrivaLor OSGi Runtime Kernel.")
    public final String status(@Descriptor("detailed") @Parameter(absentValue = "false", presentValue = "true", names = { "--d" }) final boolean detailed) {
        final StringBuilder builder = new StringBuilder();
        builder.append("*********************************************\n");
        builder.append("*--- C8OSGi Kernel Subsystem Status ---*\n");
        builder.append("*-------------------------------------------*\n");
        builder.append("Kernel is ").append(getKernelSubsystem() != null ? "installed" : "not installed");

        // Children are listed only when the flag is given and a kernel is bound.
        if (detailed && getKernelSubsystem() != null) {
            builder.append("*** Children:\n");
            for (final Subsystem ss : getKernelSubsystem().getChildren()) {
                if (ss == null) {
                    continue;
                }
                builder.append(String.format(" %d\t%s\t%s %s", ss.getSubsystemId(), ss.getState(),
                        ss.getSymbolicName(), ss.getVersion()));
            }
        }

        return builder.toString();
    }

    public final String stop() {
        // There are three cases: no kernel bound, a kernel not ACTIVE (no call is made), or an
        // ACTIVE kernel, which is stopped.
        if (getKernelSubsystem() == null) {
            return "PrivaLor OSGi Kernel was not installed yet.";
        } else if (!getKernelSubsystem().getState().equals(Subsystem.State.ACTIVE)) {
            return "PrivaLor OSGi Kernel cannot be stoped because it wasn't properly started!";
        } else {
            getKernelSubsystem().stop();
            return "A request to the container to stop PrivaLor OSGi Kernel was madden.";
        }
    }

    protected final void unbindKernelSubsystem(final Subsystem subsystem) {
        // With a greedy dynamic reference, a replacement can be bound before the old one is
        // unbound. compareAndSet clears the field only if it still holds the subsystem being
        // removed, so a newer binding survives.
        kernelSubsystemRef.compareAndSet(subsystem, null);
    }

    @Descriptor("Uninstall the PrivaLor OSGi kernel subsystem.")
    public final String uninstallKernel() {
        getKernelSubsystem().uninstall();
        // The reference is cleared after uninstalling, so later commands see no kernel.
        kernelSubsystemRef.set(null);
        return "PrivaLor OSGi kernel subsystem was uninstalled properly!";
    }
}
