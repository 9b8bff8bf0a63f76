/**
 * Makes the bundle require a Configurator and a Configuration Admin implementation when it
 * resolves.
 */
@RequireConfigurator
@RequireConfigurationAdmin
package br.com.privalor.c8osgi.bootstrap;

import org.osgi.service.cm.annotations.RequireConfigurationAdmin;
import org.osgi.service.configurator.annotations.RequireConfigurator;
