/*
 * Checks that Config's three static fields come back through exportToJson and importFromJson.
 */
package weltavo.bca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigTest {

	/**
	 * Exports the given values, then sets each field to something else, so a passing read back
	 * shows the import restored them.
	 */
	private static String saved(String lastSearchText, boolean publish, boolean publishNames) {
		Config.lastSearchText = lastSearchText;
		Config.publishProfileOnStartup = publish;
		Config.publishProfileNamesOnStartup = publishNames;
		String json = Config.exportToJson();
		Config.lastSearchText = "other";
		Config.publishProfileOnStartup = !publish;
		Config.publishProfileNamesOnStartup = !publishNames;
		return json;
	}

	@Test
	public void choicesAreReadBackBeforeAnySearch() {
		assertTrue(Config.importFromJson(saved(null, true, true)));
		// A null search text comes back as null.
		assertNull(Config.lastSearchText);
		assertEquals(true, Config.publishProfileOnStartup);
		assertEquals(true, Config.publishProfileNamesOnStartup);
	}

	@Test
	public void searchTextAndChoicesAreReadBack() {
		assertTrue(Config.importFromJson(saved("Ada", true, false)));
		assertEquals("Ada", Config.lastSearchText);
		assertEquals(true, Config.publishProfileOnStartup);
		assertEquals(false, Config.publishProfileNamesOnStartup);
	}
}
