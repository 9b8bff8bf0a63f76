package br.com.privalor.c8osgi.bootstrap;

import org.osgi.service.component.annotations.ComponentPropertyType;

/**
 * Per Declarative Services, PREFIX_ is prepended to each element name, so the configuration keys
 * read boot.addonsCapabilities, boot.developmentMode and boot.provisioningRepositories. Only
 * developmentMode has a default.
 */
@ComponentPropertyType
public @interface BootstrapConfig {

	public static final String PREFIX_ = "boot.";

	/**
	 * Features core capability names.
	 * 
	 * @return A list of capability names i.e.
	 *         <code>c8osgi-core, c8osgi-http, c8osgi-shapi</code>
	 */
	public String[] addonsCapabilities();

	/**
	 * Development mode flag. When enabled, the PrivaLor OSGi kernel subsystem is
	 * installed as soon as the bootstrap component is activated.
	 * 
	 * @return <code>true</code> if the development mode is enabled.
	 */
	public boolean developmentMode() default false;

	/**
	 * Private OSGi Resource Repository (R5). Those repositories will be used during
	 * C8OSGi kernel bootstrapping. A local or remote repository. Remote links
	 * should refer to the repository index located at the remote server (i.e.
	 * http://repository.example/repository.xml). Local path should start with
	 * an slash (i.e. /local/repository/folder).
	 * 
	 * @return A repositories index reference list containing URL's to the
	 *         repository index.
	 */
	public String[] provisioningRepositories();
}
