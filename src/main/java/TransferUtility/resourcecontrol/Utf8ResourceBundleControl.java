package TransferUtility.resourcecontrol;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads the .properties resource bundles as UTF-8. A language without a bundle of its own
 * falls back to the base bundle (English), not to the language of the system.
 */
public class Utf8ResourceBundleControl extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// Only .properties bundles are read here; class bundles load the default way.
		if (!"java.properties".equals(format)) {
			return super.newBundle(baseName, locale, format, loader, reload);
		}
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		try (InputStream stream = loader.getResourceAsStream(resourceName)) {
			// Null tells ResourceBundle there is no bundle for this locale, so the lookup moves on
			// to the parent.
			if (stream == null) return null;
			return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
		}
	}

	@Override
	public Locale getFallbackLocale(String baseName, Locale locale) {
		// With no fallback locale, only the base bundle follows, whatever Locale.getDefault says.
		return null;
	}
}
