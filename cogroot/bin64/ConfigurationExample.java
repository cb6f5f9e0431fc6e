/*
 * Prints a few settings from the shared configuration instance after init(): two values as
 * resolved and one as written, the product locales named in English, a locale mapping and a
 * component version.
 */
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

/**
 * Reads the sample install. Run from this bin directory:
 * java -cp "../../target/classes:../../target/lib/*" ConfigurationExample.java
 */
public class ConfigurationExample
{
	public static void main(String[] args) throws Exception
	{
		ICCLConfiguration config = CCLConfigurationFactory.getInstance();
		config.init();
		System.out.println("serverLocale: " + config.getValue("serverLocale", false));
		System.out.println("logFolder: " + config.getValue("logFolder", false));
		// The third argument false gives the value as written in the install, such as ../logs,
		// rather than the resolved absolute path.
		System.out.println("logFolder as written: " + config.getValue("logFolder", false, false));
		System.out.println("product locales: " + config.getProductLocaleList("en"));
		System.out.println("fr-CA maps to: " + config.mapProductLocale("fr-CA", true));
		System.out.println("dispatcher version: " + config.getComponentVersion("dispatcher"));
	}
}
