/*
 * Checks that both UIResources property files hold every text key the sources read, and that
 * Utf8ResourceBundleControl loads them as UTF-8 with English as the fallback. The keys are found
 * by scanning src/main with regular expressions, so the test needs the project folder as its
 * working directory.
 */
package TransferUtility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TransferUtility.resourcecontrol.Utf8ResourceBundleControl;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The UIResources bundles: every key the code and the views read, in every language.
 */
class UIResourcesTest {

	private static Set<String> keysUsed() throws Exception {
		Set<String> keys = new TreeSet<>();
		// Java keys are found only as literal arguments of getString("..."); a key built at run
		// time or held in a variable is missed.
		Pattern code = Pattern.compile("getString\\(\"([^\"]+)\"\\)");
		// FXML keys are attribute values starting with %, the resource prefix of FXMLLoader; the %
		// is left out of the captured key.
		Pattern view = Pattern.compile("\"%([^\"]+)\"");
		try (Stream<Path> files = Files.walk(Paths.get("src", "main"))) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String name = file.toString();
				if (!name.endsWith(".java") && !name.endsWith(".fxml")) continue;
				Matcher matcher = (name.endsWith(".java") ? code : view).matcher(Files.readString(file));
				while (matcher.find()) keys.add(matcher.group(1));
			}
		}
		return keys;
	}

	@Test
	void everyLanguageHoldsEveryKeyUsed() throws Exception {
		Set<String> used = keysUsed();
		// Fails when the scan finds fewer keys than this bound, for example when it runs from
		// another folder.
		assertTrue(used.size() > 94);
		for (String bundle : new String[] {"UIResources.properties", "UIResources_de.properties"}) {
			Properties texts = new Properties();
			texts.load(new InputStreamReader(getClass().getResourceAsStream("/" + bundle), StandardCharsets.UTF_8));
			Set<String> missing = new TreeSet<>(used);
			missing.removeAll(texts.stringPropertyNames());
			assertEquals(Set.of(), missing, bundle);
		}
	}

	@Test
	void bundlesAreReadAsUtf8AndUnknownLanguagesGetEnglish() {
		Locale systemLocale = Locale.getDefault();
		// With German as the default locale, a plain Control could fall back to the German bundle
		// for an unknown language; the null fallback locale makes "XX" get the English base
		// bundle.
		Locale.setDefault(Locale.GERMAN);
		try {
			ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
			// The "ö" comes out right only when the file is read as UTF-8.
			assertEquals("Röhrchen", ResourceBundle.getBundle("UIResources", new Locale("de"), utf8Control).getString("key.Tube"));
			assertEquals("Tube", ResourceBundle.getBundle("UIResources", new Locale("XX"), utf8Control).getString("key.Tube"));
			assertEquals("Tube", ResourceBundle.getBundle("UIResources", new Locale("en"), utf8Control).getString("key.Tube"));
		} finally {
			Locale.setDefault(systemLocale);
		}
	}
}
